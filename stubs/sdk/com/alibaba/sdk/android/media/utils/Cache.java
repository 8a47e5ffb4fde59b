// Stand-in for the media SDK's Cache: DiskBasedCache is a folder under the app's cache dir.
package com.alibaba.sdk.android.media.utils;

import android.content.Context;

import java.io.File;

public class Cache {

    public static class DiskBasedCache {
        private final File dir;

        public DiskBasedCache(Context context, String name) {
            dir = new File(context.getCacheDir(), name);
            dir.mkdirs();
        }
    }
}
