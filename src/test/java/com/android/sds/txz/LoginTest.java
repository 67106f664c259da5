/*
 * Robolectric tests of the login screen against a local server that Phone starts for each test.
 * Most tests give Phone a location, launch LoginActivity and wait for the location and the version
 * check to settle. They then drive the site pickers, the login form and the forget and register
 * links. Results are checked through toasts, dialogs, started intents and GlobalApp's static
 * fields. The helpers follow one pattern: act, idle the main looper, then poll with Phone.waitFor
 * for work that finishes off the main thread.
 */
package com.android.sds.txz;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.sds.txz.activity.LoginActivity;
import com.android.sds.txz.activity.MainActivity;
import com.android.sds.txz.activity.RegisterActivity;
import com.android.sds.txz.activity.ResetPasswordActivity;
import com.android.sds.txz.activity.wflrActivity;
import com.android.sds.txz.server.AppServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = Phone.PhoneGeocoder.class)
public class LoginTest {
    /**
     * Base address returned by Phone.start. Expected URLs such as base + "/web/zc.html" are built
     * from it, and it is reassigned in setUp and in loginBranches.
     */
    static String base;

    @Before
    public void setUp() throws Exception {
        // A fresh server before every test, so one test's replies cannot carry into the next;
        // tearDown stops it.
        base = Phone.start(0);
        Phone.grantAll();
    }

    @After
    public void tearDown() {
        AppServer.stop();
    }

    /**
     * Defaults to 湖南省 and 长沙市, so most tests only name the district.
     */
    static LoginActivity launch(String district) throws Exception {
        return launch("湖南省", "长沙市", district);
    }

    static LoginActivity launch(String province, String city, String district) throws Exception {
        // Set before the activity is built, so the location the screen reads and reports is this
        // address with longitude 112.94 and latitude 28.18.
        Phone.fix(province, city, district, "麓山路", 112.94, 28.18);
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Returns only once a location has arrived and the version check has run for the current
        // login site, so later assertions see settled static state.
        Phone.waitFor("location and version", () -> !GlobalApp.m_sGpsSite.isEmpty() && GlobalApp.m_VerSite.equals(GlobalApp.m_sLoginSite));
        return a;
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idling runs the work the click posted, such as showing a dialog, before the caller
        // asserts.
        shadowOf(getMainLooper()).idle();
    }

    static void enter(Activity a, String name, String password) {
        ((EditText) a.findViewById(R.id.et_user_name)).setText(name);
        ((EditText) a.findViewById(R.id.et_user_psaaword)).setText(password);
        click(a, R.id.login);
    }

    static Intent login(LoginActivity a, String name, String password) throws Exception {
        // Drains intents left by earlier actions, so the one returned below belongs to this login.
        while (shadowOf(a).getNextStartedActivity() != null) {
        }
        enter(a, name, password);
        // peek waits without consuming, so the following get still returns the intent.
        Phone.waitFor("next screen", () -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Reads the list adapter's items as strings, for example [武汉市] for 湖北省's cities.
     */
    static List<String> items(Dialog d) {
        List<String> list = new ArrayList<>();
        ListView lv = ((AlertDialog) d).getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            list.add(String.valueOf(lv.getAdapter().getItem(i)));
        }
        return list;
    }

    static Dialog pick(String item) {
        Dialog d = ShadowDialog.getLatestDialog();
        ListView lv = ((AlertDialog) d).getListView();
        // Picks by the shown text rather than by position, so the cases stay readable.
        int i = items(d).indexOf(item);
        shadowOf(getMainLooper()).idle();
        lv.performItemClick(lv.getChildAt(i), i, i);
        return d;
    }

    /**
     * The next list arrives from the server asynchronously, so this polls until a different dialog
     * replaces the old one.
     */
    static Dialog next(Dialog old) throws Exception {
        Phone.waitFor("next list", () -> ShadowDialog.getLatestDialog() != old);
        return ShadowDialog.getLatestDialog();
    }

    /** The start in 芙蓉区 shows site, system name and fields, reports the fix, offers the newer version. */
    @Test
    public void startShowsSiteReportsFixAndOffersUpdate() throws Exception {
        LoginActivity a = launch("芙蓉区");
        // The screen texts are read only after the update dialog shows, that is, after the version
        // reply.
        Phone.waitFor("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Texts in view order: the welcome lines, the three site parts, then the login, forget and
        // register labels.
        assertEquals("欢迎使用\n违停抄牌执法系统\n湖南省\n长沙市\n芙蓉区\n登录\n忘记密码\n注册\n",
                Phone.texts(a.getWindow().getDecorView()));
        assertTrue(a.findViewById(R.id.et_user_name).isShown() && a.findViewById(R.id.et_user_psaaword).isShown());
        // The first report sent to the server: address text made of province, city, district and
        // road, followed by the given longitude and latitude.
        AppServer.GpsReport r = AppServer.getReportedLocations().get(0);
        assertEquals("湖南省长沙市芙蓉区麓山路 112.94 28.18", r.dzms + " " + r.jd + " " + r.wd);
        assertEquals("发现新版本", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // The server offers 1.1.0 while the app reports 1.0.0, which triggers the dialog.
        assertEquals("当前版本：1.0.0，最新版本：1.1.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** The site texts open their lists; province → cities → districts from the server; a district checks its version. */
    @Test
    public void sitePickersChainThroughServerLists() throws Exception {
        LoginActivity a = launch("岳麓区");
        click(a, R.id.tv_Site_City);
        assertEquals("长沙市", items(ShadowDialog.getLatestDialog()).get(0));
        click(a, R.id.tv_Site_District);
        assertEquals("岳麓区", items(ShadowDialog.getLatestDialog()).get(0));
        click(a, R.id.tv_Site_Province);
        // The province list comes from the server, which has 30 entries.
        assertEquals(30, items(ShadowDialog.getLatestDialog()).size());
        // pick returns the dialog it clicked, and next waits for the new list that replaces it.
        assertEquals("[武汉市]", items(next(pick("湖北省"))).toString());
        assertEquals("[江岸区, 武昌区]", items(next(pick("武汉市"))).toString());
        pick("武昌区");
        // The login site is the three names joined with ^ and is set as soon as the district is
        // picked. The version check for it follows asynchronously.
        assertEquals("湖北省^武汉市^武昌区", GlobalApp.m_sLoginSite);
        Phone.waitFor("version of the site", () -> GlobalApp.m_VerSite.equals("湖北省^武汉市^武昌区"));
        assertEquals("湖北省武汉市武昌区", ((TextView) a.findViewById(R.id.tv_Site_Province)).getText() + ""
                + ((TextView) a.findViewById(R.id.tv_Site_City)).getText() + ((TextView) a.findViewById(R.id.tv_Site_District)).getText());
    }

    /** The right login sets user, unit and APPBB addresses, saves the stamp and opens the main screen. */
    @Test
    public void loginSetsUserAddressesStampAndOpensMain() throws Exception {
        LoginActivity a = launch("岳麓区");
        // Addresses set beforehand, so that the assertions show the login reply replaced them.
        GlobalApp.SetURL("http://before/web", "");
        GlobalApp.USER_URL = base + "/unit-before";
        Intent next = login(a, "zhangsan", "123456");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // User name, unit code and unit name all come from the login reply.
        assertEquals("zhangsan 430104 岳麓区交警大队", GlobalApp.m_User.getYHM() + " " + GlobalApp.sUnitCode + " " + GlobalApp.sUnitName);
        // The page and API addresses come from the user's APPBB value and replace the ones set
        // beforehand.
        assertEquals(base + "/web/wfcx.html " + base + "/api", GlobalApp.WFCX_web + " " + GlobalApp.USER_URL);
        // The stamp file is written asynchronously, hence the poll on its length.
        Phone.waitFor("stamp file", () -> new File(GlobalApp.m_sGzFile).length() > 0);
        assertTrue(a.isFinishing());
    }

    /** Login branches: no location, empty name or password, wrong password; a form jump opens the web host. */
    @Test
    public void loginBranches() throws Exception {
        // Built without a given location, so the location error toast appears and login is
        // blocked.
        LoginActivity none = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Phone.waitFor("location error", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("location Error"));
        enter(none, "zhangsan", "123456");
        assertEquals("未获取到位置信息，请检察是否已开启GPS定位并重试", ShadowToast.getTextOfLatestToast());
        // Lets this screen's version check finish before the server is restarted below.
        Phone.waitFor("version", () -> GlobalApp.m_VerSite.equals(GlobalApp.m_sLoginSite));
        base = Phone.start(0);
        LoginActivity a = launch("岳麓区");
        enter(a, "", "123456");
        assertEquals("用户名或密码不能为空.", ShadowToast.getTextOfLatestToast());
        // Reset, because the next case expects the same text and must not pass on the old toast.
        ShadowToast.reset();
        // A password made only of spaces counts as empty.
        enter(a, "zhangsan", "  ");
        assertEquals("用户名或密码不能为空.", ShadowToast.getTextOfLatestToast());
        enter(a, "zhangsan", "654321");
        Phone.waitFor("refusal", () -> "提示:用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A refused login leaves no current user.
        assertTrue(GlobalApp.m_User == null);
        // With a form-close jump address set, login opens the web host on that address instead of
        // MainActivity.
        GlobalApp.sURL_FormCloseJump = base + "/web/jump.html";
        Intent next = login(a, "zhangsan", "123456");
        assertEquals(wflrActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(base + "/web/jump.html", GlobalApp.sWeb_URL);
    }

    /** A refusal whose reply has no user object shows the server's message. */
    @Test
    public void refusalWithoutUserShowsServerMessage() throws Exception {
        LoginActivity a = launch("岳麓区");
        // A one-off server that refuses with no user object; the login address is pointed at its
        // port.
        HttpServer s = Phone.replying("{'returncode':'0','msg':'账号已停用'}");
        GlobalApp.sds_USER_URL = "http://127.0.0.1:" + s.getAddress().getPort() + "/api";
        enter(a, "zhangsan", "123456");
        Phone.waitFor("refusal", () -> "提示:账号已停用".equals(ShadowToast.getTextOfLatestToast()));
        // Stops the extra server, which tearDown does not know about.
        s.stop(0);
    }

    /** 忘记密码 and 注册 open the web host on their pages. */
    @Test
    public void forgetAndRegisterOpenTheirPages() throws Exception {
        // No location or version wait is needed, because these links only start activities.
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(a, R.id.login_forget_pss);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ResetPasswordActivity.class.getName(), next.getComponent().getClassName());
        // The target is built from the captured intent to see which page its WebView loads.
        Activity w = Robolectric.buildActivity(ResetPasswordActivity.class, next).setup().get();
        assertEquals(base + "/web/xgmm.html", shadowOf((WebView) w.findViewById(R.id.webView)).getLastLoadedUrl());
        click(a, R.id.login_register);
        next = shadowOf(a).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        w = Robolectric.buildActivity(RegisterActivity.class, next).setup().get();
        assertEquals(base + "/web/zc.html", shadowOf((WebView) w.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    /**
     * Opens a picker, closes it and returns its items joined with 、, so that lists compare as
     * text.
     */
    static String shown(LoginActivity a, int id) {
        click(a, id);
        Dialog d = ShadowDialog.getLatestDialog();
        d.dismiss();
        return String.join("、", items(d));
    }

    /** Code-5 lists: each level × tier opens the list it names and replaces only that list. */
    @Test
    public void placeListRules() throws Exception {
        LoginActivity a = launch("岳麓区");
        // Each case gives lb, lbz, cj, the picker it should replace (省, 市, 区, or empty for none)
        // and that list's items. For example, 市/株洲市/下级 replaces the district list with 荷塘区、芦淞区,
        // while 省 上级 and 区 下级 open nothing.
        String[][] cases = {{"省", "湖南省", "下级", "市", "长沙市、株洲市"}, {"区", "江岸区", "上级", "市", "武汉市"},
                {"市", "株洲市", "本级", "市", "长沙市、株洲市"}, {"市", "株洲市", "下级", "区", "荷塘区、芦淞区"},
                {"区", "岳麓区", "本级", "区", "岳麓区、芙蓉区、天心区、开福区、雨花区"}, {"省", "湖南省", "本级", "省", "湖南省、湖北省"},
                {"市", "武汉市", "上级", "省", "湖南省、湖北省"}, {"省", "湖南省", "上级", "", ""}, {"区", "岳麓区", "下级", "", ""}};
        int[] ids = {R.id.tv_Site_Province, R.id.tv_Site_City, R.id.tv_Site_District};
        // Current contents of the three pickers, updated as each case replaces one of them.
        String[] lists = {shown(a, ids[0]), shown(a, ids[1]), shown(a, ids[2])};
        for (String[] c : cases) {
            String what = String.join(",", c);
            Dialog before = ShadowDialog.getLatestDialog();
            // Calls request 5 directly with the case's lb, lbz and cj, bypassing the pickers.
            a.HttpPost(5, ",'lb':'" + c[0] + "','lbz':'" + c[1] + "','cj':'" + c[2] + "'");
            // Polls until the stored reply text holds a JSON returncode.
            Phone.waitFor("list reply", () -> GlobalApp.m_sMessage.startsWith("{\"returncode\""));
            Dialog d = ShadowDialog.getLatestDialog();
            if (c[3].isEmpty()) {
                // With no list to replace, no new dialog may open.
                assertSame(what, before, d);
            } else {
                assertNotSame(what, before, d);
                assertEquals(what, c[4], String.join("、", items(d)));
                d.dismiss();
                // "省市区".indexOf maps 省, 市 and 区 to 0, 1 and 2, the picker whose expected list
                // changes.
                lists["省市区".indexOf(c[3])] = c[4];
            }
            // Every picker is rechecked, which shows that a case replacing one list leaves the
            // other two alone.
            for (int k = 0; k < 3; k++) {
                assertEquals(what, lists[k], shown(a, ids[k]));
            }
        }
    }

    /** SetURL: a web address sets the system and page addresses, an api address the unit API; empty ones change nothing. */
    @Test
    public void setUrl() {
        // A web address with an empty API address: the system URL and each page address become the
        // web address plus a file name, and USER_URL keeps the base API address.
        GlobalApp.SetURL("http://w", "");
        assertEquals("http://w http://w/wfcx.html http://w/wflr.html http://w/tjgzl.html http://w/xgmm.html " + base + "/api",
                GlobalApp.System_URL + " " + GlobalApp.WFCX_web + " " + GlobalApp.WFLR_web + " " + GlobalApp.TJ_GZL_web + " " + GlobalApp.XGMM_web + " " + GlobalApp.USER_URL);
        // An empty web address leaves the page addresses unchanged while the API address replaces
        // USER_URL.
        GlobalApp.SetURL("", "http://api");
        assertEquals("http://w http://w/wfcx.html http://api", GlobalApp.System_URL + " " + GlobalApp.WFCX_web + " " + GlobalApp.USER_URL);
    }
}
