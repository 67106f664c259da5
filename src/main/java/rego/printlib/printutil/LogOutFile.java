package rego.printlib.printutil;

import android.util.Log;

/**
 * 端口操作日志
 */
public class LogOutFile {

	/**
	 * 输出调试日志
	 * @param tag 标签
	 * @param msg 内容
	 */
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
