/*
 * Exercises the JavaScript bridge that wflrActivity registers as "app" on its WebView. Tests call
 * DisposeFunction (code, message) and DisposeFunction2 (code, message, value) through the two f
 * helpers. They check the "1", "1^value" and "0^reason" replies and the effects these leave in
 * GlobalApp statics, started activities, files, toasts and the WebView. The WebViewClient is
 * driven directly for links, SSL errors and failed resources, and Bluetooth broadcasts go through
 * the application context. Each test opens a new activity with ?user=zhangsan, and PageLog records
 * every loaded URL, which WebHost.calls reads.
 */
package com.android.sds.txz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.sds.txz.activity.LoginActivity;
import com.android.sds.txz.activity.PrintActivity;
import com.android.sds.txz.activity.VersionActivity;
import com.android.sds.txz.activity.wflrActivity;
import com.android.sds.txz.server.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import utils.ApplicationContext;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebHost.PageLog.class, Phone.PhoneGeocoder.class})
public class WebHostTest {
    private wflrActivity app;
    private WebView web;

    @Before
    public void open() throws Exception {
        Phone.start(0);
        Phone.grantAll();
        app = WebHost.open(GlobalApp.WFLR_web + "?user=zhangsan");
        web = WebHost.web(app);
    }

    @After
    public void close() {
        AppServer.stop();
    }

    // Both helpers pass "" as the first argument. Replies are strings: "1" or "1^..." on success
    // and "0^reason" on refusal.
    private String f(String code, String msg) {
        return app.DisposeFunction("", code, msg);
    }

    private String f(String code, String msg, String value) {
        return app.DisposeFunction2("", code, msg, value);
    }

    @Test
    public void pageOpensWithTheBridgeAndSetsTheHost() {
        assertEquals(GlobalApp.WFLR_web + "?user=zhangsan", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertSame(app, shadowOf(web).getJavascriptInterface("app"));

        // Code 29 with 打开URL loads its value; 17 stores the text before ^ as System_URL, and 18
        // stores its whole text as System_Menu.
        assertEquals("1", f("29", "打开URL", GlobalApp.WFCX_web));
        assertEquals(GlobalApp.WFCX_web, shadowOf(web).getLastLoadedUrl());
        assertEquals("1", f("17", "http://127.0.0.1:9/web^x"));
        assertEquals("http://127.0.0.1:9/web", GlobalApp.System_URL);
        assertEquals("1", f("18", "违法查询^违法录入"));
        assertEquals("违法查询^违法录入", GlobalApp.System_Menu);
        // The first eight of code 14's sixteen fields land in m_Print's width through content size
        // fields, as 400 to 18 show; 19's 12^40 gives iPageUpSpace and iPageDownSpace.
        assertEquals("1", f("14", "400^600^100^90^20^5^28^18^6^6^3^3^18^19^8^30"));
        assertEquals("1", f("19", "12^40"));
        assertArrayEquals(new int[]{400, 600, 100, 90, 20, 5, 28, 18, 12, 40}, new int[]{GlobalApp.m_Print.iWidth,
                GlobalApp.m_Print.iHeigth, GlobalApp.m_Print.iGz_Width, GlobalApp.m_Print.iGz_Heigth, GlobalApp.m_Print.iGz_x,
                GlobalApp.m_Print.iGz_y, GlobalApp.m_Print.iSize_bt, GlobalApp.m_Print.iSize_nr,
                GlobalApp.m_Print.iPageUpSpace, GlobalApp.m_Print.iPageDownSpace});
        // Code 21 sets quality 55 and picks the format from its name, so png gives PNG.
        assertEquals("1", f("21", "55^png"));
        assertEquals(55, GlobalApp.m_CompressQuality);
        assertEquals(Bitmap.CompressFormat.PNG, GlobalApp.m_CompressFormat);
        // An empty code, an unknown number and a non-numeric code are each refused with 0^; code
        // 20 then finishes the activity.
        assertEquals("0^code不能为空", f("", "x"));
        assertEquals("0^code未识别", f("30", "x"));
        assertTrue(f("拍照", "x").startsWith("0^"));
        assertFalse(app.isFinishing());
        assertEquals("1", f("20", ""));
        assertTrue(app.isFinishing());
    }

    @Test
    public void queriesAnswerAndRefuseUnknownNames() {
        // The login site is set directly so that 登录城市 can be checked. Code 查询操作 works like 27, and
        // the name's surrounding spaces are ignored.
        GlobalApp.m_sLoginSite = "湖南省^长沙市^芙蓉区";
        assertEquals("1^交通执法通", f("27", "程序名称"));
        assertEquals("1^湖南省^长沙市^芙蓉区", f("查询操作", " 登录城市 "));
        assertEquals("1^1.0.0", f("27", "AppVer"));
        // A setting that was never given answers 1^ with nothing after it, while the unset stamp
        // answers 0^获取失败.
        assertEquals("1^", f("27", "fzdw"));
        assertEquals("1^否", f("27", "打印机短连接"));
        assertEquals("1^是", f("27", "打印机连接失败显示设置"));
        assertEquals("1^否", f("27", "SSL错误继续显示"));
        assertEquals("1^-1", f("27", "固定图片压缩率"));
        assertTrue(f("27", "设备信息").startsWith("1^OS版本："));
        assertEquals("0^获取失败", f("27", "单位公章"));
        assertEquals("0^图片内容不能为空", f("27", "图片旋转度数_按内容"));
        assertEquals("0^图片名不能为空", f("27", "图片旋转度数_按名称"));
        assertEquals("0^未识别的操作", f("27", "天气"));
    }

    @Test
    public void settingsAreKeptAndWrongValuesAnswerTheirText() {
        // Each pair is written with 28 and read back with 27 as the same text. 系统名称 has no
        // read-back and is checked through m_sSystemName instead, with 违停抄牌 as its value.
        String[][] kept = {{"系统名称", null}, {"登录城市", "湖南省^长沙市^岳麓区"}, {"安装包归属地", "湖南省^长沙市^岳麓区"},
                {"最新系统版本", "1.2.0"}, {"打印机", "RG-MLP"}, {"叠加字体大小", "24"}, {"叠加字体颜色", "-65536"},
                {"图片文字叠加背景颜色", "255"}, {"图片文字叠加背景透明度", "90"}, {"图片文字叠加时机", "压缩后"},
                {"固定图片压缩率", "70"}, {"图片压缩率系数", "2"}, {"图片文字叠加宽度比例", "0.5"},
                {"图片文字叠加位置", "左上角^3^4"}, {"当前打印机", "RG-MLP^00:11:22:33:44:55"}, {"返回按钮处理", "页面处理^返回"},
                {"图片自动恢复旋转度数", "90"}, {"打印机短连接", "是"}, {"打印机连接失败显示设置", "否"}, {"打印机已连接", "是"},
                {"SSL错误继续显示", "是"}, {"测试时打印单位公章", "否"}, {"测试时打印的内容", "测试"}};
        for (String[] s : kept) {
            // The setting name is the assert message, so a failure names the entry that broke.
            assertEquals(s[0], "1", f("28", s[0], s[1] == null ? "违停抄牌" : s[1]));
            if (s[1] != null) {
                assertEquals(s[0], "1^" + s[1], f("27", s[0]));
            }
        }
        assertEquals("违停抄牌", GlobalApp.m_sSystemName);
        assertEquals("1", f("28", "url_api", "http://127.0.0.1:9/api"));
        assertEquals("http://127.0.0.1:9/api", GlobalApp.USER_URL);
        assertEquals("1", f("28", "自动更新系统版本", "否"));
        assertFalse(GlobalApp.m_bAutoUpdateVer);

        // Each row holds a name, a bad value and the expected reply. A non-number for 固定图片压缩率
        // returns the parse exception's message after 0^, and an unknown name gets 0^未识别的操作.
        String[][] refused = {{"自动更新系统版本", "x", "0^参数值不正确"}, {"图片文字叠加时机", "之后", "0^值不正确，需为：压缩前、压缩后"},
                {"当前打印机", "^00:11", "0^打印机名称不能为空"}, {"当前打印机", "RG", "0^打印机地址不能为空"},
                {"返回按钮处理", "返回", "0^值不正确，需为：不处理、空"}, {"打印机短连接", "1", "0^值不正确，应为：是、否。"},
                {"打印机已连接", "", "0^值不正确，应为：是、否。"}, {"SSL错误继续显示", "y", "0^值不正确，应为：是、否。"},
                {"测试时打印的内容", "", "0^值不能为空。"}, {"固定图片压缩率", "高", "0^For input string: \"高\""},
                {"天气", "晴", "0^未识别的操作"}};
        for (String[] s : refused) {
            assertEquals(s[0], s[2], f("28", s[0], s[1]));
        }
        // Refused writes leave the earlier values in place: 打印机已连接 still reads 是, and 固定图片压缩率
        // still reads 70.
        assertEquals("1^是", f("27", "打印机已连接"));
        assertEquals("1^70", f("27", "固定图片压缩率"));
    }

    @Test
    public void actionsOpenTheirScreensAndAnswerTheirErrors() throws Exception {
        // Code 29 with a screen name starts that activity, and the value given with 版本更新界面 is kept
        // in sURL_FormCloseJump.
        assertEquals("1", f("29", "版本更新界面", "back"));
        assertEquals(VersionActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("back", GlobalApp.sURL_FormCloseJump);
        assertEquals("1", f("执行操作", "登录界面", ""));
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("1", f("29", "打印设置界面", ""));
        assertEquals(PrintActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("1", f("29", "调用外部浏览器", "http://example.com/a"));
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://example.com/a"), browser.getData());
        assertEquals("0^参数值不能为空", f("29", "打开URL", ""));

        // 版本更新 is refused until the latest version is known. After 查询最新系统版本 replies, m_sApkUrl is
        // FLIE_URL plus the server's path, and m_VerSite copies the login site.
        assertEquals("0^最新版本号不能为空", f("29", "版本更新", "/apk/txz_1.1.0.apk"));
        GlobalApp.m_sLoginSite = "湖南省^长沙市^芙蓉区";
        assertEquals("1", f("29", "查询最新系统版本", ""));
        Phone.waitFor("the version reply", () -> GlobalApp.m_VerServer.equals("1.1.0"));
        assertEquals(GlobalApp.FLIE_URL + "/apk/txz_1.1.0.apk", GlobalApp.m_sApkUrl);
        assertEquals(GlobalApp.m_sLoginSite, GlobalApp.m_VerSite);
        assertEquals("0^安装包文件不能为空", f("29", "版本更新", ""));
        // A missing file still answers 1 and shows the update prompt. The failure shows only after
        // confirming, as a toast carrying the HTTP status.
        assertEquals("1", f("29", "版本更新", GlobalApp.FLIE_URL + "/apk/none.apk"));
        assertEquals("发现新版本", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.waitFor("the failed download", () -> "下载失败：HTTP 404".equals(ShadowToast.getTextOfLatestToast()));
        // When the current and latest versions are equal, the update is refused whatever the
        // value.
        GlobalApp.m_VerServer = "1.0.0";
        assertEquals("0^版本号不能相同，当前版本：1.0.0，最新版本：1.0.0", f("29", "版本更新", "x"));
        assertEquals("0^未识别的操作", f("29", "重启"));

        assertEquals("1", f("29", "关闭当前界面"));
        assertTrue(app.isFinishing());
    }

    @Test
    public void stampAndPayCodeFilesFromThePageAndTheServer() throws Exception {
        // Both arrays begin like a PNG header and differ only in their last three bytes, so each
        // file check can tell the stamp from the pay code.
        byte[] stamp = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        byte[] code = {(byte) 0x89, 'P', 'N', 'G', 4, 5, 6};
        // With no stamp set yet, CSZ code 16 returns the bundled cg drawable as Base64.
        String cg = app.DisposeFunctionCSZ("", "16");
        try (InputStream in = app.getResources().openRawResource(R.drawable.cg)) {
            assertArrayEquals(in.readAllBytes(), Base64.decode(cg, Base64.DEFAULT));
        }
        // Codes 16, 15 and 28 单位公章 write m_sGzFile, and 25 and 28 设置支付二维码 write m_sEWM_File_JH,
        // each replacing the file. 27 单位公章 reads the stamp back as NO_WRAP Base64.
        assertEquals("1", f("16", Base64.encodeToString(stamp, Base64.DEFAULT)));
        assertArrayEquals(stamp, Files.readAllBytes(Paths.get(GlobalApp.m_sGzFile)));
        assertArrayEquals(stamp, Base64.decode(app.DisposeFunctionCSZ("", "16"), Base64.DEFAULT));
        assertEquals("1^" + Base64.encodeToString(stamp, Base64.NO_WRAP), f("27", "单位公章"));
        assertEquals("1", f("25", Base64.encodeToString(code, Base64.DEFAULT)));
        assertArrayEquals(code, Files.readAllBytes(Paths.get(GlobalApp.m_sEWM_File_JH)));
        assertEquals("1", f("28", "设置支付二维码", Base64.encodeToString(stamp, Base64.DEFAULT)));
        assertArrayEquals(stamp, Files.readAllBytes(Paths.get(GlobalApp.m_sEWM_File_JH)));
        assertEquals("1", f("28", "单位公章", Base64.encodeToString(code, Base64.DEFAULT)));
        assertArrayEquals(code, Files.readAllBytes(Paths.get(GlobalApp.m_sGzFile)));
        assertEquals("1", f("15", Base64.encodeToString(stamp, Base64.DEFAULT)));
        // Code 15 also opens PrintActivity after storing the stamp.
        assertEquals(PrintActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertArrayEquals(stamp, Files.readAllBytes(Paths.get(GlobalApp.m_sGzFile)));

        assertEquals("1", f("29", "删除单位公章"));
        assertFalse(Files.exists(Paths.get(GlobalApp.m_sGzFile)));
        // The second delete finds no file and answers 0^删除失败.
        assertEquals("0^删除失败", f("29", "删除单位公章"));
        // The download through the interface finishes in the background; the file then matches the
        // server's stamp.png resource.
        assertEquals("1", f("29", "下载单位公章_接口方式"));
        Phone.waitFor("the stamp", () -> Files.exists(Paths.get(GlobalApp.m_sGzFile)));
        try (InputStream in = AppServer.class.getResourceAsStream("stamp.png")) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(Paths.get(GlobalApp.m_sGzFile)));
        }
    }

    @Test
    public void backKeyFollowsItsSetting() throws Exception {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // 不处理 consumes the key and does nothing. A 页面处理 value goes to the page's AppOutPut as its
        // first argument with an empty second, which WebHost.calls shows as 页面处理：保存草稿|. Neither
        // setting goes back in the WebView or finishes the activity.
        f("28", "返回按钮处理", "不处理");
        assertTrue(app.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        f("28", "返回按钮处理", "页面处理：保存草稿");
        assertTrue(app.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        Phone.waitFor("the page's AppOutPut", () -> !WebHost.calls("AppOutPut").isEmpty());
        assertEquals("[页面处理：保存草稿|]", WebHost.calls("AppOutPut").toString());
        assertFalse(app.isFinishing());
        assertEquals(0, shadowOf(web).getGoBackInvocations());

        // An empty setting falls back to WebView history: with two entries, back goes to the
        // first, and with none left the next back finishes the activity.
        f("28", "返回按钮处理", "");
        shadowOf(web).pushEntryToHistory(GlobalApp.WFLR_web);
        shadowOf(web).pushEntryToHistory(GlobalApp.WFCX_web);
        assertTrue(app.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(GlobalApp.WFLR_web, web.getUrl());
        assertFalse(app.isFinishing());
        app.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(app.isFinishing());
    }

    @Test
    public void linksOffTheSystemGoToTheBrowserAndBadCertificatesAreRefused() {
        // URLs under the system address load in place, so the method returns false. Other http
        // URLs go to an ACTION_VIEW intent, and a file URL is also overridden.
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(web, GlobalApp.WFCX_web + "?hphm=1"));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://news.example/a.html"));
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://news.example/a.html", browser.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, "file:///sdcard/cg.jpg"));

        // With SSL错误继续显示 at its default of 否, the prompt's positive button still cancels. The
        // looper is idled so that the handler call lands before the check.
        List<String> ssl = new ArrayList<>();
        client.onReceivedSslError(web, new SslErrorHandler() {
            public void proceed() { ssl.add("proceed"); }
            public void cancel() { ssl.add("cancel"); }
        }, null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("cancel"), ssl);
    }

    @Test
    public void failingResourcesAreListedForTheChosenUser() {
        // A failed resource is listed only once 记录错误url的用户 names the current user, so the first js
        // error leaves 错误的url empty.
        String page = GlobalApp.WFLR_web, js = GlobalApp.System_URL + "/a.js", css = GlobalApp.System_URL + "/b.css";
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, page, null);
        client.onReceivedError(web, -2, "", js);
        assertEquals("1^", f("27", "错误的url"));
        // userid answers 1^id, and substring(2) drops the prefix.
        String user = f("27", "userid").substring(2);
        assertTrue(user, user.length() > 1);
        assertEquals("1", f("28", "记录错误url的用户", user));
        client.onReceivedError(web, -2, "", js);
        // The proxy answers every method with the CSS URI, which is enough for getUrl. The CSS and
        // js failures are each reported twice but listed once.
        client.onReceivedHttpError(web, (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (o, m, a) -> Uri.parse(css)), null);
        client.onReceivedError(web, -2, "", css);
        client.onPageFinished(web, page);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals("1^" + page + "含有以下错误资源：\r\n" + js + "\r\n" + css, f("27", "错误的url"));

        // An error on the page URL itself hides the WebView at onPageFinished, while resource
        // errors leave it visible.
        client.onReceivedError(web, -2, "", page);
        client.onPageFinished(web, page);
        assertEquals(View.GONE, web.getVisibility());
    }

    @Test
    public void locationGoesToThePageAndIsReported() throws Exception {
        GlobalApp.sUserName = "zhangsan";
        Phone.fix("湖南省", "长沙市", "岳麓区", "麓山路", 112.94, 28.18);
        // Code 11 locates with the fix that Phone.fix set. The server's report has did as cg plus
        // the user name and dzms as the four place names joined.
        assertEquals("1", f("11", ""));
        Phone.waitFor("the location report", () -> AppServer.getReportedLocations().size() == 1);
        assertEquals("GpsReport{did=cgzhangsan, yhm=zhangsan, jd=112.94, wd=28.18, dzms=湖南省长沙市岳麓区麓山路}",
                AppServer.getReportedLocations().get(0).toString());
        // Codes 12 and 27 gps位置 give address^longitude^latitude, and the fix also sets the login
        // site to province^city^district.
        assertEquals("1^湖南省长沙市岳麓区麓山路^112.94^28.18", f("12", ""));
        assertEquals("1^湖南省长沙市岳麓区麓山路^112.94^28.18", f("27", "gps位置"));
        assertEquals("湖南省^长沙市^岳麓区", GlobalApp.m_sLoginSite);

        Phone.fix("湖南省", "长沙市", "芙蓉区", "五一大道", 113.0, 28.2);
        // 开启定位 locates and reports again, and gpsSite() then holds the newer fix.
        assertEquals("1", f("29", "开启定位"));
        Phone.waitFor("the second report", () -> AppServer.getReportedLocations().size() == 2);
        assertEquals("湖南省长沙市芙蓉区五一大道^113.0^28.2", app.gpsSite());
    }

    @Test
    public void bluetoothNoticesWhileThePageIsOpen() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        GlobalApp.m_lyPrintContext = (ApplicationContext) context;
        BluetoothDevice printer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(printer).setName("RG-MLP");
        // BluetoothClass has no public constructor, so ReflectionHelpers builds one with the
        // imaging major class.
        shadowOf(printer).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, BluetoothClass.Device.Major.IMAGING)));
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, printer)
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -79);
        context.sendBroadcast(found);
        Phone.waitFor("the toast", () -> ShadowToast.shownToastCount() > 0);
        // An RSSI of -79 is shown as 10.00 m, between the name and the address.
        assertEquals("RG-MLP  10.00 m\n00:11:22:33:44:55", ShadowToast.getTextOfLatestToast());
        int shown = ShadowToast.shownToastCount();
        // The same device found again shows no new toast, and a phone-class device shows none
        // either.
        context.sendBroadcast(found);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, ShadowToast.shownToastCount());

        BluetoothDevice phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        shadowOf(phone).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, BluetoothClass.Device.Major.PHONE)));
        context.sendBroadcast(new Intent(found).putExtra(BluetoothDevice.EXTRA_DEVICE, phone));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, ShadowToast.shownToastCount());

        // Each bond state change is toasted with its own text, in the order bonding, bonded, none.
        int[] states = {BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_NONE};
        String[] texts = {"正在配对......", "完成配对", "取消配对"};
        for (int i = 0; i < 3; i++) {
            shadowOf(printer).setBondState(states[i]);
            context.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, printer));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(texts[i], ShadowToast.getTextOfLatestToast());
        }
    }

    /** The page's print parameters (codes 14, 13) come from the server: for a known user, "" with the reason otherwise. */
    @Test
    public void printParametersFromTheServer() throws Exception {
        // With no user set, the server refuses, CSZ returns "", and the reason lands in
        // m_sMessage.
        assertEquals("", app.DisposeFunctionCSZ("", "14"));
        assertEquals("获取参数失败：用户名或密码错误", GlobalApp.m_sMessage);
        GlobalApp.sUserName = "zhangsan";
        GlobalApp.sPassWord_MW = "e14fcd72fc01736928c70c08a0328de5";
        assertEquals("384^0^142^127^100^0^30^20^7^7^0^0^4^4^10^35", app.DisposeFunctionCSZ("", "14"));
        // After AppServer.stop the request fails, and m_sMessage carries the connection error
        // naming 127.0.0.1.
        AppServer.stop();
        assertEquals("", app.DisposeFunctionCSZ("", "13"));
        assertTrue(GlobalApp.m_sMessage, GlobalApp.m_sMessage.matches("获取参数失败：.*127\\.0\\.0\\.1.*"));
    }
}
