/*
 * Callback base for the HTTP layer: every method is an empty default, so callers override only the
 * events they need. The four-argument onFailure forwards to the two-argument one with the
 * throwable and message.
 */
package com.belvelix.app.http;

import android.content.Context;

public abstract class GetDataListener<T> {

    public void onSuccess(String msg, Object bean) {
    }

    public void onSuccess(int errorCode, String msg, Object bean) {
    }

    public void onHomeSuccess(Object bean) {
    }

    public void onFailure(Throwable e, String message) {
    }

    public void onStart() {
    }

    public void onProgress(int bytesWritten, int totalSize) {
    }

    public void onFinish() {
    }

    public void onFinishEnd() {
    }

    public void onFailure(Context mContext, Throwable throwable, int errorCode, String msg) {
        onFailure(throwable, msg);
    }

    public void onCacheData(T bean) {
    }

    public void onSuccessReturnJson(String json) {
    }

}
