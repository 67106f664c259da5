/*
 * Opens a TCP connection to a "host:port" string on a background ConnectThread while OpenPort
 * waits for it, then starts a ConnectedThread that copies each incoming chunk into the mRecvBuff
 * list. Reads take data from that list under its lock instead of from the socket; writes go
 * through ConnectedThread to the socket output stream. mSocket, the inherited streams and
 * mPortOpened are set by ConnectThread and checked by OpenPort. ClosePort closes both streams and
 * the socket.
 */
package rego.printlib.printdeviceorganizer.interacion;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * 网络口的操作类
 * 
 */
public class EthernetPort extends PortObjects {
	
	// Socket
	private Socket mSocket;
	
	// 连接线程
	private ConnectThread mConnectThread;
	
	// 连接后的线程
	private ConnectedThread mConnectedThread;
	
	// port名称
	public String strPortName;
	
	// 接收缓冲区
	private ArrayList<byte[]> mRecvBuff;

	/**
	 * 构造函数
	 */
	public EthernetPort() {
		mPortOpened = false;
	}
	
	/**
	 * 检查连接状态
	 * 
	 * @return　连接状态
	 */
	public boolean IsConnected() {
		return mPortOpened;
	}

	/**
	 * 打开口
	 * 
	 * @param strDevName　打开口的名称
	 * @return　口打开操作结果
	 */
	public int OpenPort(String strDevName) {
		int iRet=0;
		// ConnectThread reads its target from strPortName, so this must be set before the thread
		// starts.
		strPortName = strDevName;
		mConnectThread = new ConnectThread();
		mConnectThread.start();
		// Polls every 50 ms up to 100 times, about 5 s, which matches the 5000 ms connect timeout.
		// The receive list is created before the reader starts, so the reader never sees it null.
		for (int i = 0; i < 100; i++) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (mPortOpened) {
				mRecvBuff = new ArrayList<byte[]>();
				mConnectedThread = new ConnectedThread(mSocket);
				mConnectedThread.start();
				Log.v("TAG", "mPortOpened is true");
				iRet=1;
				return iRet;
			}
			
		}
		
		return iRet;
	}

	/**
	 * 关闭口
	 * 
	 * @return 关闭结果
	 */
	public int ClosePort() {
		int iRet = 1;
		try {
	
			// Requires a successful OpenPort. If a close throws, 0 is returned and mPortOpened and
			// strPortName are left unchanged.
			mOutputStream.close();
			mInputStream.close();
			mConnectedThread.cancel();
			strPortName = null;
			mPortOpened = false;
		} catch (IOException e) {
			iRet = 0;
		}
		return iRet;
	}

	/**
	 * 向口写数据
	 * 
	 * @param btBuffer　打印机数据
	 * @param start　开始位置
	 * @param length　数据大小
	 * @return 写结果
	 */
	public int WriteToPort(byte[] btBuffer, int start, int length) {
		int iRet = 0;
		// Returns length when the write succeeds and 0 on IOException; the stream is not flushed
		// here.
		if (mConnectedThread.write(btBuffer, start, length)) {
			iRet = length;
		}
		return iRet;
	}

	/**
	 * 读端口
	 * 
	 * @param btRead　读取的数据
	 * @param length　读取数据大小
	 * @return int 结果
	 */
	public int ReadFromPort(byte[] btRead, int length) {
		int iRead = 0, i;
		int t = 0;
			// Waits up to 50 rounds of 100 ms, each round moving every buffered chunk into btRead
			// in arrival order, and stops once the total reaches length. Whole chunks are copied,
			// so with length 10 and chunks of 6 and 8 bytes the result is 14, and btRead must hold
			// everything buffered.
			while (t < 50) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				synchronized (mRecvBuff) {
					if (!mRecvBuff.isEmpty()) {
						for (i = 0; i < mRecvBuff.size(); i++) {
							byte[] btBuf = mRecvBuff.get(i);
							for (int j = 0; j < btBuf.length; j++) {
								btRead[iRead++] = btBuf[j];
							}
							// remove(i--) keeps the index on the chunk that shifted into position
							// i.
							mRecvBuff.remove(i--);
						}
						if (iRead >= length) {
							break;
						}
					}
				}
				t++;
			}

		return iRead;
	}

	/**
	 * 读端口
	 * 
	 * @param btRead　读取的数据
	 * @return int 结果
	 */
	public int ReadFromPort(byte[] btRead) {
		int iRet = 0;
		int iRead = 0, i;
		// Does not wait: it returns whatever is buffered now, or 0 when the list is empty.
		synchronized (mRecvBuff) {
			if (!mRecvBuff.isEmpty()) {
				for (i = 0; i < mRecvBuff.size(); i++) {
					byte[] btBuf = mRecvBuff.get(i);
					for (int j = 0; j < btBuf.length; j++) {
						btRead[iRead++] = btBuf[j];
					}
					mRecvBuff.remove(i--);
				}
				iRet = iRead;
			}
		}
		return iRet;
	}
	


	
	/**
	 * 连接处理线程
	 * 
	 */
	private class ConnectThread extends Thread {

		@Override
		public void run() {
			String port = strPortName;
			mPortOpened = false;
			try {
				// Splits at the first colon, so "host:9100" gives host "host" and port 9100.
				// Without a colon nothing happens and OpenPort times out.
				if (port.indexOf(':') != -1) {
					String ipaddr = port.substring(0, port.indexOf(':'));

					String ipPort = port.substring(port.indexOf(':') + 1,
							port.length());
					Log.v("TAG", "ipaddr"+ipaddr);
					Log.v("TAG", "ipPort"+ipPort);
					// A port that is not a number throws NumberFormatException, which none of the
					// catches handle, so the thread ends and OpenPort times out.
					int iPort = Integer.parseInt(ipPort);
					if (null != ipaddr && null != ipPort) {
						InetSocketAddress isa = new InetSocketAddress(ipaddr,
								iPort);
						mSocket = new Socket();
						mSocket.connect(isa, 5000);			// 等待连接
						mOutputStream = mSocket.getOutputStream();
						mInputStream = mSocket.getInputStream();
						strPortName = port;
						// The flag is raised only after the streams are assigned, so OpenPort
						// starts the reader with usable streams.
						mPortOpened = true;

						Log.v("TAG", "mPortOpened success");
					}
				}
			} catch (SocketException e) {
				e.getMessage();
			} catch (IndexOutOfBoundsException ioe) {
				ioe.printStackTrace();
			} catch (UnknownHostException uhe) {
				uhe.getMessage();
			} catch (IOException e) {
				e.getMessage();
			}
		}
	}

	
	/**
	 * 连接后处理线程
	 * 
	 */
	private class ConnectedThread extends Thread {
		private final String TAG = "PORTLIB";
		private final Socket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;

		/**
		 * 构造函数
		 * 
		 * @param socket
		 */
		public ConnectedThread(Socket socket) {
			// Takes the socket's own streams; if getting them fails they stay null.
			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;
			// Get the socket input and output streams
			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
				Log.e(TAG, "temp sockets not created", e);
			}
			mmInStream = tmpIn;
			mmOutStream = tmpOut;
		}

		@Override
		public void run() {
			// Reads up to 1024 bytes at a time and copies exactly the count read into a new array,
			// so the buffer can be reused. The loop ends at end of stream or on IOException.
			byte[] buffer = new byte[1024];
			int bytes;
			// Keep listening to the InputStream while connected
			while (true) {
				try {
					// Read from the InputStream
					bytes = mmInStream.read(buffer);
					if (bytes < 1) {
						break;
					}
					synchronized (mRecvBuff) {
						byte[] btRead = new byte[bytes];
						for (int i = 0; i < btRead.length; i++) {
							btRead[i] = buffer[i];
						}
						mRecvBuff.add(btRead);
					}


				} catch (IOException e) {
					Log.e(TAG, "disconnected", e);
					connectionLost();
					break;
				}
			}
		}

		/**
		 * Write to the connected OutStream.
		 * 
		 * @param buffer
		 *            The bytes to write
		 */
		public boolean write(byte[] buffer, int start, int length) {
			boolean bRet = false;
			try {
				mmOutStream.write(buffer, start, length);

				bRet = true;
			} catch (IOException e) {
				Log.e(TAG, "Exception during write", e);
			}
			return bRet;
		}

		public void cancel() {
			try {
				// Closing the socket makes a read blocked in run throw, which ends the reader
				// thread.
				mmSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close() of connect socket failed", e);
			}
		}

	}


	private void connectionLost() {


	}

	/**
	 * 获取配对列表
	 * 
	 * @return　配对列表
	 */
	public static ArrayList<String> GetBoundDevices() {
		return null;
	}

}
