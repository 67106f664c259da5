package com.android.sds.txz.base;

import android.support.v7.app.AppCompatActivity;

/**
 * 各界面的基类
 */
public class BaseActivity extends AppCompatActivity {
}
