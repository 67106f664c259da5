package com.android.sds.txz.activity;

import com.android.sds.txz.pojo.HttpResult;
import com.google.gson.reflect.TypeToken;

class wflrActivity$15$1 extends TypeToken<HttpResult> {
    final wflrActivity$15 outer;

    wflrActivity$15$1( wflrActivity$15 outer) {
        this.outer =outer;

    }
}
