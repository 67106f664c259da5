/*
 * Holds process-wide static state: the login user and credentials, server and page addresses,
 * version info, picture settings and the printer connection, along with the helpers that act on
 * it. init fills in file paths and addresses from the server_address resource, but only where they
 * are still empty, so values set earlier win. UnitPost builds every unit-interface request from
 * the stored user name and password. HttpPost sends such a request without waiting, while
 * DisposeFunctionCSZ blocks until the reply arrives. Printing needs m_lyPrintContext set and a
 * connection made by ConnectPrint, often after GetPrintPort_First picks a paired device, before
 * PrintGzd lays out and sends a page. Failures report their reason in m_sMessage or m_sPrinState
 * rather than throwing.
 */
package com.android.sds.txz;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.util.Base64;
import android.widget.Toast;

import com.android.sds.txz.activity.MainActivity;
import com.android.sds.txz.pojo.HttpResult;
import com.android.sds.txz.pojo.User;
import com.google.gson.Gson;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;
import com.lzy.okhttputils.request.PostRequest;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;

import rego.printlib.export.regoPrinter;
import rego.printlib.printcontentorganizer.graphic.PrintDrawGraphic;
import rego.printlib.printdeviceorganizer.interacion.BluetoothPort;
import utils.ApplicationContext;
import utils.Print;
import utils.PrintSub;

/**
 * 全局数据：登录用户、系统地址、版本、拍照与打印参数
 */
public class GlobalApp {
    /**
     * Last raw reply or failure reason left by the network helpers; callers read it after a call
     * returns.
     */
    public static String m_sMessage = "";
    /* 版本 */
    public static String m_Ver = "", m_VerServer = "", m_VerSite = "";
    public static String m_sApkUrl = "", m_sVerApk_Name = "", FLIE_Name = "";
    public static boolean m_bAppVerCheck = false, m_bAutoUpdateVer = true;
    /* 位置 */
    public static String m_sLoginSite = "", m_sGpsSite = "";
    public static double m_dJD = 0, m_dWD = 0;
    /* 用户 */
    public static User m_User = null;
    /**
     * UnitPost sends sPassWord_MW, not sPassWord, as the request password.
     */
    public static String sUserName = "", sPassWord = "", sPassWord_MW = "", sUnitCode = "", sUnitName = "";
    /* 系统 */
    public static String m_sSystemName = "", m_sAppName = "", m_sXTLX = "", m_sDeviceId = "", m_sWeather = "";
    public static String m_sSubjectClick = "", sURL_FormCloseJump = "", System_Menu = "";
    public static boolean m_bDetectFileUriExposure = false;
    /* 地址：登录与版本接口、单位接口、安装包文件、页面 */
    public static String sds_USER_URL = "", USER_URL = "", FLIE_URL = "", System_URL = "", sWeb_URL = "";
    public static String WFCX_web = "", WFLR_web = "", TJ_GZL_web = "", XGMM_web = "", ZC_web = "";
    /* 单位公章、支付二维码文件 */
    public static String m_sGzFile = "", m_sEWM_File_JH = "";
    /* 图片压缩：固定压缩率小于0时按图片大小计算 */
    public static Bitmap.CompressFormat m_CompressFormat = Bitmap.CompressFormat.JPEG;
    public static int m_CompressQuality = 0, m_CompressQuality_ratio = 1, m_FixCompressQuality = -1;
    /* 打印 */
    public static Print m_Print = new Print();
    /**
     * Stays null until it is assigned outside these helpers; every printer method checks it and
     * its printer object before use.
     */
    public static ApplicationContext m_lyPrintContext = null;
    /**
     * m_sPrinstNameSupport is a name prefix filter; while it is empty, startsWith matches every
     * paired device.
     */
    public static String m_sPrintPort = "", m_sPrinstName = "", m_sPrinstNameSupport = "", m_sPrinState = "";
    public static String m_sTestPrint_Txt = "";
    /**
     * Handle returned by CON_ConnectDevices; a positive value means connected, and it is reset to
     * 0 on close or failure.
     */
    public static int m_iPrintState = 0;
    public static boolean m_bConnect = false, m_bPrint_ShortConnect = false;
    /**
     * m_bTestPrint_Gz lets the seal print even when no number is given.
     */
    public static boolean m_bPrint_ConnectFalse_ListSet = true, m_bTestPrint_Gz = true;

    /**
     * 设置单位公章、支付二维码文件和未设置的地址；进程内已登录时返回进入主界面的Intent，否则为null
     */
    public static Intent init(Activity activity) {
        // Both files live in the app's private files directory, e.g. filesDir/gz.png.
        File dir = activity.getFilesDir();
        if (m_sGzFile.isEmpty()) {
            m_sGzFile = new File(dir, "gz.png").getPath();
        }
        if (m_sEWM_File_JH.isEmpty()) {
            m_sEWM_File_JH = new File(dir, "ewm_jh.png").getPath();
        }
        // With server address S this yields API S/api, file base S, page base S/web (through
        // SetURL), and USER_URL falling back to the API address.
        String sServer = activity.getString(R.string.server_address);
        if (sds_USER_URL.isEmpty()) {
            sds_USER_URL = sServer + "/api";
        }
        if (FLIE_URL.isEmpty()) {
            FLIE_URL = sServer;
        }
        if (System_URL.isEmpty()) {
            SetURL(sServer + "/web", "");
        }
        // Placed after sds_USER_URL is filled in, so the fallback copies the completed value.
        if (USER_URL.isEmpty()) {
            USER_URL = sds_USER_URL;
        }
        // Only checks for a user already held in memory; nothing is verified with the server here.
        return m_User != null ? new Intent(activity, MainActivity.class) : null;
    }

    /* 页面地址和单位接口地址，空值不改变 */
    public static void SetURL(String _sWeb, String _sApi) {
        // Empty arguments leave the matching addresses untouched, so SetURL(web, "") changes only
        // the page addresses.
        if (!_sWeb.isEmpty()) {
            System_URL = _sWeb;
            WFCX_web = _sWeb + "/wfcx.html";
            WFLR_web = _sWeb + "/wflr.html";
            TJ_GZL_web = _sWeb + "/tjgzl.html";
            XGMM_web = _sWeb + "/xgmm.html";
            ZC_web = _sWeb + "/zc.html";
        }
        if (!_sApi.isEmpty()) {
            USER_URL = _sApi;
        }
    }

    public static void HttpPost(int _iCode) {
        // Sends the code with no extra parameters and no toast.
        HttpPost(_iCode, false, "");
    }

    /* 单位接口的请求：操作代码，登录用户名和密码，再加附加参数（",'名':值"） */
    private static PostRequest UnitPost(String _sCode, String _sAddParam) {
        // User name and password pass through JSONObject.quote, which double-quotes and escapes
        // them, but _sCode and _sAddParam are inserted verbatim. _sAddParam must therefore start
        // with a comma, e.g. code 14 with ,'aqm':"x" gives
        // {'code':'14','msg':{'yhm':"u",'password':"p",'aqm':"x"}}.
        String sCS = "{'code':'" + _sCode + "','msg':{'yhm':" + JSONObject.quote(sUserName) + ",'password':" + JSONObject.quote(sPassWord_MW) + _sAddParam + "}}";
        return OkHttpUtils.post(USER_URL)
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .postJson(sCS);
    }

    /* 向单位接口发送请求；16-下载单位公章 */
    public static void HttpPost(final int _iCode, final boolean _bListMsg, String _sAddParam) {
        // Returns at once; the reply is handled later in the callback below.
        UnitPost(String.valueOf(_iCode), _sAddParam)
                .execute(new StringCallback() {
                    @Override
                    public void onResponse(boolean isFromCache, String s, Request request, Response response) {
                        m_sMessage = s;
                        HttpResult htResult = new Gson().fromJson(s, HttpResult.class);
                        // For code 16 a returncode of "1" means msg holds the base64 seal image,
                        // which overwrites m_sGzFile.
                        if (htResult.getreturncode().equals("1") && _iCode == 16) {
                            SaveImage(htResult.getmsg(), m_sGzFile);
                        }
                        if (_bListMsg) {
                            // The callback has no activity, so the toast uses the library's
                            // context.
                            Toast.makeText(OkHttpUtils.getContext(), htResult.getmsg(), Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /* 向单位接口取参数值（14-票据参数，13-测试打印内容）：请求在另一线程发送，等待其回复；失败时返回""，m_sMessage为原因 */
    public static String DisposeFunctionCSZ(String _sAQM, String _sCode) {
        final PostRequest request = UnitPost(_sCode, ",'aqm':" + JSONObject.quote(_sAQM));
        FutureTask<String> task = new FutureTask<String>(new Callable<String>() {
            @Override
            public String call() throws Exception {
                // execute runs synchronously on the worker thread; a returncode other than "1"
                // becomes an IOException carrying msg as its message.
                Response response = request.execute();
                HttpResult htResult = new Gson().fromJson(response.body().string(), HttpResult.class);
                if (!htResult.getreturncode().equals("1")) {
                    throw new IOException(htResult.getmsg());
                }
                return htResult.getmsg();
            }
        });
        // task.get blocks the calling thread, with no timeout, until the worker returns or throws.
        new Thread(task).start();
        try {
            return task.get();
        } catch (Exception e) {
            // Worker exceptions arrive wrapped in ExecutionException, so the cause's message is
            // shown, e.g. the server's msg text after the fixed prefix.
            m_sMessage = "获取参数失败：" + (e instanceof ExecutionException ? e.getCause() : e).getMessage();
            return "";
        }
    }

    /* 保存base64图片 */
    public static boolean SaveImage(String _sImgStr, String _sImgFilePath) {
        // A null string or invalid base64 (decode throws IllegalArgumentException) returns false
        // without touching the file.
        if (_sImgStr == null) {
            return false;
        }
        try {
            return SaveImage(Base64.decode(_sImgStr, Base64.DEFAULT), _sImgFilePath);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Replaces any existing file; any write error returns false.
     */
    public static boolean SaveImage(byte[] _btImg, String _sImgFilePath) {
        try {
            OutputStream out = new FileOutputStream(_sImgFilePath);
            out.write(_btImg);
            out.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean DeleteFile(String _sFilePath) {
        File file = new File(_sFilePath);
        // Returns false both when the file is missing and when deletion fails.
        return file.exists() && file.delete();
    }

    public static boolean FileIsExists(String _sFilePath) {
        return new File(_sFilePath).exists();
    }

    /* 连接打印机的最长等待毫秒数 */
    private static final int PRINT_CONNECT_TIMEOUT = 10000;

    /* 连接打印机m_sPrinstName（port为蓝牙地址或名称），先断开已有的连接；失败时m_sPrinState为原因 */
    public static boolean ConnectPrint(String port) {
        if (m_lyPrintContext == null || m_lyPrintContext.getObject() == null) {
            m_sPrinState = "打印对象未创建";
            return false;
        }
        if (port == null || port.isEmpty()) {
            m_sPrinState = "没有选择打印机";
            return false;
        }
        // Closing first resets the stored handle, so a reconnect does not leave the previous port
        // open.
        CloseConnectPrint(port);
        // m_sPrinstName must already hold the device name, e.g. set by GetPrintPort_First. The
        // returned handle is stored in the context state and passed to every later print call.
        m_iPrintState = m_lyPrintContext.getObject().CON_ConnectDevices(m_sPrinstName, port, PRINT_CONNECT_TIMEOUT);
        if (m_iPrintState > 0) {
            m_bConnect = true;
            m_lyPrintContext.setState(m_iPrintState);
            m_lyPrintContext.setName(m_sPrinstName);
            // The stored print way is what PrintGzd later passes to CON_PageEnd.
            m_lyPrintContext.setPrintway(0);
            m_sPrinState = "";
            return true;
        }
        m_bConnect = false;
        m_lyPrintContext.setState(0);
        m_sPrinState = "连接打印机失败：" + m_sPrinstName + "，地址：" + port + "，请打开手机蓝牙和打印机";
        return false;
    }

    /* 断开已连接的打印机；没有连接时也返回true */
    public static boolean CloseConnectPrint(String port) {
        boolean bRet = true;
        // Only acts when there is a positive handle to close.
        if (m_lyPrintContext != null && m_lyPrintContext.getObject() != null && m_lyPrintContext.getState() > 0) {
            regoPrinter printer = m_lyPrintContext.getObject();
            int iState = m_lyPrintContext.getState();
            // Status is read before closing, so a close result other than 1 counts as a failure
            // only if the port was open; an already dropped link still returns true.
            boolean bOpened = printer.CON_IsConnected(iState);
            if (printer.CON_CloseDevices(iState) != 1 && bOpened) {
                bRet = false;
                m_sPrinState = "断开打印机失败";
            }
            // The handle is cleared even when closing fails.
            m_lyPrintContext.setState(0);
        }
        m_iPrintState = 0;
        m_bConnect = false;
        return bRet;
    }

    /* 已配对的打印机（名称以m_sPrinstNameSupport开头）："名称,地址;"依次相连 */
    public static String GetPrintPortList() {
        StringBuilder sb = new StringBuilder();
        // Entries are appended with no separator of their own; GetPrintPort_First relies on each
        // one ending in ';', as in "P1,AA;P2,BB;".
        for (String sDevice : BluetoothPort.GetBoundDevices()) {
            if (sDevice.startsWith(m_sPrinstNameSupport)) {
                sb.append(sDevice);
            }
        }
        return sb.toString();
    }

    /* 取第一个已配对的打印机为当前打印机 */
    public static boolean GetPrintPort_First() {
        String sList = GetPrintPortList();
        if (sList.isEmpty()) {
            m_sPrinState = "没有已配对的打印机" + (m_sPrinstNameSupport.isEmpty() ? "" : "（" + m_sPrinstNameSupport + "）") + "，请先在手机蓝牙中配对打印机";
            return false;
        }
        // Takes the text before the first ';', then splits at the last ',', so a name containing
        // commas stays whole: "Rg,01,AA:BB;" gives name "Rg,01" and port "AA:BB".
        String sFirst = sList.substring(0, sList.indexOf(';'));
        int iPos = sFirst.lastIndexOf(',');
        m_sPrinstName = sFirst.substring(0, iPos);
        m_sPrintPort = sFirst.substring(iPos + 1);
        return true;
    }

    /* 打印机端口是否已连接（读取设备端口的状态） */
    public static boolean Print_IsOpened() {
        // Asks the device rather than reading m_bConnect, so a dropped link reads false even while
        // m_bConnect is still true.
        return m_lyPrintContext != null && m_lyPrintContext.getObject() != null
                && m_lyPrintContext.getObject().CON_IsConnected(m_lyPrintContext.getState());
    }

    /*
     * 打印告知单：sBH为编号（非空时首行打印"编号:"+sBH），sNR为以^分隔的项目（见PrintSub.SetValues）。
     * 项目从上边距开始自上而下排列，每项按页面宽度和行字数折行（至少占iRowNum行），项内行距为行内空隙，项后加行间距；
     * 单位公章画在文字之后：x为iGz_x，y为文字结束处加iGz_y。页面高度iHeigth不大于0时按内容计算（含下边距）
     */
    public static boolean PrintGzd(String sBH, String sNR) throws FileNotFoundException {
        if (!Print_IsOpened()) {
            m_sPrinState = "打印机未连接";
            return false;
        }
        // A non-positive width triggers SetValues("") before layout, since width drives both line
        // breaking and page size.
        if (m_Print.iWidth <= 0) {
            m_Print.SetValues("");
        }
        boolean bBH = sBH != null && !sBH.isEmpty();
        ArrayList<String> listItem = new ArrayList<String>();
        if (bBH) {
            listItem.add("编号:" + sBH);
        }
        // Each '^' part becomes its own item after the optional number line.
        for (String sItem : sNR.split("\\^")) {
            listItem.add(sItem);
        }

        /* 排版：每行的文字、位置和字体大小 */
        ArrayList<String> listRowTxt = new ArrayList<String>();
        ArrayList<Integer> listRowY = new ArrayList<Integer>();
        ArrayList<Integer> listRowSize = new ArrayList<Integer>();
        // y is the top of the next item, starting at the top margin.
        int y = m_Print.iPageUpSpace;
        PrintSub sub = new PrintSub();
        for (String sItem : listItem) {
            sub.SetValues(sItem);
            ArrayList<String> listRow = SplitPrintRows(sub.sTxt, sub.iRowCharNum, sub.iFontSize);
            for (int i = 0; i < listRow.size(); i++) {
                listRowTxt.add(listRow.get(i));
                // Row i of an item is drawn at y + i*(font + inside space); with font 24 and
                // inside space 4, rows sit at y, y+28 and y+56.
                listRowY.add(y + i * (sub.iFontSize + sub.iRowInsideSpace));
                listRowSize.add(sub.iFontSize);
            }
            // Advances by the larger of the reserved and the actual row count. Three rows with
            // font 24, inside space 4 and row space 10 move y by 3*24+2*4+10 = 90; when both
            // counts are 0, an item adds nothing.
            int iRowNum = Math.max(sub.iRowNum, listRow.size());
            if (iRowNum > 0) {
                y = y + iRowNum * sub.iFontSize + (iRowNum - 1) * sub.iRowInsideSpace + sub.iRowSpace;
            }
        }
        // The seal is drawn only if its file exists and either a number was given or
        // m_bTestPrint_Gz is set.
        boolean bGz = !m_sGzFile.isEmpty() && FileIsExists(m_sGzFile) && (bBH || m_bTestPrint_Gz);
        int iGz_y = y + m_Print.iGz_y;
        if (bGz) {
            y = iGz_y + m_Print.iGz_Heigth;
        }
        // Example: text ends at 300, iGz_y 20, seal height 150, bottom space 40: the seal top is
        // 320 and the page height is 510.
        int iHeigth = m_Print.iHeigth > 0 ? m_Print.iHeigth : y + m_Print.iPageDownSpace;

        /* 绘制并发送 */
        regoPrinter printer = m_lyPrintContext.getObject();
        int iState = m_lyPrintContext.getState();
        // The page must open successfully (result 1) before drawing; CON_PageEnd then sends it.
        if (printer.CON_PageStart(iState, true, m_Print.iWidth, iHeigth) != 1) {
            m_sPrinState = "打印页设置失败";
            return false;
        }
        printer.DRAW_SetFillMode(false);
        for (int i = 0; i < listRowTxt.size(); i++) {
            // Rows are drawn at x 0 and are already fitted to the width, so the printer does no
            // wrapping of its own.
            printer.DRAW_PrintText(iState, 0, listRowY.get(i), listRowTxt.get(i), listRowSize.get(i));
        }
        if (bGz) {
            // If the file has vanished since the check, FileNotFoundException reaches the caller;
            // Print_Test turns it into m_sPrinState.
            InputStream inGz = new FileInputStream(m_sGzFile);
            try {
                printer.DRAW_PrintPicture(iState, inGz, m_Print.iGz_x, iGz_y, m_Print.iGz_Width, m_Print.iGz_Heigth);
            } finally {
                // The stream is closed whatever the drawing call does.
                try {
                    inGz.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (printer.CON_PageEnd(iState, m_lyPrintContext.getPrintway()) != 1) {
            m_sPrinState = "打印数据发送失败";
            return false;
        }
        return true;
    }

    /*
     * 折行：每行在页面宽度内（按打印时的字体大小测量，与PrintDrawGraphic.DrawText相同，打印时不再自行折行），
     * 且不超过iRowCharNum个汉字宽（汉字及全角字符占2个字符宽，空格占半个；行字数不大于0时不限）
     */
    private static ArrayList<String> SplitPrintRows(String sTxt, int iRowCharNum, int iFontSize) {
        ArrayList<String> listRow = new ArrayList<String>();
        // Measures with the same paint the printer draws with, so the line breaks match the
        // printed output.
        Paint paint = PrintDrawGraphic.TextPaint(iFontSize);
        int iStart = 0;
        while (iStart < sTxt.length()) {
            // breakText counts how many characters fit in iWidth. At least one is taken so that a
            // single over-wide character still forms a row and the loop advances.
            int iEnd = iStart + Math.max(1, paint.breakText(sTxt, iStart, sTxt.length(), true, m_Print.iWidth, null));
            /* 以四分之一汉字宽为单位 */
            int iUsed = 0;
            for (int i = iStart; i < iEnd; i++) {
                char c = sTxt.charAt(i);
                // Counts in quarter-width units: a space is 1, characters at or above 0x2E80 are
                // 4, others are 2. With iRowCharNum 10 the limit is 40 units, i.e. 10 wide
                // characters or 20 narrow ones.
                iUsed += c == ' ' ? 1 : (c >= 0x2E80 ? 4 : 2);
                // The i > iStart test keeps at least one character in every row.
                if (iRowCharNum > 0 && iUsed > iRowCharNum * 4 && i > iStart) {
                    iEnd = i;
                    break;
                }
            }
            listRow.add(sTxt.substring(iStart, iEnd));
            iStart = iEnd;
        }
        return listRow;
    }

    /* 打印测试：异常时m_sPrinState为异常信息，返回false */
    public static boolean Print_Test(String sBH, String sNR) {
        try {
            // Converts any exception, including a missing seal file, into a false result with its
            // message in m_sPrinState.
            return PrintGzd(sBH, sNR);
        } catch (Exception e) {
            m_sPrinState = e.getMessage();
            return false;
        }
    }
}
