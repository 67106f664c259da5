/*
 * Receives Bluetooth broadcasts for the wflrActivity screen. During discovery it reports each
 * unpaired imaging-class device once, with a distance estimated from its signal strength. During
 * pairing it reports bonding progress. Addresses already reported are kept in the shared static
 * wflrActivity.btPrintList, which stops repeats, and messages are shown as toasts using
 * GlobalApp.m_lyPrintContext as the context.
 */
package com.android.sds.txz.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.android.sds.txz.GlobalApp;

import java.text.DecimalFormat;
import java.util.ArrayList;

class BtPrintReceiver extends BroadcastReceiver {
    final wflrActivity activity;
    BtPrintReceiver(wflrActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String sMessage = "";
        ArrayList<String> getbtNM = new ArrayList<String>();
        String action = intent.getAction();
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // 未配对的蓝牙打印机
            if (device.getBondState() == BluetoothDevice.BOND_NONE
                    && device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING) {
                // btPrintList is a comma-joined address string, so this is a substring check.
                if (!wflrActivity.btPrintList.contains(device.getAddress())) {
                    String rssiText = String.valueOf(intent.getExtras()
                            .get(BluetoothDevice.EXTRA_RSSI));
                    // The RSSI extra is read as a generic value and parsed back from its text
                    // form.
                    int rssi = Integer.valueOf(rssiText);

                    // 根据信号强度估算距离(米)
                    float n = 2;
                    float A = 59;
                    float iLvl = Math.abs(rssi);
                    float iLvl2 = iLvl - A;
                    float iLvl3 = iLvl2 / (10 * n);
                    float distance= (float) (Math.pow(10, iLvl3));
                    // Recorded before the toast, so later ACTION_FOUND broadcasts for the same
                    // device are skipped.
                    wflrActivity.btPrintList += device.getAddress() + ",";
                    DecimalFormat decimalFormat=new DecimalFormat("0.00");//构造方法的字符格式这里如果小数不足2位,会以0补足.
                    String sTxt=device.getName()+"  " + decimalFormat.format(distance) + " m"+"\n"+device.getAddress ();
                    getbtNM.add(sTxt);
                    Toast.makeText(GlobalApp.m_lyPrintContext, sTxt, Toast.LENGTH_SHORT).show();

                }
            }
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
                .equals(action)) {
            // 搜索完成
        } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED
                .equals(action)) {
            BluetoothDevice device = intent
                    .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Each bond state sets its own message; any other state sets none.
            switch (device.getBondState()) {
                case BluetoothDevice.BOND_BONDING:
                    sMessage = "正在配对......";
                    Log.d("BlueToothTestActivity", "正在配对......");
                    break;
                case BluetoothDevice.BOND_BONDED:

                    Log.d("BlueToothTestActivity", "完成配对");
                    sMessage = "完成配对";
                    break;
                case BluetoothDevice.BOND_NONE:

                    Log.d("BlueToothTestActivity", "取消配对");
                    sMessage = "取消配对";
                default:
                    break;
            }
        }
        // Shown only when a pairing message was set; found devices already got their own toast
        // above.
        if (!sMessage.isEmpty()) {
            Toast.makeText(GlobalApp.m_lyPrintContext, sMessage, Toast.LENGTH_SHORT).show();
        }
    }


}
