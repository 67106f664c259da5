package com.android.sds.txz.activity;

import android.widget.Toast;

import com.android.sds.txz.GlobalApp;

/**
 * Same logic as ConnectResultUpdate: 0 sets the connection flag, and any other value is shown. It
 * must run on the UI thread.
 */
class ConnectResultUpdateAlt implements Runnable {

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

	ConnectResultUpdateAlt(PrintActivity activity, int i) {
		this.activity = activity;
		result = i;
	}

	final PrintActivity activity;
	final int result;
}
