// Stand-in for the media SDK's AlibabaSDK entry point (a cloud file store, not rebuilt here).
// asyncInit always succeeds; getService hands out a MediaService that stores files locally.
package com.alibaba.sdk.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.sdk.android.callback.InitResultCallback;
import com.alibaba.sdk.android.media.MediaService;

public class AlibabaSDK {
    private static MediaService mediaService;

    public static void asyncInit(Context context, final InitResultCallback callback) {
        mediaService = new MediaService(context.getApplicationContext());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess();
            }
        });
    }

    public static <T> T getService(Class<T> type) {
        if (type == MediaService.class) {
            return type.cast(mediaService);
        }
        return null;
    }
}
