/*
 * Static context shared by the print library; it stays null until ApplicationContext.setObject
 * assigns it.
 */
package rego.printlib.printdeviceorganizer.command;

import android.content.Context;

/**
 * 打印库使用的应用上下文，由应用在创建打印机对象时设置（USB口需要）
 */
public class PrintModuleAdapter {
	public static Context mContext = null;
}
