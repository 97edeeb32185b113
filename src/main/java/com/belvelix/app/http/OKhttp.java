package com.belvelix.app.http;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class OKhttp {
    OkHttpClient http = new OkHttpClient();


    /**
     * @param context  本类的上下文
     * @param request  当前请求
     * @param listener 请求完成后的调用的回调函数
     * @param clazz    响应解析成的类型
     * @param <T>      泛型
     */
    public <T> void postServer(final Context context, Request request, final GetDataListener<?> listener, final Class clazz) {
        // Both callbacks run on an OkHttp worker thread, not the main thread, so listeners must
        // hand UI work over to it.
        http.newCall(request).enqueue(new Callback() {
            private T bean;

            @Override //请求成功后的返回参数
            public void onResponse(Response response) throws IOException {
                // string() reads the whole body and closes it, so it can be read only once.
                String s = response.body().string();
                try {
                    // An empty body makes Gson return null, which is treated as a failure below.
                    bean = (T) new Gson().fromJson(s, clazz);
                } catch (JsonParseException e) {
                    bean = null;
                }
                // An error status or a body that is no bean of clazz is a failure, not a result.
                if (!response.isSuccessful() || bean == null) {
                    // Calls this callback's own onFailure, so the listener gets failures from one
                    // place only. The message carries the status code and the raw body.
                    onFailure(response.request(), new IOException("HTTP " + response.code() + ": " + s));
                    return;
                }
                listener.onSuccess("true", bean);
            }

            @Override
            public void onFailure(Request request, IOException e) {
                listener.onFailure(e, e.getMessage());
            }
        });
    }
}
