// Stand-in for the media SDK's StringUtils: unique names for uploaded files.
package com.alibaba.sdk.android.media.utils;

import java.util.UUID;

public class StringUtils {

    public static String getUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
