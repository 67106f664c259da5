/*
 * Application object that starts the HTTP library at launch and holds one shared printer, together
 * with the state number, printer name and transfer mode chosen for it. getObject returns null
 * until setObject has run. A state of 0 means not connected, which matches the 0 that
 * CON_ConnectDevices returns on failure, since its state numbers start at 1.
 */
package utils;

import android.app.Application;

import com.lzy.okhttputils.OkHttpUtils;

import rego.printlib.export.regoPrinter;
import rego.printlib.printdeviceorganizer.command.PrintModuleAdapter;

/**
 * 应用对象：保存打印机对象及其连接状态
 */
public class ApplicationContext extends Application {
	private regoPrinter printer = null;
	/**
	 * Connection state number from CON_ConnectDevices; 0 while there is no connection.
	 */
	private int myState = 0;
	private String printName = "";
	/**
	 * Transfer mode value later passed to CON_PageEnd as printway.
	 */
	private int printway = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		OkHttpUtils.init(this);
	}

	/* 创建打印机对象（已有时沿用，保留其连接），并把上下文交给打印库 */
	public void setObject() {
		if (printer == null) {
			printer = new regoPrinter();
		}
		PrintModuleAdapter.mContext = this;
	}

	public regoPrinter getObject() {
		return printer;
	}

	public int getState() {
		return myState;
	}

	public void setState(int state) {
		myState = state;
	}

	public void setName(String name) {
		printName = name;
	}

	public int getPrintway() {
		return printway;
	}

	public void setPrintway(int printway) {
		this.printway = printway;
	}
}
