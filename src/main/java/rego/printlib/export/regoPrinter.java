package rego.printlib.export;

import java.io.InputStream;
import java.util.HashMap;

import rego.printlib.printdeviceorganizer.command.PrintModules;

/**
 * 打印机接口：连接设备后得到状态号，之后按状态号开始页、绘制、结束页（发送）和断开
 * 
 */
public class regoPrinter {

	/**
	 * 设备验证（v2、v4）已通过
	 */
	public static boolean verify = false;

	/**
	 * 页结束命令在printcmd.xml中的名称
	 */
	private static final String PAGE_END_CMD = "labelendpage";

	/**
	 * 已连接的设备，按状态号保存
	 */
	private HashMap<Integer, PrintModules> mModules = new HashMap<Integer, PrintModules>();

	/**
	 * 下一个状态号
	 */
	private int mNextState = 1;

	/**
	 * 图片填充模式：true 时拉伸填满区域，false 时保持比例
	 */
	private boolean mFillMode = false;

	/**
	 * 取得状态号对应的设备
	 */
	private PrintModules GetModules(int state) {
		return mModules.get(state);
	}

	/**
	 * 连接设备
	 * @param printName 打印机名称，用于在printconf.xml、printcmd.xml中取配置和命令，没有时用general
	 * @param port 端口：蓝牙名称或地址、IP:端口、usb、/dev/...
	 * @param timeout 等待连接的最长毫秒数，不大于0时一直等待；超时后连接结果被放弃（已连上则关闭）
	 * @return 状态号（大于0）；连接失败或超时为0
	 */
	public int CON_ConnectDevices(String printName, String port, int timeout) {
		if (printName == null || port == null) {
			return 0;
		}
		final PrintModules pm = new PrintModules(printName);
		final String strPort = port;
		int iRet;
		if (timeout <= 0) {
			iRet = pm.ConnectDevice(strPort);
		} else {
			// result[0]：-1 连接中，-2 已放弃，其余为ConnectDevice的结果
			final int[] result = new int[] { -1 };
			Thread thread = new Thread() {
				@Override
				public void run() {
					int iConnect = pm.ConnectDevice(strPort);
					synchronized (result) {
						if (result[0] == -2) {
							if (iConnect == 1) {
								pm.CloseDevice();
							}
						} else {
							result[0] = iConnect;
						}
					}
				}
			};
			thread.start();
			try {
				thread.join(timeout);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			synchronized (result) {
				iRet = result[0];
				if (iRet == -1) {
					result[0] = -2;
				}
			}
		}
		if (iRet != 1) {
			return 0;
		}
		int state = mNextState++;
		mModules.put(state, pm);
		return state;
	}

	/**
	 * 断开设备
	 * @param state 状态号
	 * @return 1 为断开成功，0 为失败或状态号不存在
	 */
	public int CON_CloseDevices(int state) {
		PrintModules pm = mModules.remove(state);
		if (pm == null) {
			return 0;
		}
		return pm.CloseDevice();
	}

	/**
	 * 查询端口是否连接
	 * @param state 状态号
	 * @return 端口本身的连接状态，状态号不存在时为false
	 */
	public boolean CON_IsConnected(int state) {
		PrintModules pm = GetModules(state);
		return pm != null && pm.mPortObjects != null && pm.mPortObjects.IsConnected();
	}

	/**
	 * 页开始
	 * @param state 状态号
	 * @param graphic true 为图形页
	 * @param width 页面宽度（点）
	 * @param height 页面长度（点）
	 * @return 1 为成功，0 为状态号不存在
	 */
	public int CON_PageStart(int state, boolean graphic, int width, int height) {
		PrintModules pm = GetModules(state);
		if (pm == null) {
			return 0;
		}
		return pm.setPageStart(graphic, width, height, 0, 0);
	}

	/**
	 * 页结束：生成图形数据，加页结束命令，按传输方式发送本页
	 * @param state 状态号
	 * @param printway 传输方式，preDefiniation.TransferMode的值（0、1、2），其它值按0
	 * @return 1 为已发送，0 为失败
	 */
	public int CON_PageEnd(int state, int printway) {
		if (!CON_IsConnected(state)) {
			return 0;
		}
		preDefiniation.TransferMode tm = preDefiniation.TransferMode.TM_NONE;
		for (preDefiniation.TransferMode mode : preDefiniation.TransferMode.values()) {
			if (mode.getValue() == printway) {
				tm = mode;
				break;
			}
		}
		return GetModules(state).setPageEnd(tm, PAGE_END_CMD);
	}

	/**
	 * 设置图片填充模式
	 * @param fill true 时图片拉伸填满指定区域，false 时保持比例缩放到区域以内
	 */
	public void DRAW_SetFillMode(boolean fill) {
		mFillMode = fill;
	}

	/**
	 * 在图形页上绘制文字，超过页面宽度时折行
	 * @param state 状态号
	 * @param x 横坐标
	 * @param y 纵坐标（文字顶部）
	 * @param text 文字
	 * @param size 字体大小（点）
	 * @return 1 为成功，0 为没有图形页或文字为空
	 */
	public int DRAW_PrintText(int state, int x, int y, String text, int size) {
		PrintModules pm = GetModules(state);
		if (pm == null || pm.m_graPrint == null) {
			return 0;
		}
		return pm.m_graPrint.DrawText(x, y, text, size) > 0 ? 1 : 0;
	}

	/**
	 * 在图形页上绘制图片
	 * @param state 状态号
	 * @param in 图片数据流
	 * @param x 左上角横坐标
	 * @param y 左上角纵坐标
	 * @param w 宽度
	 * @param h 高度
	 * @return 1 为成功，0 为没有图形页或图片无法解码
	 */
	public int DRAW_PrintPicture(int state, InputStream in, int x, int y, int w, int h) {
		PrintModules pm = GetModules(state);
		if (pm == null || pm.m_graPrint == null) {
			return 0;
		}
		return pm.m_graPrint.DrawPicture(in, x, y, w, h, mFillMode);
	}
}
