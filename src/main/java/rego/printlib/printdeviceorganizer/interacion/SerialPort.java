/*
 * Opens a serial device through the native open from the serialportprinter library; the returned
 * FileDescriptor backs both inherited streams. The device string has the form
 * "path:baud[:qx[:flow]]". When qx is 1, the default, and the file is not readable and writable,
 * chmod is run through su before opening. Writes require mPortOpened. ClosePort calls the native
 * close.
 */
package rego.printlib.printdeviceorganizer.interacion;

import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import rego.printlib.printutil.LogOutFile;

/**
 * 串口操作类，包括打开和关闭
 * 
 */
public class SerialPort extends PortObjects {

    static {
        System.loadLibrary("serialportprinter");
    }

    private static native FileDescriptor open(String path, int baudrate,
                                              int flags, int flow);

    private static native void close();

    private static String shellQuote(String s) {
        // Wraps the text in single quotes and rewrites each embedded quote as '\'' so the shell
        // sees one literal word; a'b becomes 'a'\''b'.
        return "'" + s.replace("'", "'\\''") + "'";
    }

    /**
     * 打开口
     *
     * @param strDevName
     *            口的名称
     * @return 口打开结果
     */
    public int OpenPort(String strDevName) {
        File Device;
        int qx = 1;
        int flow = 0;
        mPortOpened = false;
        // For "/dev/ttyS1:9600" the device is /dev/ttyS1, baud 9600, qx 1 and flow 0.
        String[] strList = strDevName.split(":");

        if (null == strList) {
            Log.v("TAG", "字符串有问题，拆分出来的字符串是：" + strList[0] + "我是冒号" + strList[1] + "我是冒号" + strList[2]);
            return 0;
        }
        Device = new File(strList[0]);

        // A missing baud part throws ArrayIndexOutOfBoundsException and a non-numeric one throws
        // NumberFormatException; both reach the caller.
        int baudrate = Integer.parseInt(strList[1].trim());

        if (strList.length >= 3) {
            qx = Integer.parseInt(strList[2].trim());
        }

        if (strList.length == 4) {
            // flow is read only when there are exactly four parts; with five parts it stays 0.
            flow = Integer.parseInt(strList[3].trim());
        }

        // Any qx other than 1 skips the permission step and opens the device directly.
        if (qx == 1) {
            if (!Device.canRead() || !Device.canWrite()) {
                try {
                    Process su = Runtime.getRuntime().exec("/system/bin/su");
                    String cmd = "chmod 777 " + shellQuote(Device.getAbsolutePath()) + "\n"
                            + "exit\n";
                    // Sends chmod and exit to su's standard input and waits for it to finish. A
                    // nonzero exit or a file still lacking access throws SecurityException, and
                    // the catch rethrows a new one, so OpenPort throws instead of returning 0.
                    su.getOutputStream().write(cmd.getBytes());
                    if ((su.waitFor() != 0) || !Device.canRead()
                            || !Device.canWrite()) {
                        LogOutFile.d("open",
                                "open-------' su '-------SecurityException\r\n");
                        throw new SecurityException();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogOutFile.d("open",
                            "open-------' su '-------SecurityException\r\n");
                    throw new SecurityException();
                }
            }
        }

        FileDescriptor mFd = open(Device.getAbsolutePath(), baudrate, 0, flow);
        // A null descriptor returns 0 and leaves the port closed.
        if (mFd == null) {
            LogOutFile.d("open", "open-------' " + strDevName + " '-------fail\r\n");
            Log.v("TAG", "open失败");
            return 0; // 口打开失败....
        }

        // Both streams wrap the same descriptor.
        mInputStream = new FileInputStream(mFd);
        mOutputStream = new FileOutputStream(mFd);
        mPortOpened = true;
        LogOutFile.d("open", "open-------' " + strDevName + " '-------ok\r\n");
        Log.v("TAG", "返回值正确");
        return 1;
    }

    /**
     * 关闭口
     *
     * @return 关闭结果
     */
    public int ClosePort() {
        // Always returns 1; the streams are not closed here.
        close();
        mPortOpened = false;
        LogOutFile.d("close", "close-------'  '-------ok\r\n\r\n");
        return 1;
    }

    /**
     * 向口写数据
     *
     * @param btBuffer
     *            打印机数据
     * @param statrt
     *            开始位置
     * @param length
     *            数据大小
     * @return 写的结果
     */
    public int WriteToPort(byte[] btBuffer, int statrt, int length) {
        if (mPortOpened) {
            try {
                mOutputStream.write(btBuffer, statrt, length);
                LogOutFile.d("write", "length------' " + length + " '-------ok\r\n");

                return length; // 写成功...
            } catch (IOException e) {
                LogOutFile.d("write", "exception-------' " + e.getMessage() + " '-------fail\r\n");

                e.printStackTrace();
            }
        }
        return 0; // 写失败...
    }

    /**
     * 向口读数据
     *
     * @param btRead
     *            读取的的数据
     * @param length
     *            获取数据大小
     * @return 读取结果 堵塞模式
     */
    public int ReadFromPort(byte[] btRead, int length) {

        int timeout = 0;
        int maxTimeout = 50;

        int iRTot = 0;
        int iROne = 0;
        try {
            while (true) {
                // Polls every 100 ms. The idle counter is never reset, so the 50 idle rounds,
                // about 5 s, are counted across the whole call.
                if ((mInputStream.available() == 0)
                        && (timeout < maxTimeout)) {
                    timeout++;
                    Thread.sleep(100);
                    continue;
                }

                if (timeout >= maxTimeout) {
                    return 0;
                }

                // Reads continue until exactly length bytes have arrived; with length 8, reads of
                // 5 and 3 return 8. A timeout returns 0 even if some bytes were already read.
                iROne = mInputStream.read(btRead, iRTot, length - iRTot);
                iRTot = iRTot + iROne;
                if (iRTot == length) {
                    LogOutFile.d("read", "read-------' " + iRTot + " '-------ok\r\n");
                    return iRTot;
                }
            }
        } catch (IOException e) {

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return 0;

    }

    /**
     * 向口读数据
     *
     * @param btRead
     *            读取的的数据
     * @return 读取结果 非堵塞模式
     */
    public int ReadFromPort(byte[] btRead) {
        int available = 0;
        int iROne = 0;

        if (available == 0) {
            return 0;
        }

        try {
            iROne = this.mInputStream.read(btRead, 0, btRead.length);
        } catch (IOException e) {
        }
        LogOutFile.d("read", "read-------' " + iROne + " '-------ok\r\n");
        return iROne;

    }

    /**
     * 获取配对列表
     *
     * @return 配对列表
     */
    public ArrayList<String> GetBoundDevice() {
        return null;
    }

    /**
     * 检查连接状态
     *
     * @return 打印机连接的状态
     */
    public boolean IsConnected() {
        return mPortOpened;
    }

}
