/*
 * Printer-setup screen that lists paired Bluetooth printers or scans for new ones, lets the user
 * pick one from a spinner, connects or disconnects it, and runs a test print. The chosen printer's
 * name and address live in static GlobalApp fields, so other screens see the selection. Status
 * text flows through GlobalApp.m_sMessage into txtState and confirmation dialogs. onCreate wires
 * the controls, then doDiscovery gets the adapter, registers mReceiver through GetBluetoothPort
 * and fills the spinner. Scan results arrive later through mReceiver. When
 * GlobalApp.m_bPrint_ShortConnect is set, each action closes the printer connection again once it
 * is done.
 */
package com.android.sds.txz.activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.sds.txz.GlobalApp;
import com.android.sds.txz.R;
import com.android.sds.txz.base.BaseActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Set;

import print.Print;

import utils.ApplicationContext;

/**
 * Holds views and Bluetooth state for one printer-setup session; connection state itself is kept
 * in GlobalApp.
 */
public class PrintActivity extends BaseActivity {
	public BluetoothAdapter mBtAdapter;
	/**
	 * Reset when a scan starts and incremented for every found-device broadcast, shown as scan
	 * progress.
	 */
	public int iSearchCount = 0;
	public Spinner mSpinner;
	public ArrayAdapter<String> mAdSpinner;
	/**
	 * Backing list for mAdSpinner; every entry is built as "name,address;" so the selection
	 * listener can split it back apart.
	 */
	public ArrayList<String> mListSpinner = new ArrayList<String>();
	public Button btListPair;		// "显示已配对打印机"按钮
	public Button btSearch;			// "打印机蓝牙扫描"按钮
	public Button btPrintTest;		// "打印测试"按钮
	public Button btClose;			// "关闭"按钮
	public Button btLink;			// "连接打印机"按钮
	public TextView txtRemind;		// "提示"文本框
	public TextView txtPrintName;	// "已选择的打印机"文本框
	public TextView txtPrintPort;	// "蓝牙地址"文本框
	public TextView txtState;		// "操作提示"文本框
	public ImageView imgGz;			// 单位公章文件
	
	public String error;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call has to stay ahead
		// of it.
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_print);
		
		/* 加载打印机列表框 */
		mSpinner = (Spinner) findViewById(R.id.Spinner_id);
		// 将可选内容与ArrayAdapter连接起来
	    mAdSpinner = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mListSpinner);
	    // 设置下拉列表的风格
	    mAdSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    // 将adapter添加到spinner中
	    mSpinner.setAdapter(mAdSpinner);
	    // 添加Spinner事件监听   
	    mSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Example: "P1,00:11:22:33:44:55;" splits on the comma into the name "P1", and the
				// ";" split then yields the bare address. An entry without a comma changes only
				// the name and keeps the previous port.
				String[] sp = mAdSpinner.getItem(position).split(",");
				GlobalApp.m_sPrinstName = sp[0];
				if(sp.length>1){
					GlobalApp.m_sPrintPort = sp[1].split(";")[0];
				}
			}
	        @Override
	        public void onNothingSelected(AdapterView<?> arg0) {
	        }
	    });
	  
		/* 获取界面控件 */
		btListPair = (Button) findViewById(R.id.Button_ListPair);
		txtRemind = (TextView) findViewById(R.id.Text_Remind);

		btSearch = (Button) findViewById(R.id.Button_Search);
		btPrintTest = (Button) findViewById(R.id.Button_PrintTest);
		txtState = (TextView) findViewById(R.id.Text_State);
		btClose = (Button) findViewById(R.id.Button_Close);

		btLink = (Button)findViewById(R.id.Button_Link);
		txtPrintName = (TextView)findViewById(R.id.Text_PrintName);
		txtPrintPort = (TextView)findViewById(R.id.Text_PrintPort);
		imgGz = (ImageView)findViewById(R.id.imageView_Gz);
		
		// The seal image is shown only for a non-empty path that exists on disk; otherwise the
		// user gets a toast with the missing path.
		if(!GlobalApp.m_sGzFile.isEmpty()){
			if(GlobalApp.FileIsExists(GlobalApp.m_sGzFile)){
		    	File file = new File(GlobalApp.m_sGzFile);
		    	imgGz.setImageURI(Uri.fromFile(file));
			}else{
				Toast.makeText(this, "单位公章文件不存在：" + GlobalApp.m_sGzFile, Toast.LENGTH_SHORT).show();
			}
		}

		// Set to "1" only while the shared print context is being created, so the error toast
		// tells an initialisation failure apart from a later one.
		String sIndex = "";
		try {
			// The shared print context is created once from the application object, which must be
			// an ApplicationContext for the cast to succeed; setObject runs only on that first
			// creation.
			if(GlobalApp.m_lyPrintContext == null){
				sIndex = "1";
				GlobalApp.m_lyPrintContext = (ApplicationContext) getApplicationContext();
				GlobalApp.m_lyPrintContext.setObject();
			}
			// Any connection left open to the stored port is closed on entry, before the paired
			// printers are listed.
			GlobalApp.CloseConnectPrint(GlobalApp.m_sPrintPort);			// 关闭已连接的打印机
			
			/* 显示已配对的蓝牙打印机 */
		    doDiscovery();
			// Shows whatever message doDiscovery and GetBluetoothPort left last.
			txtState.setText(GlobalApp.m_sMessage);
		} catch (Exception e) {
			Toast.makeText(this, sIndex + " onCreate error:" + e.getMessage(), Toast.LENGTH_SHORT).show();
			Log.d("error", e.getMessage());
		}
		// A previously selected printer is shown only when an address is already stored.
		if(!GlobalApp.m_sPrintPort.equals("")){
			txtPrintName.setText(GlobalApp.m_sPrinstName);
		    txtPrintPort.setText(GlobalApp.m_sPrintPort);
		}
		// Sets the connect button label from GlobalApp.m_bConnect.
		ListPrintState(GlobalApp.m_sPrintPort);
		
		/* 显示已配对打印机 */
		btListPair.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The list is cleared first because addPairedDevice appends without checking
					// for duplicates.
					mAdSpinner.clear();
					addPairedDevice();
				}catch (Exception err) {
					GlobalApp.m_sMessage = "显示已配对打印机异常。" + err.getMessage();
					txtState.setText(GlobalApp.m_sMessage);
					showDialogTip("提示", GlobalApp.m_sMessage);
                }
			}
		});
        
		/* 扫描打印机 */
		btSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Results do not come back from this handler; they arrive asynchronously as
					// found-device broadcasts in mReceiver, which fills the cleared spinner.
					iSearchCount = 0;
					mAdSpinner.clear();
					// Make sure we're not doing discovery anymore
					if (mBtAdapter.isDiscovering()) {
						mBtAdapter.cancelDiscovery();
					}
					GlobalApp.m_sMessage = "开始扫描蓝牙";
					// Request discover from BluetoothAdapter
					int intStartCount = 0;
					// startDiscovery runs before the counter test, so there are at most two
					// attempts 500 ms apart. The first call fails, the counter becomes 1, the
					// second call runs, and the loop then ends whatever that call returns.
					while (!mBtAdapter.startDiscovery() && intStartCount < 1) {
						GlobalApp.m_sMessage = "扫描蓝牙失败!请开启手机蓝牙和打印机";
						Log.e("BlueTooth", "扫描蓝牙失败");
						intStartCount = intStartCount + 1;
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							GlobalApp.m_sMessage = "startDiscovery error:" + e.getMessage();
							e.printStackTrace();
							Toast.makeText(PrintActivity.this, GlobalApp.m_sMessage, Toast.LENGTH_SHORT).show();
						}
					}
				}catch (Exception e) {
					GlobalApp.m_sMessage = "Search Error:" + e.getMessage();
					Toast.makeText(PrintActivity.this, "Search error:" + e.getMessage(), Toast.LENGTH_SHORT).show();
					Log.d("Search error", e.getMessage());
				}
				// The status line and a dialog are shown after every press, including when the
				// scan request failed.
				txtState.setText(GlobalApp.m_sMessage);
				showDialogTip("提示", "扫描操作：" + GlobalApp.m_sMessage);
			}
		});
		
		/* 打印机连接 */
		btLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// In short-connect mode any open connection is dropped first and the labels
					// are reset, before the toggle below.
					if(GlobalApp.m_bPrint_ShortConnect){
						if(GlobalApp.CloseConnectPrint(GlobalApp.m_sPrintPort))	// 关闭已连接的打印机
						{
							GlobalApp.m_sMessage = "关闭已连接的打印机成功";
							txtPrintName.setText("打印机：");
							txtPrintPort.setText("地址：");
						}else{
							GlobalApp.m_sMessage = "关闭已连接的打印机失败。" + GlobalApp.m_sPrinState;
						}
					}
					
					// The button label decides between disconnecting and connecting;
					// ListPrintState sets that label from GlobalApp.m_bConnect, and this handler
					// changes it on a successful disconnect.
					if (btLink.getText()=="断开打印机"){
						if(GlobalApp.CloseConnectPrint(GlobalApp.m_sPrintPort))	// 关闭已连接的打印机
						{
							GlobalApp.m_sMessage = "关闭已连接的打印机成功";
							txtPrintName.setText("打印机：");
							txtPrintPort.setText("地址：");
							btLink.setText("连接打印机");
						}else{
							GlobalApp.m_sMessage = "关闭已连接的打印机失败。" + GlobalApp.m_sPrinState;
						}
					}else{
						// No address has been chosen yet, so nothing is attempted.
						if(GlobalApp.m_sPrintPort.isEmpty()){
							GlobalApp.m_sMessage = "请先选择打印机";
						}else{
							if(!GlobalApp.ConnectPrint(GlobalApp.m_sPrintPort))
							{
								// The failure text starts with GlobalApp.m_iPrintState so the
								// printer state code is visible to the user.
								GlobalApp.m_sMessage = GlobalApp.m_iPrintState + "。连接打印机失败：" + GlobalApp.m_sPrinstName + "，地址：" + GlobalApp.m_sPrintPort;
								Log.d("error",GlobalApp.m_sMessage);
								Toast.makeText(PrintActivity.this, GlobalApp.m_sMessage, Toast.LENGTH_LONG).show();
							} else {
								GlobalApp.m_sMessage = "连接打印机成功：" + GlobalApp.m_sPrinstName + "，地址：" + GlobalApp.m_sPrintPort;
								txtPrintName.setText("已连接打印机：" + GlobalApp.m_sPrinstName);
								txtPrintPort.setText("地址：" + GlobalApp.m_sPrintPort);
							}
							// In short-connect mode the new connection is closed at once, so this
							// press only checks that the printer can be reached.
							if(GlobalApp.m_bPrint_ShortConnect){
								GlobalApp.CloseConnectPrint(GlobalApp.m_sPrintPort);	// 关闭已连接的打印机
							}
						}
					}
				}catch (Exception e) {
					GlobalApp.m_sMessage = "ClickListener error:" + e.getMessage();
					Toast.makeText(PrintActivity.this, "ClickListener error:" + e.getMessage(), Toast.LENGTH_SHORT).show();
					Log.d("error", e.getMessage());
				}
				txtState.setText(GlobalApp.m_sMessage);
				showDialogTip("提示", GlobalApp.m_sMessage);
				// Refreshes the label from GlobalApp.m_bConnect on every path, including after an
				// exception.
				ListPrintState(GlobalApp.m_sPrintPort);
			}
		});
		
		/* 打印设置界面的关闭按钮 */
		btClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The dialog title below is what showDialogTip checks to finish the activity
					// when OK is pressed.
					if(GlobalApp.m_bPrint_ShortConnect){
						GlobalApp.CloseConnectPrint(GlobalApp.m_sPrintPort);	// 关闭已连接的打印机
					}
					showDialogTip("退出前提示", "已选择的打印机为：" + GlobalApp.m_sPrinstName + "，地址：" + GlobalApp.m_sPrintPort);
				}catch (Exception err) {
					GlobalApp.m_sMessage = "关闭打印设置界面异常。" + err.getMessage();
					// Uses the shared print context rather than the activity for the toast.
					Toast.makeText(GlobalApp.m_lyPrintContext, GlobalApp.m_sMessage, Toast.LENGTH_SHORT).show();
                }
			}
		});
		
		/* 打印测试的打印按钮 */
		btPrintTest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String sError = "";
				String strTemp = "";
				// Becomes true only when a usable connection exists: short-connect mode opens a
				// fresh one, otherwise it relies on GlobalApp.m_bConnect.
				Boolean bFlag = false;
				
				try {
					if(GlobalApp.m_bPrint_ShortConnect){
						GlobalApp.CloseConnectPrint(GlobalApp.m_sPrintPort);	// 关闭已连接的打印机
						if(GlobalApp.m_sPrintPort.isEmpty()){
							GlobalApp.m_sMessage = "请先选择打印机";
							showDialogTip("提示", GlobalApp.m_sMessage);
							// Returns before printing; the connection was already closed above, so
							// nothing is left open.
							return;
						}
						bFlag = GlobalApp.ConnectPrint(GlobalApp.m_sPrintPort);
					}else{
						bFlag = GlobalApp.m_bConnect;
					}
				}catch(Exception err){
					sError = err.getMessage();
				}
				
				if(bFlag){
					// When no width is set yet, ticket parameters are fetched with
					// DisposeFunctionCSZ using the code shown and applied through SetValues. The
					// raw reply is also shown in a toast.
					if(GlobalApp.m_Print.iWidth <= 0){
						// 获取票据参数
						strTemp = GlobalApp.DisposeFunctionCSZ("", "14");
						Toast.makeText(getApplicationContext(), strTemp, Toast.LENGTH_LONG).show();
						// 设置票据参数属性
						GlobalApp.m_Print.SetValues(strTemp);
					}
		    		// A configured test text takes priority; only when it is empty is test content
		    		// requested through DisposeFunctionCSZ.
		    		if (GlobalApp.m_sTestPrint_Txt.isEmpty()) {
		    			strTemp = GlobalApp.DisposeFunctionCSZ("", "13");	// 测试打印数据（服务返回）
					} else {
						strTemp = GlobalApp.m_sTestPrint_Txt;
					}
		    		try{
		    			GlobalApp.PrintGzd("", strTemp);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						sError = e.getMessage();
					} catch (Exception err) {
						sError = err.getMessage();
					} finally {
						if(GlobalApp.m_bPrint_ShortConnect){
							GlobalApp.CloseConnectPrint(GlobalApp.m_sPrintPort);	// 关闭已连接的打印机
						}
					}
					// sError is empty on success; otherwise it holds the message from the connect
					// or print step that failed.
					GlobalApp.m_sMessage = "测试结束。" + sError;
				}else{
					GlobalApp.m_sMessage = "打印失败：没有连接打印机。" + sError;
				}
				txtState.setText(GlobalApp.m_sMessage);
				showDialogTip("提示", GlobalApp.m_sMessage);
			}
		});
	}

	@Override
	protected void onDestroy() {
		// 注销GetBluetoothPort注册的广播
		if (mBtAdapter != null) {
			unregisterReceiver(mReceiver);
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_print, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed here with no further action.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The label reflects only GlobalApp.m_bConnect.
	 */
	public void ListPrintState(String port) {
		if (GlobalApp.m_bConnect) {
			btLink.setText("断开打印机");
		} else {
			btLink.setText("连接打印机");
		}
	}

	/**
	 * 连接打印机
	 * @param port 选择打印机后获取的打印机地址
	 */
	public void connect(String port) {
		// Acts as a toggle: when connected it closes the device through the shared print context,
		// using the state saved at connect time.
		if (GlobalApp.m_bConnect) {
			GlobalApp.m_lyPrintContext.getObject().CON_CloseDevices(GlobalApp.m_lyPrintContext.getState());
			GlobalApp.m_bConnect = false;
			Toast.makeText(this, "关闭成功", Toast.LENGTH_SHORT).show();
			txtState.setText("关闭成功");
		} else {
			if (port.equals("")) {
				Toast.makeText(this, "蓝牙地址不能为空", Toast.LENGTH_SHORT).show();
				txtState.setText("蓝牙地址不能为空");
				return;
			} else {
				Log.d("DEMO", "connect PrintName=" + GlobalApp.m_sPrinstName + " port=" + port);			
				Log.d("DEMO", "LIANJIE");

				// When the supported-name string starts with this model prefix, the port is opened
				// on a background thread by connectBT. The method then returns without refreshing
				// the label, because ConnectResultUpdate reports the result later.
				if (GlobalApp.m_sPrinstNameSupport.indexOf("HM-E300") == 0) {
					Toast.makeText(this, "开始连接1", Toast.LENGTH_SHORT).show();
					txtState.setText("开始连接1");
					
					connectBT(port);
					
					Toast.makeText(this, "开始连接2", Toast.LENGTH_SHORT).show();
					txtState.setText("开始连接2");
					return;
				} else {
					// On this path a positive GlobalApp.m_iPrintState counts as connected, and the
					// state, name and print way 0 are saved into the shared context for later
					// close and print calls.
					if (GlobalApp.m_iPrintState > 0) {
						Toast.makeText(this, "连接成功", Toast.LENGTH_SHORT).show();
						txtState.setText("连接成功");
						GlobalApp.m_bConnect = true;
						GlobalApp.m_lyPrintContext.setState(GlobalApp.m_iPrintState);
						GlobalApp.m_lyPrintContext.setName(GlobalApp.m_sPrinstName);
						GlobalApp.m_lyPrintContext.setPrintway(0);
					} else {
						GlobalApp.m_bConnect = false;
						Toast.makeText(this, "连接失败", Toast.LENGTH_SHORT).show();
						txtState.setText("连接失败");
					}
				}
				// Refreshes the label only on the synchronous path.
				ListPrintState(port);
			}
		}
	}
	
	// 在后台线程中打开蓝牙端口，结果回到界面线程显示
	private void connectBT(String BTmac){
		// A null or empty address starts no thread.
		if(TextUtils.isEmpty(BTmac)){
			return;
		}
		
         new Thread(){			 
     		public void run() {     			
     			super.run();
     			try {    
     				// Port.PortOpen receives "Bluetooth," plus the address. The int result is
     				// posted back with runOnUiThread because views may only be touched on the UI
     				// thread; ConnectResultUpdate treats 0 as success.
     				int result=Print.PortOpen(GlobalApp.m_lyPrintContext,"Bluetooth," + BTmac);           	        	 
     				runOnUiThread(new ConnectResultUpdate(PrintActivity.this, result));
     				
     			} catch (final Exception e) {
     				// Exceptions are also marshalled back to the UI thread before they touch the
     				// toast and status view.
     				runOnUiThread(new Runnable() {
     					public void run() {
     						Toast.makeText(PrintActivity.this, "连接失败," + e.getMessage(), Toast.LENGTH_SHORT).show();
     						txtState.setText("连接失败," + e.getMessage());
     					}
     				});
     			}

     		}     		
     	}.start();          	    	
	}

	/* ---------------------------- 以下是搜索已配对打印机的相关代码 ---------------------------- */
    //蓝牙通信：
    private String strAddressList = "";
    private BluetoothSocket mmSocket;
    private BluetoothDevice mmDevice;

    /**
     * 添加已配对的打印机
     */
    public void doDiscovery() {
        // Indicate scanning in the title
		setProgressBarIndeterminateVisibility(true);
        
		// Without an adapter it returns before the receiver is registered, which leaves mBtAdapter
		// null so onDestroy skips unregistering.
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBtAdapter == null) {
			GlobalApp.m_sMessage = "设备上没有发现蓝牙适配器!";
			Toast.makeText(getBaseContext(), GlobalApp.m_sMessage, Toast.LENGTH_SHORT).show();
			txtState.setText(GlobalApp.m_sMessage);
			showDialogTip("提示", GlobalApp.m_sMessage);
			return;
		} else {
			GlobalApp.m_sMessage = "发现蓝牙适配器!";
			Toast.makeText(getBaseContext(), GlobalApp.m_sMessage, Toast.LENGTH_SHORT).show();
		}
		if (GetBluetoothPort()==false) {
				return;
		}
    }    
    // The BroadcastReceiver that listens for discovered devices and Bluetooth state changes
    public final BroadcastReceiver mReceiver = new BroadcastReceiver() {
	
        @Override
        public void onReceive(Context context, Intent intent) {
        	String sMessage = "";

        	try {
        		String action = intent.getAction();
                        
                // 判断搜索经过
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                	BluetoothDevice mDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                	BluetoothClass bClass = mDevice.getBluetoothClass();
                	// indexOf(...) == 0 is a prefix test: with supported name "AB", "AB-12" is
                	// accepted and "X-AB" is not. The device must also have a non-null name and
                	// the major class value shown.
                	if (bClass.getMajorDeviceClass() == 1536&&mDevice.getName()!=null&&mDevice.getName().indexOf(GlobalApp.m_sPrinstNameSupport)==0) {
                		boolean fonud = false;
                		int iSpinnerCount = mAdSpinner.getCount();
                		// A device can be reported more than once during one scan; matching on its
                		// address keeps one spinner entry per device.
                		for(int i=0;i<iSpinnerCount;i++){
                			String sTempTxt = mAdSpinner.getItem(i);
                			if(sTempTxt.indexOf(mDevice.getAddress())>=0){
                				fonud = true;
                				break;
                			}
                		}
                        if(fonud == false){
                        	intent.getExtras();
                			String sTxt = mDevice.getName() + "," + mDevice.getAddress() + ";";
                			mAdSpinner.add(sTxt);
                        }
                	}
                	
                	// The counter counts every found broadcast, including devices rejected above.
                	iSearchCount +=1;
                	sMessage = "正在搜索 " + iSearchCount;
                    txtState.setText("提示：" + sMessage);
                    // Cleared so that the common block below does not toast once for every found
                    // device.
                    sMessage = "";
					
				} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					// Maps the device's bond state to a status message.
					switch (device.getBondState()) {
					case BluetoothDevice.BOND_BONDING:
						sMessage = "正在配对......";
						Log.d("BlueToothTestActivity", "正在配对......");
						break;
					case BluetoothDevice.BOND_BONDED:
						sMessage = "完成配对";
						Log.d("BlueToothTestActivity", "完成配对");
						break;
					case BluetoothDevice.BOND_NONE:
						sMessage = "取消配对";
						Log.d("BlueToothTestActivity", "取消配对");
					default:
						break;
					}
				} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
						.equals(action)) {
					sMessage = "搜索设备完成...";
				} else if (action
						.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
					sMessage = "正在扫描...";
				} else if (action
						.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {
					// Defaults to 0 when the intent carries no connection-state extra.
					int state = intent.getIntExtra(
							BluetoothAdapter.EXTRA_CONNECTION_STATE, 0);
					switch (state) {
					case BluetoothAdapter.STATE_DISCONNECTED:
						Log.d("BlueToothTestActivity", "断开成功......");
						sMessage = "断开成功";
						break;
					case BluetoothAdapter.STATE_CONNECTING:
						Log.d("BlueToothTestActivity", "正在连接......");
						sMessage = "正在连接......";
						break;
					case BluetoothAdapter.STATE_CONNECTED:
						Log.d("BlueToothTestActivity", "连接成功......");
						sMessage = "连接成功......";
						break;
					case BluetoothAdapter.STATE_DISCONNECTING:
						Log.d("BlueToothTestActivity", "正在断开......");
						sMessage = "正在断开......";
						break;
					}
				}
        		
        	} catch (Exception err) {
				// Errors are appended to any message already built, shown in txtRemind, and
				// because the message is then non-empty also reported by the block below.
				sMessage = sMessage + "蓝牙错误：" + err.getMessage();
				txtRemind.setText("提示：" + sMessage);
			}
        	// Only non-empty messages overwrite GlobalApp.m_sMessage, the status line and the
        	// toast.
        	if(!sMessage.isEmpty()){
        		GlobalApp.m_sMessage = sMessage;
                txtState.setText("提示：" + GlobalApp.m_sMessage);
        		Toast.makeText(getBaseContext(), sMessage, Toast.LENGTH_SHORT).show();
        	}
        }
    };
    
	/**
	 * Registers mReceiver for the listed actions and then loads the paired printers. It returns
	 * true only when both steps finish without an exception; on failure the message and a toast
	 * report it.
	 */
	public boolean GetBluetoothPort() {
		boolean bResult = false;
		try {   
			GlobalApp.m_sMessage = "蓝牙设置开始";
			// 注册广播
            String ACTION_PAIRING_REQUEST = "android.bluetooth.device.action.PAIRING_REQUEST";
            IntentFilter intent = new IntentFilter();
            intent.addAction(BluetoothDevice.ACTION_FOUND);
            intent.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            intent.addAction(ACTION_PAIRING_REQUEST);
            intent.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
            intent.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            registerReceiver(mReceiver, intent);
            
			// 搜索已配对的打印机
			addPairedDevice();
					
			GlobalApp.m_sMessage = "蓝牙设置完成";
			bResult = true;
		} catch(Exception excpt)
		{
			GlobalApp.m_sMessage = "GetPort Error:" + excpt.getMessage();
			Toast.makeText(this, GlobalApp.m_sMessage, Toast.LENGTH_SHORT).show();
		}
        
		return bResult;
	}
	
	private void addPairedDevice(){
        // Only bonded devices whose name starts with the supported-name prefix are listed, the
        // same rule mReceiver uses. Entries are appended without a duplicate check, so callers
        // clear the adapter first.
        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();// 获取已配对的设备
        // If there are paired devices
        if (pairedDevices.size() > 0) {
	            for (BluetoothDevice device : pairedDevices) {
	            	if(device.getName()!=null&&device.getName().indexOf(GlobalApp.m_sPrinstNameSupport)==0){
	            		String str= device.getName() + "," + device.getAddress() + ";";    		
	            		mAdSpinner.add(str);
	            		mAdSpinner.notifyDataSetChanged();
	            	}
	            }
	        }
	}

	
	/**
	 * Shows a non-cancelable dialog with a single OK button. OK finishes the activity only when
	 * the title equals the exit title passed by the close button, so changing either string breaks
	 * closing.
	 */
	public void showDialogTip(final String _sTitle, String _sMessage) {
		new AlertDialog.Builder(this).setTitle(_sTitle).setMessage(_sMessage)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (_sTitle.equals("退出前提示")){
							finish();
						}
					}
				}).setCancelable(false).show();
	}
}
