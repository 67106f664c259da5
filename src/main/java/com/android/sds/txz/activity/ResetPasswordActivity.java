/*
 * Opens the password change page: sets the shared web address to XGMM_web before the inherited
 * onCreate runs, and that screen then loads it.
 */
package com.android.sds.txz.activity;

import android.os.Bundle;

import com.android.sds.txz.GlobalApp;

/**
 * 忘记密码：在页面界面打开系统的修改密码页面
 */
public class ResetPasswordActivity extends wflrActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        GlobalApp.sWeb_URL = GlobalApp.XGMM_web;
        super.onCreate(savedInstanceState);
    }
}
