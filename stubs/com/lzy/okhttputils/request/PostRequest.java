/*
 * Stand-in for the OkHttpUtils HTTP helper library: a POST request. The body
 * is either the text given to postJson (with the given media type) or a form
 * body made of the params.
 */
package com.lzy.okhttputils.request;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import java.util.ArrayList;
import java.util.List;

public class PostRequest extends BaseRequest {
    private static final MediaType DEFAULT_TYPE = MediaType.parse("application/json; charset=utf-8");

    private MediaType mediaType;
    private String content;
    private final List<String[]> params = new ArrayList<>();

    public PostRequest(String url) {
        super(url);
    }

    /** The media type of the text given to {@link #postJson(String)}. */
    public PostRequest mediaType(MediaType mediaType) {
        this.mediaType = mediaType;
        return this;
    }

    /** Sends this text as the body. */
    public PostRequest postJson(String json) {
        this.content = json;
        return this;
    }

    /** Adds a form field (used when no text body is given). */
    public PostRequest params(String key, String value) {
        params.add(new String[]{key, value});
        return this;
    }

    @Override
    protected RequestBody buildBody() {
        if (content != null) {
            return RequestBody.create(mediaType != null ? mediaType : DEFAULT_TYPE, content);
        }
        FormBody.Builder form = new FormBody.Builder();
        for (String[] p : params) {
            form.add(p[0], p[1] == null ? "" : p[1]);
        }
        return form.build();
    }
}
