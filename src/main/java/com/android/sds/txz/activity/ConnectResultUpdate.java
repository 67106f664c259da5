/*
 * Runnable that applies a port-open result on the UI thread: zero means success. It shows a toast,
 * updates the activity's status text and sets GlobalApp.m_bConnect to match.
 */
package com.android.sds.txz.activity;

import android.widget.Toast;

import com.android.sds.txz.GlobalApp;

class ConnectResultUpdate implements Runnable {

	public void run() {
		if (result == 0) {
			Toast.makeText(activity, "连接成功", Toast.LENGTH_SHORT).show();
			activity.txtState.setText("连接成功");
			GlobalApp.m_bConnect = true;
		} else {
			GlobalApp.m_bConnect = false;
			Toast.makeText(activity, "连接失败," + result, Toast.LENGTH_SHORT).show();
			activity.txtState.setText("连接失败," + result);
		}
	}

	ConnectResultUpdate(PrintActivity activity, int i) {
		this.activity = activity;
		result = i;
	}

	final PrintActivity activity;
	final int result;
}
