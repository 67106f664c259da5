/*
 * Stand-in for the OkHttpUtils HTTP helper library: the entry point the app
 * calls (init from Application.onCreate, getContext, post). The real work is
 * done by okhttp3 in the request classes.
 */
package com.lzy.okhttputils;

import android.app.Application;
import android.content.Context;

import com.lzy.okhttputils.request.PostRequest;

public class OkHttpUtils {
    private static Context context;

    /** Keeps the application as the context handed out by {@link #getContext()}. */
    public static void init(Application app) {
        context = app;
    }

    /** The application given to {@link #init(Application)}, or null before it. */
    public static Context getContext() {
        return context;
    }

    /** Starts a POST to the given address. */
    public static PostRequest post(String url) {
        return new PostRequest(url);
    }
}
