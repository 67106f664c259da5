/*
 * Drives a USB printer through Android's host API. OpenPort gets the UsbManager and picks the
 * first attached device that PrintDeviceLists.getValidUSB accepts. If permission is already held,
 * it opens the device, claims an interface and records its IN and OUT endpoints. WriteToPort and
 * ReadFromPort then move bytes through the shared mConnection and those endpoints, so they need a
 * successful OpenPort first; ClosePort releases every interface. registerUsbReceiver opens the
 * connection when a permission-grant broadcast arrives, and checkSysConfig edits a system
 * permissions XML file so that it declares the USB host feature.
 */
package rego.printlib.printdeviceorganizer.interacion;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;

import rego.printlib.printdeviceorganizer.command.PrintModuleAdapter;

@SuppressLint("NewApi")
public class USBPort extends PortObjects {
	
	private final String HEADHELD_CORE="handheld_core_hardware.xml";
	private final String TABLET_CORE="tablet_core_hardware.xml";
	private final String USB_FEATURE_HOST="<feature name=\"android.hardware.usb.host\"/>";
	private String mRootPath=null;
	private boolean mChangeFile=false;
	private static boolean flag=false;
	private static boolean FLAG=false;
	private UsbDeviceConnection mConnection;
	
	private PendingIntent mPermissionIntent;
	public static final String ACTION_DEVICE_PERMISSION ="com.linc.USB_PERSISSION";
	private static final int CONNECT_USB_DEVICE = 0x10; 
	/**
	 * Returns 1 when the feature line was written into a permissions file, 0 when it was already
	 * declared, and 2 when no file was both readable and writable or the read or write failed.
	 * mChangeFile is never reset, so once a write has happened, later calls also return 1.
	 */
	public int checkSysConfig(){
		mRootPath=Environment.getRootDirectory()+"/etc/permissions";
		int iRet=0;		
		
		if(this.checkPrimaryUSBStatus()){
			if(true==mChangeFile){
				//To make USB available 
				iRet=1;
			}else{iRet=0;}
			
		}else{
			//USB host feature could not be checked or added
			iRet=2;
		}
		return iRet;
		
	}
	private boolean checkPrimaryUSBStatus()
	{   File fileDir =null;
	    File headDir=new File(mRootPath,HEADHELD_CORE);
		File tabletDir=new File(mRootPath,TABLET_CORE);
		boolean bExisted=false;boolean bAppend=false;
		if(headDir.canRead()&&headDir.canWrite()){
			fileDir=headDir;bExisted=true;
		}
		// When both files are readable and writable, the tablet file wins because it is checked
		// second.
		if(tabletDir.canRead()&&tabletDir.canWrite()){
			fileDir=tabletDir;bExisted=true;
		}
		if(bExisted){
			 try {
		        	
				 	FileInputStream fileIS=new FileInputStream(fileDir);
		        	// The buffer is sized from available() and filled by a single read call, and
		        	// the characters are then searched as one string.
		        	char[] fileBuff=new char[fileIS.available()];
		        	BufferedReader br = new BufferedReader(new InputStreamReader(fileIS));        				
					br.read(fileBuff,0,fileIS.available()); 
					br.close();
				
		        	String rawStr=new String(fileBuff);
					
					int iRet=rawStr.indexOf(USB_FEATURE_HOST);
					if(iRet==-1){
						//feature not declared yet: append it after the last tag
						int iPos=rawStr.lastIndexOf("/>");
						StringBuffer strBuf=new StringBuffer(rawStr);
						// The feature line goes in two characters past the index of the last "/>",
						// right after that tag. The whole file is then rewritten from the start,
						// since append is false.
						strBuf.insert(iPos+2,"\n"+
									"    "+USB_FEATURE_HOST+"\n");					
						FileOutputStream fileOS=new FileOutputStream(fileDir,false);
						fileOS.write(strBuf.toString().getBytes());
						fileOS.flush();
						fileOS.close();
						mChangeFile=true;
						bAppend=true;
					}else{
						bAppend=true;
					}
		            
				} catch (FileNotFoundException e) {
					Log.d("USBPRINT","FileNotFoundException Error message: "+e.getMessage());
				} catch(IOException ae){
					Log.d("USBPRINT","IOException Error message: "+ae.getMessage());
				} catch(NullPointerException ne){
					Log.d("USBPRINT","NullPointerException Error message: "+ne.getMessage());
				}
		}
		
		// bAppend is set in both branches, so this is true whenever the file was read, whether or
		// not it was changed.
		return bAppend;
	}
	
	
	private UsbEndpoint end_in, end_out;
	private UsbManager mManager=null;
	private UsbDevice mDevice =null;
	private boolean mforceClaim=true;
	/**
	 * Set by the permission receiver: 3 from construction until a broadcast arrives, 1 when the
	 * granted device opened, and 0 when it did not.
	 */
	private int Bint=3;
	
	/**
	 * Local method
	 * Get valid printer device and set global variable
	 * @return
	 */
	private boolean checkValidPrinterDevice()
	{
		boolean bRet=false;
		// Takes the first device, in HashMap iteration order, whose vendor and product ids are
		// accepted. When none matches, mDevice keeps whatever value it already had.
		HashMap<String, UsbDevice> deviceList = mManager.getDeviceList();
		
		if(!deviceList .isEmpty()){
			Iterator<UsbDevice> iterator = deviceList.values().iterator();
			UsbDevice device=null;
			while (iterator.hasNext()) {
				
			device = iterator.next();
			if(PrintDeviceLists.getValidUSB(device.getVendorId(), device.getProductId())){
					this.mDevice =device;
					bRet=true;break;
			
			}
			}
		}
		return bRet;
	}
	
	/**
	 * Call this method before work  
	 */
	public void registerUsbReceiver(){
		
		// Handles only ACTION_DEVICE_PERMISSION. A grant that carries a device opens the
		// connection and sets Bint and mPortOpened, and a denial clears the static flag.
		BroadcastReceiver  mUsbReceiver = new BroadcastReceiver () {
			
			public void onReceive(Context context, Intent intent) {

				String action = intent.getAction();
				if (ACTION_DEVICE_PERMISSION.equals(action)) {
					synchronized (this) {
						UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

						if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
							if (device != null) {
								boolean bRet=openConnection();
								if(bRet){Bint=1;}else{Bint=0;}
								mPortOpened=bRet;
							}
						}
						else {
							flag=false;
						}
					}
				}
			}
		};
		
		IntentFilter permissionFilter = new IntentFilter(ACTION_DEVICE_PERMISSION);	
		PrintModuleAdapter.mContext.registerReceiver(mUsbReceiver, permissionFilter);
		
	}
	/**
	 * Check whether print permission has been granted for the device
	 */
	private boolean emitPrintPremission()
	{
		boolean bRet=false;
		if (!mManager.hasPermission(mDevice)){
			return bRet;
		}else{
			bRet=true;
		}
		return bRet;
	}
	
	/**
	 * Find the in/out endpoints and claim the first interface that can be opened
	 * @return
	 */
	private boolean openConnection()
	{
		if (mDevice == null ) return false;
		int count =mDevice.getInterfaceCount();
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				UsbInterface intf =mDevice.getInterface(i);
				int k = intf.getEndpointCount();
				for (int m = 0; m < k; m++) {
					UsbEndpoint localUsbEndpoint = intf.getEndpoint(m);
					// Direction 128 is USB_DIR_IN (0x80) and 0 is USB_DIR_OUT. If an interface has
					// several endpoints in one direction, the last one seen is kept.
					if (localUsbEndpoint.getDirection() == 128)
						end_in = localUsbEndpoint;
					else if (localUsbEndpoint.getDirection() == 0)
						end_out = localUsbEndpoint;
				}		
				
				// The device is opened right after each interface's endpoints are scanned. The
				// first interface for which openDevice succeeds is claimed and ends the method, so
				// later interfaces are never examined.
				mConnection =mManager.openDevice(mDevice);
				if (mConnection != null){
				 mConnection.claimInterface(intf, mforceClaim);
				 mPortOpened=true;
				 return true;
				}
			}
		}
		return false;
	}
	
	private boolean closeConnection()
	{
		// Returns true on every path. Interfaces are released and the connection is closed only
		// when a connection exists and mPortOpened is set.
		if(mConnection!=null){
			if(mPortOpened){
			int count = mDevice.getInterfaceCount();
			for (int i = 0; i < count; i++) {
				UsbInterface intf = mDevice.getInterface(i);
				mConnection.releaseInterface(intf);
			}
			mConnection.close();
			mPortOpened=false;
			return true;
			}else{return true; }
		}else{return true;}
	}
	
	/**
	 * Copies src[begin .. begin+count-1] into a new array. A range that runs past the end of src
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public byte[] subBytes(byte[] src, int begin, int count) {
	    byte[] bs = new byte[count];
	    for (int i=begin; i<begin+count; i++) bs[i-begin] = src[i];
	    return bs;
	}
	public USBPort(){
		Bint=3;
	}
	
	public boolean IsConnected(){
		return mPortOpened;
	}
	
	public int OpenPort(String strCmd){
		
		// strCmd is not used. The port opens only if a listed device is attached, permission is
		// already held and an interface is claimed; this method never requests permission itself.
		mManager= (UsbManager) PrintModuleAdapter.mContext.getSystemService( Context.USB_SERVICE);	
		if(mManager == null)
			return 0;
	
		if(checkValidPrinterDevice ()&&emitPrintPremission()){
			boolean bRet=openConnection();	
			// IsConnected reports true after this call only when openConnection opened the device.
			mPortOpened=bRet;
			if(bRet){return 1;}else{return 0;}
			
		}else{
			return 0;
		}
		
	}

	public int ClosePort(){
		// closeConnection always returns true, so this always returns 1.
		if (closeConnection()){
			mPortOpened=false;
			return 1;
		}else{
			return 0;
		}
		
	}
	
	public int WriteToPort(byte[] btBuffer, int statrt, int length){
		int sedNum=0;int iLength=length;
		int sendTotNum=statrt;
		// Sends bulk chunks of at most 50 bytes, each with a 1000 ms timeout. The result is the
		// offset reached, not the count sent: start 10 with length 120 goes out as 50, 50 and 20
		// and returns 130. A chunk that sends nothing stops the loop and returns the offset
		// reached so far.
		int packet=50;
		byte[] btSubs=null;
		
		while(true){
		if(iLength>packet){sedNum=packet;}
		else{sedNum=iLength;}
		btSubs=subBytes(btBuffer, sendTotNum, sedNum);
		int writeNum=mConnection.bulkTransfer(end_out, btSubs, sedNum, 1000);
		if(writeNum>0){
		sendTotNum+=writeNum;
		iLength-=writeNum;	
		}else{return sendTotNum;} 
		if(iLength==0){return sendTotNum;}
		}

	}
	
	public int ReadFromPort(byte[] btRead, int length){
		byte[] retOne=new byte[length];
		int iTot=0;
		
		// 0xC0 is a device-to-host vendor request sent to the device, with request 3 and the
		// length as its value. Any data it returns lands in btRead until the bulk reads overwrite
		// it, and its result is replaced by the first bulk read's count.
		int iRet=mConnection.controlTransfer(0xC0,3, length, 0, btRead, length, 1000);
		try {
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		// Each read asks for what is still missing. The loop ends when a read returns 0 or -1 or
		// the total reaches length.
		while(true){
			iRet=mConnection.bulkTransfer(end_in,  retOne, length-iTot, 1000);
			if(iRet<=0){return iTot;}
			int j=0;
			// retOne is filled from index 0 on every read, so it is copied into btRead at offset
			// iTot. With length 10, a read of 4 fills btRead[0..3]; the next read asks for 6,
			// fills btRead[4..9], and the method returns 10.
			for(int i=iTot;i<iTot+iRet;i++){					
				btRead[i]=retOne[j];
				j++;
			}
			iTot+=iRet;
			
			if(iTot==length){return iTot;}
		}
	}
	
	public int ReadFromPort(byte[] btRead){
		byte[] retOne=new byte[btRead.length];
		
		int iLen=btRead.length;
		int iRet=mConnection.controlTransfer(192,3, iLen, 0, btRead, iLen, 1000);
		try {
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}		
		// Makes a single bulk read after the same control request and 100 ms pause. A negative
		// result skips the copy and is returned unchanged.
		iRet=mConnection.bulkTransfer(end_in,  retOne, retOne.length, 1000);	
			for(int i=0;i<iRet;i++){					
				btRead[i]=retOne[i];
			}
		return iRet;		
	}
}
