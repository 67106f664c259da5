package rego.printlib.printdeviceorganizer.interacion;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 端口操作的基类，蓝牙口、网络口、USB口和串口都由此派生
 * 
 */
public abstract class PortObjects {

	// 端口是否已打开
	protected boolean mPortOpened = false;

	// 端口输入流
	protected InputStream mInputStream = null;

	// 端口输出流
	protected OutputStream mOutputStream = null;

	/**
	 * 打开口
	 * 
	 * @param strDevName
	 *            口的名称或地址
	 * @return 1 为打开成功，0 为失败
	 */
	public abstract int OpenPort(String strDevName);

	/**
	 * 关闭口
	 * 
	 * @return 1 为关闭成功，0 为失败
	 */
	public abstract int ClosePort();

	/**
	 * 向口写数据
	 * 
	 * @param btBuffer
	 *            打印机数据
	 * @param start
	 *            开始位置
	 * @param length
	 *            数据大小
	 * @return 写入数据大小，失败时为0
	 */
	public abstract int WriteToPort(byte[] btBuffer, int start, int length);

	/**
	 * 向口读数据
	 * 
	 * @param btRead
	 *            读取的数据
	 * @param length
	 *            读取数据大小
	 * @return 读取数据大小
	 */
	public abstract int ReadFromPort(byte[] btRead, int length);

	/**
	 * 向口读数据
	 * 
	 * @param btRead
	 *            读取的数据
	 * @return 读取数据大小
	 */
	public abstract int ReadFromPort(byte[] btRead);

	/**
	 * 检查端口连接状态
	 * 
	 * @return 端口是否连接
	 */
	public abstract boolean IsConnected();
}
