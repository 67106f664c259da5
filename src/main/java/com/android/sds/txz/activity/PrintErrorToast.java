package com.android.sds.txz.activity;

import android.widget.Toast;

import com.android.sds.txz.GlobalApp;

/**
 * Same as ConnectErrorToast, with the same "ListenerConnectPrint error:" prefix and state text.
 */
class PrintErrorToast implements Runnable {

    public void run() {
        Toast.makeText(activity.getApplicationContext(),
            "ListenerConnectPrint error:" + GlobalApp.m_sPrinState,Toast.LENGTH_LONG).show();
    }

    PrintErrorToast(PrintActivity activity) {
        this.activity = activity;
    }

    final PrintActivity activity;
}
