/*
 * Stand-in for the OkHttpUtils HTTP helper library: the base of its requests.
 * execute() sends the request with okhttp3 and returns the answer;
 * execute(callback) sends it asynchronously and calls the callback on the main
 * thread: onBefore, then onResponse (success status) or onError (error status
 * or no answer), then onAfter.
 */
package com.lzy.okhttputils.request;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lzy.okhttputils.callback.StringCallback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public abstract class BaseRequest {
    private static final String TAG = "OkHttpUtils";
    private static OkHttpClient client;

    protected final String url;

    protected BaseRequest(String url) {
        this.url = url;
    }

    /** The body to send, built when the request is executed. */
    protected abstract RequestBody buildBody();

    private static synchronized OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }

    private static void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    /** Sends the request and waits for the answer, on the calling thread. */
    public Response execute() throws IOException {
        return client().newCall(new Request.Builder().url(url).post(buildBody()).build()).execute();
    }

    /** Sends the request in the background; the callback runs on the main thread. */
    public void execute(final StringCallback callback) {
        onMain(new Runnable() {
            @Override
            public void run() {
                callback.onBefore(BaseRequest.this);
            }
        });
        final Handler main = new Handler(Looper.getMainLooper());
        Request request;
        try {
            request = new Request.Builder().url(url).post(buildBody()).build();
        } catch (final RuntimeException e) {
            // A malformed address: report it like a request that could not be sent.
            Log.w(TAG, "bad request: " + url, e);
            main.post(new Runnable() {
                @Override
                public void run() {
                    IOException io = new IOException("bad request: " + e.getMessage(), e);
                    callback.onError(false, null, null, io);
                    callback.onAfter(false, null, null, null, io);
                }
            });
            return;
        }
        client().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(false, call, null, e);
                        callback.onAfter(false, null, call, null, e);
                    }
                });
            }

            @Override
            public void onResponse(final Call call, final Response response) {
                String text;
                try (ResponseBody body = response.body()) {
                    text = body == null ? "" : body.string();
                } catch (final IOException e) {
                    onFailure(call, e);
                    return;
                }
                final String s = text;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (response.isSuccessful()) {
                            callback.onResponse(false, s, call.request(), response);
                            callback.onAfter(false, s, call, response, null);
                        } else {
                            // The server answered with an error status: pass the response,
                            // and an exception naming the status for callers that read it.
                            IOException e = new IOException("HTTP " + response.code() + " " + response.message());
                            callback.onError(false, call, response, e);
                            callback.onAfter(false, s, call, response, e);
                        }
                    }
                });
            }
        });
    }
}
