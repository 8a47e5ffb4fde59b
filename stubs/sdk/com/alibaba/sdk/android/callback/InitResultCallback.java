// Stand-in for the media SDK's InitResultCallback (result of AlibabaSDK.asyncInit).
package com.alibaba.sdk.android.callback;

public interface InitResultCallback {

    void onSuccess();

    void onFailure(int code, String msg);
}
