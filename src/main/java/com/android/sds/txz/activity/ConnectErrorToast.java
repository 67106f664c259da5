/*
 * Runnable that shows a long toast on the given activity's application context, reporting a
 * print-listener connection error together with GlobalApp.m_sPrinState.
 */
package com.android.sds.txz.activity;

import android.widget.Toast;

import com.android.sds.txz.GlobalApp;

class ConnectErrorToast implements Runnable {

    public void run() {
        Toast.makeText(activity.getApplicationContext(),
            "ListenerConnectPrint error:" + GlobalApp.m_sPrinState,Toast.LENGTH_LONG).show();
    }

    ConnectErrorToast(PrintActivity activity) {
        this.activity = activity;
    }

    final PrintActivity activity;
}
