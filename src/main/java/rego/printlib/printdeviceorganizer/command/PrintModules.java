/*
 * Keeps one printer connection and the batch of command bytes to be sent to it. SendCommand and
 * the setPageStart overloads queue bytes in mBtCmdList, and setPageEnd or setRotate then adds
 * image data and a closing command before a PageModules subclass, chosen by transfer mode, sends
 * the whole list. ConnectDevice picks a port class from the address text and the per-printer XML
 * configuration, then may run a reply check that can close the port again. The status queries and
 * DirectData write to and read from the port at once, outside the queue. ConnectDevice must
 * succeed first, because every send path returns 0 while mPortObjects is null.
 */
package rego.printlib.printdeviceorganizer.command;

import android.text.format.Time;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Random;

import rego.printlib.export.preDefiniation;
import rego.printlib.export.regoPrinter;
import rego.printlib.printcontentorganizer.ascii.PrintTextCmds;
import rego.printlib.printcontentorganizer.graphic.PrintDrawGraphic;
import rego.printlib.printcontentorganizer.pageprint.PageModules;
import rego.printlib.printcontentorganizer.pageprint.PageModulesDTV1;
import rego.printlib.printcontentorganizer.pageprint.PageModulesDTV2;
import rego.printlib.printcontentorganizer.pageprint.PageModulesNone;
import rego.printlib.printdeviceorganizer.interacion.BluetoothPort;
import rego.printlib.printdeviceorganizer.interacion.EthernetPort;
import rego.printlib.printdeviceorganizer.interacion.PortObjects;
import rego.printlib.printdeviceorganizer.interacion.SerialPort;
import rego.printlib.printdeviceorganizer.interacion.USBPort;
import rego.printlib.printutil.Utils;
import rego.printlib.printutil.XMLParser;

public class PrintModules {
	
	public PortObjects mPortObjects;
	/**
	 * Last result of the makeQueryStatus methods. It starts at 2, so the first
	 * makeQueryStatus(int,int,int,int) call skips its flush read.
	 */
	private int state = 2;
	/**
	 * Set by the setPageStart overloads and read by setPageEnd and setRotate, which append their
	 * closing command only when it is true.
	 */
	private boolean pageStarted = false;
	/**
	 * 为true时，页结束使用GetBuffer1生成图片数据
	 */
	public boolean photo = false;
	/**
	 * Sender built by the last setPageEnd or setRotate and reused by setPageSend. It stays null
	 * until one of those runs.
	 */
	PageModules pm = null;
	/**
	 * Drawing surface made by the graphic setPageStart paths and cleared by each boolean overload.
	 * When it is non-null, setPageEnd and setRotate add its image bytes before the closing
	 * command.
	 */
	public PrintDrawGraphic m_graPrint;
	
	/**
	 * 参数数组
	 */
	Integer cmdParas[];
	
	/**
	 * 打印机名称
	 */
	private String mPrintName;
	/**
	 * 基本打印命令对象
	 */
	private PrintTextCmds mPrintTextCmds;
	/**
	 * 打印机配置信息对象
	 */
	private PrintConfigure mPrintConfigure;
	/**
	 * 基本打印命令集合
	 */
	private ArrayList<byte[]> mBtCmdList; 
	/**
	 * Parts of the last ConnectDevice address split on ';'. check keeps its old value when a later
	 * address has no ';'.
	 */
	String portCheck[];
	String check=null;


	/**
	 * 构造方法
	 * @param strNames
	 */
	public PrintModules(String strNames){
		mPrintName = strNames;
		mPortObjects = null;
		mPrintTextCmds = new PrintTextCmds();
		// PrintConfigure reads the XML using mPrintName, so the name must be assigned on the line
		// above before this runs.
		mPrintConfigure = new PrintConfigure();
		mBtCmdList = new ArrayList<byte[]>();
	}
	
	
	/**
	 * 获取打印机名称
	 * @return
	 */
	public String getPrintName(){
		return mPrintName;
	}
	
	/**
	 * 按指定编码将字符串转换为字节数组
	 * @return 参数为空或编码不支持时返回null
	 */
	public byte[] GetStringBuffer(String strSend, String encode)
	{
		if(strSend==null||encode==null){
			return null;
		}
		byte[] btRet = null;
		try {
			// If the encoding is unknown, the exception is only printed and btRet stays null, so
			// callers get null.
			btRet =strSend.getBytes(encode);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return btRet;
	}
	
	/**
	 * 根据输入的名称，判断输入的接口类型
	 * @param strPort
	 * @return the type of the Device
	 * 0 ---------bluetooth
	 * 1 ---------ethernet
	 * 2 ---------USB
	 * 3 ---------serial
	 */
	private int DeviceTypeFromName(String strPort) {
		// Order matters: "/dev/ttyUSB0" matches here and is treated as serial (3) before the "usb"
		// test can see it. Only the two casings shown are matched.
		if(strPort.contains("/dev")||strPort.contains("/DEV")){
			return 3;
		}	
		if(strPort.contains("usb")||strPort.contains("USB")){
			return 2;
		}		
		int iNum1=0,iNum2 = 0;
		for(int i=0;i<strPort.length();i++){
			if(strPort.charAt(i)=='.'){
				iNum1++;
			}
			if(strPort.charAt(i)==':'){
				iNum2++;
			}
		}
		if(iNum1==3&&iNum2==1){
			return 1;
		}	
		return 0;
	}
	
	/**
	 * 连接到设备端口
	 * @param strPort 连接地址，蓝牙地址、以太网IP或者是dev
	 * @return 1表示有效连接
	 */
	public int ConnectDevice(String strPort){
		
		int iRet = 0;
		// Closes any earlier port first, so at most one port is held. This also leaves
		// mPortObjects null if the new type is not allowed.
		CloseDevice();
		Log.v("TAG","ConnectDevice"+strPort);
		// An address like "addr;x;code" connects to "addr" and keeps "code" for the V3 or V4
		// check.
		if(strPort.contains(";"))
		{
			 portCheck = strPort.split(";");
			 strPort = portCheck[0];
			 check = portCheck[portCheck.length-1];
			 
		}
		Log.v("TAG","判断端口状态"+strPort);
		
		switch (DeviceTypeFromName(strPort)) {
		case 0://bluetooth
			// If the configured interface list does not contain the type, no port object is made,
			// OpenPort is skipped and the method returns 0.
			if(mPrintConfigure.GetSupportInterface("bluetooth")){
				mPortObjects = new BluetoothPort();
			}
			break;
		case 1://ethernet
			if(mPrintConfigure.GetSupportInterface("ethernet")){
				mPortObjects = new EthernetPort();
			}
			break;
		case 2://USB
			if(mPrintConfigure.GetSupportInterface("usb")){
				mPortObjects = new USBPort();
			}
			break;
		case 3://serial
			if(mPrintConfigure.GetSupportInterface("serial")){
				mPortObjects = new SerialPort();
			}
			break;
		default:
			mPortObjects = null;
			break;
		}
		
		if(mPortObjects!=null){
			iRet = mPortObjects.OpenPort(strPort);
		}		
		// Only one check runs, in the order v2, v3, v4. v2 runs once per process through the
		// static regoPrinter.verify flag. v3 runs on every connect. v4 is skipped once the flag is
		// set, but this branch never sets the flag itself.
		if (iRet == 1) {
			if (mPrintConfigure.GetSupportCheck("v2")) {
				if (!regoPrinter.verify) {
					if (!GetPrinterV2()) {
						mPortObjects.ClosePort();
						iRet = 0;
					}else{
						regoPrinter.verify = true;
					}
				}
			}else if (mPrintConfigure.GetSupportCheck("v3")) {
				if (!GetPrinterV3(check)) {
					mPortObjects.ClosePort();
					iRet = 0;
				}
			}else if (mPrintConfigure.GetSupportCheck("v4")) {
				if (!regoPrinter.verify) {
					if (!GetPrinterV4(check)) {
						mPortObjects.ClosePort();
						iRet = 0;
					}
				}
				
			}
		}

		return iRet;
	}
	
	/**
	 * 断开连接
	 * @return 关闭是否成功 ; 1 为成功，0 为失败
	 */
	public int CloseDevice(){
		int iRet = 0;
		// Returns 0 when no port is open; the port object is dropped even if ClosePort reports
		// failure.
		if (mPortObjects != null) {
			iRet = mPortObjects.ClosePort();
			mPortObjects = null;
		}
		return iRet;
	}
	
	/**字节数组的发送*/
	public int SendCommand(byte[] data){
		int result = 0;
		if (mPortObjects == null) {
			return result;
		}
		// Only queued. Nothing reaches the printer until setPageEnd or setRotate sends the list.
		mBtCmdList.add(data);
		return result;
	}

	/**
	 * 发送打印命令
	 * @param cmd 打印命令
	 * @param parameter 命令对应的参数
	 * @param str 需要发送的字符串
	 * @param encode 编码格式
	 * @return 1 为发送成功，0为发送失败
	 */
	public int SendCommand(String cmd, Integer[] parameter, String str, String encode){
		int result = 0;
		if (mPortObjects == null) {
			return result;
		}
		byte[] strBuffer1 = null;
		if (cmd != null) {
			// Builds the bytes from the printer's command table. A command unknown for this
			// printer gives null, nothing is queued and the result stays 0.
			strBuffer1 = mPrintTextCmds.GetCommandBuffer(mPrintName, cmd,
					parameter, str, encode);
			if (strBuffer1 != null) {
				mBtCmdList.add(strBuffer1);
				result = 1;
			}
		}else{
			try {
				// With no command name, the text itself is queued in the given encoding.
				strBuffer1 = str.getBytes(encode);
				mBtCmdList.add(strBuffer1);
				result = 1;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 发送打印命令
	 * @param cmd 打印命令
	 * @param parameter 命令对应的参数
	 * @param encode 编码格式
	 * @return 1 为发送成功，0为发送失败
	 */
	public int SendCommand(String cmd, ArrayList<String> parameter, String encode){
		int result = 0;
		if (mPortObjects == null) {
			return result;
		}
		byte[] strBuffer1 = null;
		if (cmd != null) {
			// The parameters go to GetCommandBuffer as strings. A null cmd returns 0 without
			// queuing anything.
			strBuffer1 = mPrintTextCmds.GetCommandBuffer(mPrintName, cmd,
					parameter, encode);
			if (strBuffer1 != null) {
				Log.d("REGOLIB", Utils.byte2String(strBuffer1));
				mBtCmdList.add(strBuffer1);
				result = 1;
			} else if (cmd.equalsIgnoreCase("range_opposite")) {
				Log.d("REGOLIB", "GetCommandBuffer: command NULL");
			}
		}
		return result;
	}
	
	/**
	 * 设置页开始，当打印的内容为字符串时，可以忽略此命令
	 * @param iPrinterYwidth 打印区域的宽度
	 * @param iPrinterXwidth 打印区域的长度
	 * @param iOffsetY 打印区域X轴开始位置
	 * @param iOffsetX 打印区域Y轴开始位置
	 * @return 1为成功，0为失败
	 */
	public int setPageStart(int iPrinterYwidth, int iPrinterXwidth, int iOffsetY, int iOffsetX) {
		if ((iPrinterYwidth == 0) | (iPrinterXwidth == 0)) {
			return 0;
		}
		pageStarted = true;
		byte[] strBuffer1 = null;
		Integer[] paras = new Integer[8];
		// Each value is split into a low and a high byte, e.g. 384 becomes 128 and 1. For
		// non-negative inputs the zero tests give the same result as plain division.
		paras[0] = iOffsetY % 256;
		paras[1] = iOffsetY == 0 ? 0 : (iOffsetY / 256);
		paras[2] = iOffsetX % 256;
		paras[3] = iOffsetX == 0 ? 0 : (iOffsetX / 256);
		paras[4] = iPrinterYwidth % 256;
		paras[5] = iPrinterYwidth / 256;
		paras[6] = iPrinterXwidth % 256;
		paras[7] = iPrinterXwidth / 256;
		// Returns 1 even when the printer has no "labelstartpage" entry and nothing is queued.
		strBuffer1 = mPrintTextCmds.GetCommandBuffer(mPrintName,
				"labelstartpage", paras, null, null);
		if (strBuffer1 != null) {
			mBtCmdList.add(strBuffer1);
		}
		return 1;
	}

	/**
	 * 设置页开始，当打印的内容为字符串时，可以忽略此命令
	 * @param isGraphic 是否为图形
	 * @param iPrinterYwidth 打印区域的宽度(图形打印和指定长度的字符串打印)
	 * @param iPrinterXwidth 打印区域的长度(指定长度的字符串打印)
	 * @return 1为成功
	 */
	public int setPageStart(boolean isGraphic, int iPrinterYwidth, int iPrinterXwidth) {
		m_graPrint = null;
		byte[] strBuffer1 = null;
		if (mBtCmdList == null) {
			mBtCmdList = new ArrayList<byte[]>();
		}
		if (isGraphic) {
			pageStarted = true;
			strBuffer1 = mPrintTextCmds
					.GetCommandBuffer(mPrintName, "labelstartascii", null, null, null);
			if (strBuffer1 != null) {
				mBtCmdList.add(strBuffer1);
			}

			String strVal[];
			// A stretch entry that is not two comma-separated numbers makes parseFloat throw. The
			// parsed values are discarded and a fixed 10.0 scale is passed below.
			if (mPrintConfigure.mStretch != null) {
				strVal = mPrintConfigure.mStretch.split(",");
				// 拉伸配置只做解析，此处使用固定的比例
				Float.parseFloat(strVal[0]);
				Float.parseFloat(strVal[1]);
			}

			m_graPrint = PrintDrawGraphic.GetInterfaceObject(iPrinterYwidth,
					iPrinterXwidth, 10.0f, 10.0f);

		} else {
			pageStarted = true;
			Integer[] paras = null;
			strBuffer1 = mPrintTextCmds.GetCommandBuffer(mPrintName,
					"labelstartpage", paras, null, null);
			if (strBuffer1 != null) {
				mBtCmdList.add(strBuffer1);
			}
		}
		return 1;
	}

	/**
	 * @param isGraphic 是否为图形
	 * @param iPrinterYwidth 打印区域的宽度
	 * @param iPrinterXwidth 打印区域的长度，为0时不设置页
	 * @param iOffsetX 打印区域X轴开始位置
	 * @param iFormFeedPara 页参数
	 * @return 1为成功
	 */
	public int setPageStart(boolean isGraphic, int iPrinterYwidth, int iPrinterXwidth, int iOffsetX, int iFormFeedPara) {
		m_graPrint = null;
		byte[] strBuffer1;
		if (mBtCmdList == null) {
			mBtCmdList = new ArrayList<byte[]>();
		}
		// A length of 0 queues only the text-mode start and clears pageStarted, so setPageEnd will
		// send no closing command.
		if (iPrinterXwidth == 0) {// 虚拟纸
			pageStarted = false;
			strBuffer1 = mPrintTextCmds.GetCommandBuffer(mPrintName,
					"labelstartascii", null, null, null);
			if (strBuffer1 != null) {
				mBtCmdList.add(strBuffer1);
			}
		} else {
			if (isGraphic) { // 图形
				pageStarted = true;
				strBuffer1 = mPrintTextCmds.GetCommandBuffer(mPrintName,
						"labelstartascii", null, null, null);
				if (strBuffer1 != null) {
					mBtCmdList.add(strBuffer1);
				}
				float fStretchX = 1.0f;
				float fStretchY = 1.0f;
				String strVal[];
				// Stretch factors default to 1.0. The config value holds X before Y, e.g. "2,1.5"
				// doubles X and scales Y by 1.5.
				if (mPrintConfigure.mStretch != null) {
					strVal = mPrintConfigure.mStretch.split(",");
					fStretchX = Float.parseFloat(strVal[0]);
					fStretchY = Float.parseFloat(strVal[1]);
				}
				m_graPrint = PrintDrawGraphic.GetInterfaceObject(iPrinterYwidth,
						iPrinterXwidth, fStretchX, fStretchY);
			} else { // 字符串
				pageStarted = true;
				Integer[] paras = null;
				// One named model takes four parameters ordered offset, length, form-feed value,
				// width. All others take width then length.
				if(mPrintName.equalsIgnoreCase("RG-MLP80A")){
					paras = new Integer[4];
					paras[0] = iOffsetX;
					paras[1] = iPrinterXwidth;
					paras[2] = iFormFeedPara;
					paras[3] = iPrinterYwidth;
				}else{
					paras = new Integer[2];
					paras[0] = iPrinterYwidth;
					paras[1] = iPrinterXwidth;
				}
				strBuffer1 = mPrintTextCmds.GetCommandBuffer(mPrintName,
						"labelstartpage", paras, null, null);
				if (strBuffer1 != null) {
					mBtCmdList.add(strBuffer1);
				}
			}
		}
		return 1;
	}

	/**
	 * 页结束，生成图形数据并按传输模式发送命令集合
	 * @param tm 传输模式
	 * @param node 页结束命令的名称
	 * @return 1为成功，0为失败
	 */
	@SuppressWarnings("deprecation")
	public int setPageEnd(preDefiniation.TransferMode tm, String node) {
		// Needs a connected port. Without one, nothing is added or sent and 0 is returned.
		if (mBtCmdList == null || mPortObjects == null || !mPortObjects.IsConnected()) {
			return 0;
		}
		byte[] strBuffer1 = null;
		int printerType = 1;
		if (m_graPrint != null) {
			// The first graphic version found in the configured list wins, in the order v1 to v7
			// then v9. If none matches, type 1 is used.
			if (mPrintConfigure.GetSupportGraphic("v1")) {
				printerType = 1;
			}else if (mPrintConfigure.GetSupportGraphic("v2")) {
				printerType = 2;
			}else if (mPrintConfigure.GetSupportGraphic("v3")) {
				printerType = 3;
			}else if (mPrintConfigure.GetSupportGraphic("v4")) {
				printerType = 4;
			}else if (mPrintConfigure.GetSupportGraphic("v5")) {
				printerType = 5;
			}else if (mPrintConfigure.GetSupportGraphic("v6")) {
				printerType = 6;
			}else if (mPrintConfigure.GetSupportGraphic("v7")) {
				printerType = 7;
			}else if (mPrintConfigure.GetSupportGraphic("v9")) {
				printerType = 9;
			}
			// photo is a one-shot switch: it is cleared after one use, so the next page goes back
			// to the normal buffer unless it is set again.
			if (photo) {
				strBuffer1 = m_graPrint.GetBuffer1(printerType);
				photo = false;
			} else{
				// For type 5, strBuffer1 stays null, so no image bytes are queued here.
				if (printerType == 5) {
					// 类型5的图片数据直接通过端口发送
					m_graPrint.GetBuffer2(printerType, mPortObjects,
							tm.getValue());
				}else{
					strBuffer1 = m_graPrint.GetBuffer(printerType);
				}
			}
			if (strBuffer1 != null) {
				mBtCmdList.add(strBuffer1);
			}
		}

		strBuffer1 = mPrintTextCmds
				.GetCommandBuffer(mPrintName, node, null, null, null);
		// The closing command is looked up by the caller-supplied node name and added only after a
		// started page.
		if (pageStarted && strBuffer1 != null) {
			mBtCmdList.add(strBuffer1);
		}

		// Every transfer mode gets the same list and port; unknown modes fall back to the plain
		// sender.
		switch (tm) {
		case TM_NONE:
			pm = new PageModulesNone(mPortObjects, mBtCmdList);
			break;
		case TM_DT_V1:
			pm = new PageModulesDTV1(mPortObjects, mBtCmdList);
			break;
		case TM_DT_V2:
			pm = new PageModulesDTV2(mPortObjects, mBtCmdList);
			break;
		default:
			pm = new PageModulesNone(mPortObjects, mBtCmdList);
			break;
		}

		// Any non-zero SendPage result is reported as 1.
		int iRet = pm.SendPage(0)==0?0:1;		
		
		return iRet;
	}

	/**
	 * 重新发送上一次页结束时生成的数据
	 */
	public int setPageSend() {
		// Needs an earlier setPageEnd or setRotate, because pm is null until then.
		int iRet = pm.SendPage(0)==0?0:1;
		return iRet;
	}
	
	/**
	 * 校验设备验证数据
	 */
	private boolean GetPrinterV2()
	{
		PrintPort pp = new PrintPort();
		byte[] btVer = pp.GetEncipherCodeV2();
		byte[] btRead = new byte[16];
		byte[] btClear = new byte[256];
		byte[] btVerify = new byte[8];
		byte[] btOut = new byte[8];
		boolean bOK = false;				
		
		try {				
			// Reads up to 256 pending bytes and discards them, so old input is not taken as the
			// reply.
			mPortObjects.ReadFromPort(btClear);
			mPortObjects.WriteToPort(btVer, 0, btVer.length);				
			Log.d("REGOLIB", Utils.byte2HexStr(btVer, btVer.length));				
			Thread.sleep(100);		
			// The reply must be at least 8 bytes. It is deciphered twice, and the first four code
			// bytes must match the output in reverse: m_btCode[0] against btOut[7] down to
			// m_btCode[3] against btOut[4].
			int iRet = mPortObjects.ReadFromPort(btRead, 8);
			if (iRet >= 8) {
				pp.DecipherFromJNI(btRead, btVerify);
				pp.DecipherFromJNI(btVerify, btOut);
				bOK = true;
				for (int i=0; i<4; i++) {
					if (pp.m_btCode[i] != btOut[7-i]) {
						bOK = false;
						break;
					}
				}
			}
		} catch (InterruptedException e) {			
			e.printStackTrace();
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		return bOK;
	}
	
	/**
	 * 校验设备验证数据
	 */
	@SuppressWarnings("unused")
	private boolean GetPrinterV1()
	{
		PrintPort pp = new PrintPort();
		byte[] btVer = pp.GetEncipherCodeV1();
		byte[] btRead = new byte[8];
		byte[] btOut = new byte[8];
		boolean bOK = false;				
		
		try {					
			// Same exchange as GetPrinterV2, but with no flush, a single decipher step and exactly
			// 8 reply bytes required.
			mPortObjects.WriteToPort(btVer, 0, btVer.length);
			Thread.sleep(100);		
			int iRet = mPortObjects.ReadFromPort(btRead, 8);
			if (iRet == 8) {
				pp.DecipherFromJNI(btRead, btOut);
				bOK = true;
				for (int i=0; i<4; i++) {
					if (pp.m_btCode[i] != btOut[7-i]) {
						bOK = false;
						break;
					}
				}
			}
		} catch (InterruptedException e) {			
			e.printStackTrace();
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		return bOK;
	}
	
	/**
	 * 同步查询接收数据
	 * @param recvBuf 接收数据buf
	 * @param timeout 接收数据毫秒（ms）
	 * @return 接收数据长度
	 */
	public int directReceive(byte[] recvBuf, long timeout)
	{
		int iRet = 0;
		if (mPortObjects == null) {
			return iRet;
		}
		int relen = 0;
		byte[] btOne = new byte[recvBuf.length];
		// Makes timeout/10 read attempts, e.g. 1000 ms gives 100. A timeout under 10 makes none
		// and returns 0.
		for (int i = 0; i < timeout / 10; i++) {
			// Asks only for the bytes still missing, so recvBuf is never overfilled. The result is
			// the number of bytes copied, which can be fewer than requested.
			iRet = mPortObjects.ReadFromPort(btOne, recvBuf.length - relen);
			for (int j = 0; j < iRet && relen < recvBuf.length; j++) {
				recvBuf[relen++] = btOne[j];
			}
			if (relen == recvBuf.length) {
				break;
			}
		}
		
		return relen;
	}
	
	/**
	 * 直接发送数据，当前不发送任何数据
	 * @param snedBuf 发送数据buf
	 * @return 始终为0
	 */
	public int directSend(byte[] snedBuf)
	{
		int iRet = 0;
		return iRet;
	}
	
	/**
	 * 查询打印机状态
	 * @param type 查询类型(2、3、4)
	 * @return 查询到的状态值，未查询到时为1
	 */
	public int makeQueryPrinterStatus(int type)
	{
		int iRet = 1;
		if (mPortObjects == null) {
			return iRet;
		}	
		int printerSta = 1;
		byte[] clearRecv = new byte[256];
		// Discards up to 256 pending bytes so that stale data is not parsed as the reply.
		mPortObjects.ReadFromPort(clearRecv);
		
		/**使打印机退出打印模式*/
		byte[] escquery = new byte[]{(byte) 0x1D, (byte) 0x1A, (byte) 0x1B, (byte) 0x1C, (byte) 0x1D, 0x4D, 0x4F, 0x44, 0x45,0x02};
		
		// dataready[9] is left at 0, the Java default for a new array.
		byte[] dataready = new byte[10];
		dataready[0] = 29;
		dataready[1] = 26;
		dataready[2] = 27;
		dataready[3] = 28;
		dataready[4] = 29;
		dataready[5] = 77;
		dataready[6] = 79;
		dataready[7] = 68;
		dataready[8] = 69;
		byte[] dataquery = new byte[]{(byte) 0x1D, (byte) 0x84,0x2};
		/**使打印机进入打印模式*/
		byte[] dataEnable = new byte[]{(byte) 0x1D, (byte) 0x84,0x1};
		byte[] dataComp;
		try {
			mPortObjects.WriteToPort(dataready, 0, dataready.length);
			Thread.sleep(1000);
			// This reply is read into clearRecv and only logged. clearRecv is not read again
			// before each later log.
			mPortObjects.ReadFromPort(clearRecv, 10);
			String test = new String(clearRecv,"gb2312");
			Log.d("read",test+"-----clearRecv1");
			switch (type) {
			case 2:
				/**发送指令*/
				dataquery[2] = 0x02;
				iRet = mPortObjects.WriteToPort(dataquery, 0, dataquery.length);
				Thread.sleep(1000);
				 test = new String(clearRecv,"gb2312");
				Log.d("read",test+"-----clearRecv2");
				if (iRet > 0) {
					dataComp = new byte[7];
					dataComp[0] = 49;
					dataComp[1] = 49;
					dataComp[2] = 54;
					dataComp[3] = 48;
					dataComp[4] = 48;
					dataComp[5] = 48;
					byte dataRecv[] = new byte[dataComp.length+5];
					// Reads up to 12 bytes and matches the pattern against the tail of what
					// arrived, walking backwards. Mismatches are skipped, except at position 5,
					// where the byte minus 48 (ASCII '0') becomes the status, e.g. '3' gives 3. If
					// no mismatch reaches position 5, the result is 0.
					iRet = mPortObjects.ReadFromPort(dataRecv, dataRecv.length);
					if (iRet >= dataComp.length) {
							Log.d("read",iRet+"-----iRet");
							printerSta = 0;
							for (int i=dataComp.length-1; i>=0; i--) {
								iRet--;
								if(dataComp[i]==dataRecv[iRet]){
									continue;
								}
								if(i==5){
									printerSta = dataRecv[iRet]-48;
									break;
								}
							}
					}
				}
				break;
			case 3:
				dataquery[2] = 0x03;
				iRet = mPortObjects.WriteToPort(dataquery, 0, dataquery.length);
				Thread.sleep(1000);
				test = new String(clearRecv,"gb2312");
				Log.d("read",test+"-----clearRecv2");
				if (iRet > 0) {
					dataComp = new byte[2];
					byte dataRecv[] = new byte[dataComp.length];
					iRet = mPortObjects.ReadFromPort(dataRecv, dataRecv.length);
					if (iRet >= dataComp.length) {
						Log.d("read",(dataRecv[0]*256+dataRecv[1]&0xFF)+"-------sedai -----");
						// Big-endian unsigned pair, e.g. bytes 0x01 and 0x2C give 300.
						printerSta = (dataRecv[0]&0xFF)*256+(dataRecv[1]&0xFF);
					}
				}
				break;
			case 4:
				dataquery[2] = 0x04;
				iRet = mPortObjects.WriteToPort(dataquery, 0, dataquery.length);
				Thread.sleep(1000);
				test = new String(clearRecv,"gb2312");
				Log.d("read",test+"-----clearRecv2");
				if (iRet > 0) {
					dataComp = new byte[4];
					byte dataRecv[] = new byte[dataComp.length];
					iRet = mPortObjects.ReadFromPort(dataRecv, dataRecv.length);
					if (iRet >= dataComp.length) {
							// All four bytes zero gives 0. On the first non-zero byte, the four
							// bytes are sent back in a 7-byte command and returned as one
							// big-endian value, e.g. 00 00 01 02 gives 258.
							printerSta = 0;
							for (int i=0; i<dataComp.length; i++) {
								if(dataRecv[i]==dataComp[i]){
									continue;
								}
								byte datadz[] = new byte[7];
								datadz[0] = 29;
								datadz[1] = (byte) 0x84;
								datadz[2] = 0x06;
								datadz[3] = dataRecv[0];
								datadz[4] = dataRecv[1];
								datadz[5] = dataRecv[2];
								datadz[6] = dataRecv[3];
								mPortObjects.WriteToPort(datadz, 0, datadz.length);
								for(int j=0;j<dataRecv.length;j++){
									printerSta += (dataRecv[j]&0xFF)<<8*(dataRecv.length-j-1);
								}
								break;
							}
					}
				}
				break;
			default:
				break;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		finally{
			// Runs on every path after the port check, including after a caught exception.
			mPortObjects.WriteToPort(escquery, 0, escquery.length);
		}
		return printerSta;
	}
	
	/**
	 * 查询打印机状态
	 * @return 打印机状态
	 * 0 正常
	 * 1 未知
	 * 3 脱机
	 */
	public int makeQueryPrinterStatus()
	{
		int iRet = 1;
		if (mPortObjects == null) {
			return iRet;
		}
		
		byte[] clearRecv = new byte[256];
		mPortObjects.ReadFromPort(clearRecv);
		
		// Both the query and its expected reply come from the printer's command table. If either
		// is missing, the result is 1 without any I/O.
		byte[] dataSend = mPrintTextCmds.GetCommandBuffer(mPrintName, "status", null, null, null);
		byte[] dataComp = mPrintTextCmds.GetCommandBuffer(mPrintName, "statusreply", null, null, null);
		
		if (dataSend == null || dataComp == null) {
			return iRet;
		}
		// The buffer is twice the reply length, but only reply-length bytes are requested.
		byte[] dataRecv = new byte[dataComp.length*2];
		iRet = mPortObjects.WriteToPort(dataSend, 0, dataSend.length);
		if (iRet > 0) {
			iRet = mPortObjects.ReadFromPort(dataRecv, dataComp.length);
			if (iRet >= dataComp.length) {				
				iRet = 0;
				Log.d("read", dataRecv[0]+"-----dataRecv[0]");
				// Bytes that match are skipped. A differing byte equal to 0x72 gives 3, and any
				// other difference leaves 0.
				for (int i=0; i<dataComp.length; i++) {
					if(dataComp[i]==dataRecv[i])
						continue;
					if(dataRecv[i]==0x72){
						iRet = 3;
						break;
					}
				}
				
			} else {
				iRet = 1;
			}
		} else {
			iRet = 1;
		}
		return iRet;
	}
	
	/**
	 * 查询状态
	 * @param timeout_t 为true时不重新发送ID指令，只继续等待返回
	 * @param time 等待时间(ms)
	 * @return 2 打印机就绪，1 未连接或超时，0 发送失败
	 */
	public int makeQueryStatus(boolean timeout_t,int time){
		int relen = 0;
		String received = "";
		int id1,id2,id3,id4;
		byte[] dataSend=null;
		byte[] rev = new byte[14];
		byte[] dataRecv = new byte[14];
		int timeout = time;
		if(!timeout_t){
			Random ran = new Random();  
		    Time t = new Time();
		    t.setToNow();
		    // Each id is in 32 to 126. They are stored in the cmdParas field, so a later call with
		    // timeout_t true waits for the same ids.
		    id1 = ran.nextInt(95)+32;
		    id2 = ran.nextInt(95)+32;
		    id3 = ran.nextInt(95)+32;
		    id4 = ran.nextInt(95)+32;
						
			if (mPortObjects == null) {
				return 1;
			}	
				
			cmdParas = new Integer[] { id1,id2,id3,id4};
			
			dataSend = mPrintTextCmds.GetCommandBuffer(mPrintName,
					"id", cmdParas, null, null);
			if(dataSend!=null){
				// If this printer has no "id" command, nothing is written but the method still
				// waits for a reply.
				state = mPortObjects.WriteToPort(dataSend, 0, dataSend.length);
				if (state <= 0) {
					state = 0;
					return 0;
				}
			}
		}
		if (mPortObjects == null || cmdParas == null) {
			return 1;
		}
		// received holds each byte's signed decimal text run together. For ids 65, 66, 67 and 68,
		// the expected text is "5534" followed by "65666768".
		String check = "5534"+cmdParas[0]+cmdParas[1]+cmdParas[2]+cmdParas[3];
			// Makes timeout/500 read attempts, each after a 50 ms sleep, e.g. 5000 gives 10. An
			// interrupted sleep sets state to 4, but the loop goes on, so the method ends with 1
			// or 2.
			for(int i=0;i<timeout/500;i++){
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					state = 4;
				}
				int iRet = mPortObjects.ReadFromPort(rev,rev.length);
					
					if(iRet!=0){
						int j=0;
						for(int count=relen;count<iRet+relen;count++){	
							// Only the first 14 bytes are kept in dataRecv. received keeps growing
							// with every byte read.
							if (count < dataRecv.length) {
								dataRecv[count]=rev[j];
							}
							received+=rev[j];
							j++;
						}
					}
					relen += iRet;
					// The text is searched only after more than 6 bytes have arrived in total.
					if(relen>6){
						if(received.contains(check)){
							state = 2;
							return 2;
						}	
				}
			}
		state = 1;
		return 1;
	}
	/**
	 * 查询状态
	 * @return state状态
	 * 1 未连接或发送失败
	 * 2 打印机就绪
	 * 其余为makeQueryPrinterStatus()的结果
	 */
	public int makeQueryStatus(int id1,int id2,int id3,int id4){
		
		if (mPortObjects == null) {
			return 1;
		}
		// This local array hides the cmdParas field, so calls here do not change the ids that
		// makeQueryStatus(boolean,int) waits for.
		Integer cmdParas[] = {id1,id2,id3,id4};
		byte[] dataSend = mPrintTextCmds.GetCommandBuffer(mPrintName,
				"id", cmdParas, null, null);
		String check = "5534"+cmdParas[0]+cmdParas[1]+cmdParas[2]+cmdParas[3];
		String received = "";
		if(dataSend!=null){
			byte[] dataRecv = new byte[14];
			// Pending input is flushed only when the last query did not end in the ready state.
			if(state!=2){
				mPortObjects.ReadFromPort(dataRecv);
			}
			state = mPortObjects.WriteToPort(dataSend, 0, dataSend.length);
			if (state > 0) {
				// Reads up to 7 bytes, but all 14 entries are joined into received, with unread
				// entries still 0.
				state = mPortObjects.ReadFromPort(dataRecv,7);
				for(int j=0;j<dataRecv.length;j++){
					received+=dataRecv[j];
				}
				Log.d("read", received+"-----"+check);
				if(received.contains(check)){
					state = 2;
				}else{
					// Without the expected echo, the result comes from the status query: 0, 1 or
					// 3.
					state = makeQueryPrinterStatus();
				}
			} else {
				state = 1;
			}
		}else{
			state = 1;
		}
		return state;	
	}
	
	
	/**
	 * 下发数据
	 * @param btBuffer 需要打印的字节数据
	 * @param iStart 开始位置
	 * @param iLen 字节的长度
	 * @return 已下发的数据量
	 * */
	public int DirectData(byte[] btBuffer, int iStart, int iLen) {		
		if (mPortObjects == null) {
			return 0;
		}
		// Writes at once, outside the queued list, and returns the count the port reports.
		return mPortObjects.WriteToPort(btBuffer, iStart, iLen);
	}
	/**
	 * 校验设备验证码
	 */
	private boolean GetPrinterV3(String check) 
	{
		PrintPort pp = new PrintPort();
		
		byte[] btVer = new byte[2];
		btVer[0] = 0x1b;
		btVer[1] = 0x76;
		
		byte[] btRead = new byte[48];	

		byte[] btOut = new byte[9];
		boolean bOK = false;
		// With no check value, or one that ends with the connected address, no exchange is made
		// and the result is false.
		if (check==null||check.endsWith(portCheck[0])) {
			
		}else{
			// 设备未返回完整数据时视为校验通过
			bOK = true;
			byte[] hexCheck = Utils.stringToHex(check);
			
			try {
				mPortObjects.WriteToPort(btVer, 0, btVer.length);				
				Thread.sleep(100);		
				// The nine deciphered bytes are compared with reply bytes 46 down to 38. The first
				// pair is btRead[46] against btOut[8], the last is btRead[38] against btOut[0].
				int iRet = mPortObjects.ReadFromPort(btRead, 48);
				int j=0;
				if (iRet == 48) {	
					bOK = true;
					pp._Decipher1(hexCheck, btOut);
					for(int i=47;i>38;i--){
						j=i-1;
						if(btRead[j] != btOut[i-39]){
							//发送和接收的值不同，校验失败
							bOK = false;
							break;
						}
					}
				}
			} catch (InterruptedException e) {			
				e.printStackTrace();
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}
			
		}
		return bOK;
	}
	private boolean GetPrinterV4(String check) 
	{
		PrintPort pp = new PrintPort();
		
		byte[] btVer = new byte[5];
		btVer[0] = 0x1B;
		btVer[1] = 0x40;
		btVer[2] = 0x1D;
		btVer[3] = (byte) 0x80;
		btVer[4] = 0x01;
		
		byte[] btRead = new byte[17];	
		byte[] btOut = new byte[12];
		boolean bOK = false;
		// A null or empty check value fails at once, before any write.
		if (check==null||check.equals("")) {
			return false;
		}
			byte[] hexCheck = Utils.stringToHex(check);
			
			try {
				mPortObjects.WriteToPort(btVer, 0, btVer.length);				
				Thread.sleep(100);		
				int iRet = mPortObjects.ReadFromPort(btRead, 17);
				// Unlike V3, the reply must be exactly 17 bytes. Its first 12 bytes must equal the
				// deciphered check, otherwise the result is false.
				if (iRet == 17) {	
					bOK = true;
					pp._Decipher1(hexCheck, btOut);
					for(int i=0;i<12;i++){
						if(btRead[i] != btOut[i]){
							bOK = false;
							break;
						}
					}
				}
			} catch (InterruptedException e) {			
				e.printStackTrace();
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		return bOK;
	}

	/**
	 * 添加旋转命令并发送页数据
	 * @param tm 传输模式
	 */
	public int setRotate(preDefiniation.TransferMode tm) {
		// Does the same graphic steps as setPageEnd but closes with the "labelrotate" command.
		// Changes to the image-type choice must be made in both methods.
		if (mBtCmdList == null || mPortObjects == null || !mPortObjects.IsConnected()) {
			return 0;
		}
		byte[] strBuffer1 = null;
		int printerType = 1;
		if (m_graPrint != null) {
			if (mPrintConfigure.GetSupportGraphic("v1")) {
				printerType = 1;
			}else if (mPrintConfigure.GetSupportGraphic("v2")) {
				printerType = 2;
			}else if (mPrintConfigure.GetSupportGraphic("v3")) {
				printerType = 3;
			}else if (mPrintConfigure.GetSupportGraphic("v4")) {
				printerType = 4;
			}else if (mPrintConfigure.GetSupportGraphic("v5")) {
				printerType = 5;
			}else if (mPrintConfigure.GetSupportGraphic("v6")) {
				printerType = 6;
			}else if (mPrintConfigure.GetSupportGraphic("v7")) {
				printerType = 7;
			}else if (mPrintConfigure.GetSupportGraphic("v9")) {
				printerType = 9;
			}
			if (photo) {
				strBuffer1 = m_graPrint.GetBuffer1(printerType);
				photo = false;
			} else{
				if (printerType == 5) {
					// 类型5的图片数据直接通过端口发送
					m_graPrint.GetBuffer2(printerType, mPortObjects,
							tm.getValue());
				}else{
					strBuffer1 = m_graPrint.GetBuffer(printerType);
				}
			}
			if (strBuffer1 != null) {
				mBtCmdList.add(strBuffer1);
			}
		}

		strBuffer1 = mPrintTextCmds
				.GetCommandBuffer(mPrintName, "labelrotate", null, null, null);
		if (pageStarted && strBuffer1 != null) {
			mBtCmdList.add(strBuffer1);
		}

		switch (tm) {
		case TM_NONE:
			pm = new PageModulesNone(mPortObjects, mBtCmdList);
			break;
		case TM_DT_V1:
			pm = new PageModulesDTV1(mPortObjects, mBtCmdList);
			break;
		case TM_DT_V2:
			pm = new PageModulesDTV2(mPortObjects, mBtCmdList);
			break;
		default:
			pm = new PageModulesNone(mPortObjects, mBtCmdList);
			break;
		}

		int iRet = pm.SendPage(0)==0?0:1;		
		
		return iRet;
	}
	
	
	/**
	 * 打印配置属性对象，用于从xml文件中取得配置值
	 */
	private class PrintConfigure{
		/**
		 * 打印区域的宽度
		 */
		public int mPrintWidth;
		/**
		 * 支持的页模式
		 */
		public String mPageMode;
		/**
		 * 支持的出纸方式
		 */
		public String mPaperSource;
		/**
		 * 支持的接口类型
		 */
		public String mInterface;
		/**
		 * 支持的图片打印模式
		 */
		public String mGraphic;	
		
		/**
		 * List of check versions (v2, v3, v4) tested by ConnectDevice after a port opens.
		 */
		public String mCheck;
		/**
		 * 支持图片拉伸的选项，前面是X拉伸，后面是Y拉伸
		 */
		public String mStretch;
		/**
		 * 构造函数：用于初始化变量，从xml文件中取得配置信息
		 */
		public PrintConfigure(){
			XMLParser mXmlParser = new XMLParser();
			mXmlParser.SetParserType(XMLParser.ParserType.PT_CONFIG);
			String strValue = "";
			strValue = mXmlParser.GetXMLText(mPrintName, "pagewidth");
			// A pagewidth value that is missing or not a number makes parseInt throw, so the
			// PrintModules constructor fails.
			mPrintWidth = Integer.parseInt(strValue);
			mPageMode = mXmlParser.GetXMLText(mPrintName, "pagemode");
			mPaperSource = mXmlParser.GetXMLText(mPrintName, "paper");
			mInterface = mXmlParser.GetXMLText(mPrintName, "interface");
			// The key is spelled "praphic" here and must match the XML as written.
			mGraphic = mXmlParser.GetXMLText(mPrintName, "praphic");
			mCheck = mXmlParser.GetXMLText(mPrintName, "check");
			mStretch = mXmlParser.GetXMLText(mPrintName, "stretch");
		}
		/**
		 * 判断打印机是否支持打印命令的工作模式
		 * @param strVal 判断的字符串，由xml里pagemode标签来定义
		 * @return true 为支持，false为不支持
		 */
		public boolean GetSupportPageMode(String strVal){
			boolean bRet = false;
			// Plain substring test, so "v1" also matches inside a list holding "v12".
			if (mPageMode.contains(strVal)) {
				bRet = true;
			}
			return bRet;
		}
		/**
		 * 判断打印机是否支持的出纸模式
		 * @param strVal 判断的字符串，由xml里paper标签定义
		 * @return true 为支持，false为不支持
		 */
		public boolean GetSupportPaperSource(String strVal){
			boolean bRet = false;
			if (mPaperSource.contains(strVal)) {
				bRet = true;
			}
			return bRet;
		}
		/**
		 * 判断设备接口是否支持
		 * @param strVal 判断的字符串，由xml里interface标签定义
		 * @return true 为支持，false为不支持
		 */
		public boolean GetSupportInterface(String strVal){
			boolean bRet = false;
			if (mInterface.contains(strVal)) {
				bRet = true;
			}
			return bRet;
		}
		/**
		 * 判断图片打印模式是否支持
		 * @param strVal 判断的字符串，由xml里praphic标签定义
		 * @return true 为支持，false为不支持
		 */
		public boolean GetSupportGraphic(String strVal){
			boolean bRet = false;
			if (mGraphic.contains(strVal)) {
				bRet = true;
			}
			return bRet;
		}
		public boolean GetSupportCheck(String strVal){
			boolean bRet = false;
			// Same substring test. A config value of "v3,v4" makes both GetSupportCheck("v3") and
			// GetSupportCheck("v4") true, and ConnectDevice then runs only v3.
			if (mCheck.contains(strVal)) {
				bRet = true;
			}
			return bRet;
		}
	}
}
