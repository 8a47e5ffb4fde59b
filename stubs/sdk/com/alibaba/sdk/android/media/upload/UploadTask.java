// Stand-in for the media SDK's UploadTask (one MediaService.upload; getResult().url names the stored copy).
package com.alibaba.sdk.android.media.upload;

public class UploadTask {
    private final Result result = new Result();

    public Result getResult() {
        return result;
    }

    public static class Result {
        public String url;
    }
}
