/*
 * Opens the registration page: sets the shared web address to ZC_web before the inherited onCreate
 * runs, and that screen then loads it.
 */
package com.android.sds.txz.activity;

import android.os.Bundle;

import com.android.sds.txz.GlobalApp;

/**
 * 注册：在页面界面打开系统的注册页面
 */
public class RegisterActivity extends wflrActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        GlobalApp.sWeb_URL = GlobalApp.ZC_web;
        super.onCreate(savedInstanceState);
    }
}
