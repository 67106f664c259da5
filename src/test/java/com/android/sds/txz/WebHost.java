package com.android.sds.txz;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.android.sds.txz.activity.wflrActivity;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** For the web host tests: opens wflrActivity as its callers do and keeps every URL the page was given. */
public final class WebHost {
    static final List<String> loaded = new ArrayList<>();

    /** The WebView as Robolectric has it, keeping every URL it is given. */
    @Implements(WebView.class)
    public static class PageLog extends ShadowWebView {
        @Implementation
        protected void loadUrl(String url) {
            loaded.add(url);
            super.loadUrl(url);
        }
    }

    /** Sets the page address as the menu does and opens the web host; returns the page's `app`. */
    static wflrActivity open(String url) throws Exception {
        loaded.clear();
        GlobalApp.sWeb_URL = url;
        wflrActivity activity = Robolectric.buildActivity(wflrActivity.class).setup().get();
        return (wflrActivity) shadowOf(web(activity)).getJavascriptInterface("app");
    }

    static WebView web(wflrActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    /** The values the page's function got, in order (javascript:fn('a','b') gives "a|b"). */
    static List<String> calls(String fn) {
        String head = "javascript:" + fn + "('";
        return loaded.stream().filter(u -> u.startsWith(head))
                .map(u -> u.substring(head.length(), u.length() - 2).replace("','", "|"))
                .collect(Collectors.toList());
    }
}
