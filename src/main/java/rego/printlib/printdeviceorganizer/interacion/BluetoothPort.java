/*
 * Connects to a paired Bluetooth device over an RFCOMM socket using the well-known serial port
 * profile UUID, and exposes the connection through the inherited mInputStream and mOutputStream.
 * OpenPort resolves a name or address to a paired device, creates the socket, cancels discovery
 * and then blocks in connect. The streams are set and mPortOpened is raised only after connect
 * succeeds, and the write and read methods depend on those streams. The adapter is cached in a
 * static field shared by every instance. Reads poll for up to about one second before returning 0.
 */
package rego.printlib.printdeviceorganizer.interacion;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

/**
 * 蓝牙口操作类
 * 
 */
public class BluetoothPort extends PortObjects {

	// UUID
	private static final UUID MY_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	// 蓝牙适配器对象
	private static BluetoothAdapter mBluetoothAdapter = null;
	
	// 远程设备蓝牙对象
	private BluetoothDevice mDevice;

	// 蓝牙套接字
	private BluetoothSocket mSocket;
	
	// 构造函数
	public BluetoothPort() {
		mPortOpened = false;
		// The result is ignored, so a port can be constructed while Bluetooth is off; OpenPort
		// checks the adapter again.
		getLocalAdapter();
	}
	
	/**
	 * 检查端口连接状态
	 * 
	 * @return　端口是否连接
	 */
	public boolean IsConnected(){
		return mPortOpened;
	}

	// 获取本地蓝牙适配器
	private static boolean getLocalAdapter() {
		boolean bRet = true;
		// The default adapter is looked up once and then reused, but isEnabled is checked again on
		// every call.
		if (BluetoothPort.mBluetoothAdapter == null) {
			BluetoothPort.mBluetoothAdapter = BluetoothAdapter
					.getDefaultAdapter();
		}
		if (null == BluetoothPort.mBluetoothAdapter
				|| (!BluetoothPort.mBluetoothAdapter.isEnabled())) {
			bRet = false;
		}
		return bRet;
	}

	/**
	 * 打开口
	 * 
	 * @param strDevName
	 *            设备名
	 * @return　口的操作结果
	 */
	public int OpenPort(String strDevName) {
		int iRet = 0;
		// An already open port returns 1 without reconnecting.
		if (mPortOpened) {
			iRet = 1;
			return iRet;
		}
		try {
			// Returns null when no paired device matches by name or address, which leads to a
			// result of 0.
			String strAddress = GetBTDevicesMAC(strDevName);	// 获取蓝牙地址
			if (null == strAddress) {
				throw new IOException();
			}
			// 获取本地蓝牙适配器
			if (!BluetoothPort.getLocalAdapter()) {
				throw new IOException();
			}
			mDevice = BluetoothPort.mBluetoothAdapter
					.getRemoteDevice(strAddress);
			mSocket = mDevice
					.createRfcommSocketToServiceRecord(BluetoothPort.MY_UUID);
			// At this point 1 only means the socket was created; the connect attempt in the
			// finally block decides the real result.
			iRet = 1;
		} catch (IllegalArgumentException ex) {

			iRet = 0;
		} catch (IOException ex) {

			iRet = 0;
		} finally {

			// Make sure the Bluetooth adapter is not in discovery mode.
			if (BluetoothPort.mBluetoothAdapter != null) {
				BluetoothPort.mBluetoothAdapter.cancelDiscovery();
			}

			// Attempt to create a RFCOMM connection to the remote device.
			if (iRet != 0) {
				try {
					// This is a blocking call and will only return on a
					// successful connection or an exception.
					mSocket.connect();
					mInputStream = mSocket.getInputStream();
					mOutputStream = mSocket.getOutputStream();
					mPortOpened = true;

				} catch (IOException ex) {
					try {
						mSocket.close();
					} catch (IOException e) {
					}
					return 0;
				}
			}
		}


		return iRet;
	}

	/**
	 * 关闭口
	 * 
	 * @return　口的操作结果
	 */
	public int ClosePort() {

		int bRet = 1;
		try {
			// Closing a port that is not open still returns 1. An IOException returns 0 and leaves
			// mPortOpened true.
			if (mPortOpened) {
				mSocket.close();
				mPortOpened = false;

			}
		} catch (IOException ex) {
			bRet = 0;

		}
		return bRet;
	}



	/**
	 * 向口写数据
	 * 
	 * @return　写入数据大小
	 */
	public int WriteToPort(byte[] btBuffer, int start, int length) {
		int iRet = 0;

		try {
			// Needs the streams set by a successful OpenPort. Returns length after write and
			// flush, or 0 on IOException.
			mOutputStream.write(btBuffer, start, length);
			mOutputStream.flush();

			iRet = length;
		} catch (IOException e) {

			e.printStackTrace();
		}

		return iRet;
	}

	/**
	 * 向口读数据
	 * 
	 * @return　读取数据大小
	 */
	public int ReadFromPort(byte[] btRead, int length) {
		int iRet = 0;
		int timeout = 0;
		int maxTimeout = 10;
		int iRTot = 0;
		int iROne = 0;
		int available = 0;
		try {
			// Checks available() every 100 ms, at most 10 times, and returns 0 if nothing arrived
			// in about one second.
			while (((available = mInputStream.available()) == 0)
					&& (timeout < maxTimeout)) {
				timeout++;
				Thread.sleep(100);
			}

			if (available == 0) {
				return 0;
			}
			while (true) {
				iROne = mInputStream.read(btRead, iRTot, length - iRTot);
				iRTot = iRTot + iROne;
				// After the first read iRTot equals iROne, so the loop ends after a single read;
				// with length 64 and a read of 20 bytes, 20 is returned.
				if (iRTot == iROne) {
					iRet = iRTot;
					break;
				}
			}
		} catch (IOException e) {

		} catch (InterruptedException e) {

			e.printStackTrace();
		}
		return iRet;
	}

	/**
	 * 向口读数据
	 * 
	 * @return　读取数据大小
	 */
	public int ReadFromPort(byte[] btRead) {
		int iRet = 0;
		int timeout = 0;
		int maxTimeout = 10;
		int available = 0;
		try {
			while (((available = mInputStream.available()) == 0)
					&& (timeout < maxTimeout)) {
				timeout++;
				Thread.sleep(100);
			}

			if (available == 0) {
				return 0;
			}
			// A single read fills as much of btRead as the stream gives; an IOException yields 0.
			iRet = this.mInputStream.read(btRead, 0, btRead.length);
		} catch (IOException e) {
			iRet = 0;

		} catch (InterruptedException e) {

			e.printStackTrace();
		}

		return iRet;
	}
	
	/**
	 * 根据蓝牙设备名称或地址获取蓝牙地址
	 * 
	 * @param btDevice 设备地址／名称[类型]
	 * @return 蓝牙地址
	 */
	public String GetBTDevicesMAC(String btDevice) {
		String strMac = null;
		if (BluetoothPort.mBluetoothAdapter != null) {
			Set<BluetoothDevice> pairedDevices = BluetoothPort.mBluetoothAdapter
					.getBondedDevices();
			if (pairedDevices.size() > 0) {
				for (BluetoothDevice device : pairedDevices) {
					// Compares the name without case, or the address without case; the first
					// bonded device that matches wins.
					if (btDevice.equalsIgnoreCase(device.getName())
							|| device.getAddress().equalsIgnoreCase(btDevice)) {
						strMac = new String(device.getAddress());
						break;
					}
				}
			}
		}
		return strMac;
	}
	
	/**
	 * 获取配对列表
	 * 
	 * @return 蓝牙列表
	 */
	public static ArrayList<String> GetBoundDevices() {
		BluetoothAdapter blueAdapter = BluetoothAdapter.getDefaultAdapter();

		ArrayList<String> strValue = new ArrayList<String>();
		if (blueAdapter != null) {
			Set<BluetoothDevice> btdevice = blueAdapter.getBondedDevices();
			for (BluetoothDevice bt : btdevice) {
				// Each entry has the form "name,address;".
				String strNames = new StringBuilder().append(bt.getName())
						.append(",").append(bt.getAddress()).append(";")
						.toString();
				strValue.add(strNames);
			}

		}

		return strValue;

	}
}
