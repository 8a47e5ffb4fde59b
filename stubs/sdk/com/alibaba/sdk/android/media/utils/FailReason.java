// Stand-in for the media SDK's FailReason (why a MediaService.upload failed).
package com.alibaba.sdk.android.media.utils;

public class FailReason {
    private final String message;

    public FailReason(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "FailReason{" + message + "}";
    }
}
