/*
 * Stand-in for the OkHttpUtils HTTP helper library: the callback that gets the
 * answer as text. All methods are called on the main thread.
 */
package com.lzy.okhttputils.callback;

import android.support.annotation.Nullable;

import com.lzy.okhttputils.request.BaseRequest;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public abstract class StringCallback {
    /** Before the request is sent. */
    public void onBefore(BaseRequest request) {
    }

    /** The server answered with a success status; s is the body. */
    public abstract void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response);

    /** The server answered with an error status (response set), or could not be reached (e set). */
    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
    }

    /** After onResponse or onError. */
    public void onAfter(boolean isFromCache, @Nullable String s, Call call, @Nullable Response response, @Nullable Exception e) {
    }
}
