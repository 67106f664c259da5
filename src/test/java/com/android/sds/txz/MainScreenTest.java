/*
 * Robolectric tests of the main screen after login. Each test starts the local app server through
 * Phone.start and logs in through LoginTest. It then builds MainActivity from the resulting intent
 * and reads its views, taps menu cells and drawer rows, or reads dialogs and toasts. The helpers
 * wrap the repeated steps: tap clicks and returns the started intent, cell finds a menu cell's
 * holder, and text reads a TextView. Tests read and set static GlobalApp fields such as sWeb_URL
 * and System_Menu, which Phone.start puts back before each test.
 */
package com.android.sds.txz;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.sds.txz.activity.LoginActivity;
import com.android.sds.txz.activity.MainActivity;
import com.android.sds.txz.activity.PrintActivity;
import com.android.sds.txz.activity.VersionActivity;
import com.android.sds.txz.activity.wflrActivity;
import com.android.sds.txz.adapter.HomeRecyclerAdapter;
import com.android.sds.txz.server.AppServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.Set;

/**
 * Tests run on a fixed 360×640 dp xhdpi screen, so all nine menu cells get laid out. Geocoder
 * lookups go through Phone.PhoneGeocoder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = Phone.PhoneGeocoder.class)
public class MainScreenTest {
    /**
     * Query string expected on each web page URL opened for the default login. The pwd value is
     * compared exactly as written, never computed here.
     */
    static final String Q = "?user=zhangsan&unit=430104&pwd=e10adc3949ba59abbe56e057f20f883e";
    /**
     * Root URL returned by Phone.start. Expected page URLs are built from it.
     */
    String base;
    /**
     * Extra reply server that a test may open; it stays null otherwise, and tearDown stops it only
     * when set.
     */
    HttpServer unit;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take any free port. Phone.start also puts GlobalApp's and
        // wflrActivity's non-final statics back to the values it first recorded.
        base = Phone.start(0);
        Phone.grantAll();
    }

    @After
    public void tearDown() {
        // Stopping the server here lets the next test's Phone.start open a new one.
        AppServer.stop();
        if (unit != null) {
            unit.stop(0);
        }
    }

    /**
     * Logs in on the 岳麓区 login screen and returns the intent the login started, which the tests
     * feed to main.
     */
    static Intent loggedIn(String name, String password) throws Exception {
        LoginActivity a = LoginTest.launch("岳麓区");
        return LoginTest.login(a, name, password);
    }

    /**
     * setup() takes the activity through create, start, resume and visible, so its views and first
     * requests exist on return.
     */
    static MainActivity main(Intent intent) throws Exception {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static String text(MainActivity m, int id) {
        return ((TextView) m.findViewById(id)).getText().toString();
    }

    /**
     * Returns null for a position that is not laid out. The tests rely on positions 0 to 8 all
     * being bound.
     */
    static RecyclerView.ViewHolder cell(MainActivity m, int i) {
        return ((RecyclerView) m.findViewById(R.id.rv_content_home)).findViewHolderForAdapterPosition(i);
    }

    static Intent tap(MainActivity m, android.view.View v) {
        // Drains intents left by earlier clicks so the one returned is only what this click
        // started. It returns null when the click opened none, as for a dialog.
        while (shadowOf(m).getNextStartedActivity() != null) {
        }
        v.performClick();
        // Runs work the click posted to the main looper before the started activity is read.
        shadowOf(getMainLooper()).idle();
        return shadowOf(m).getNextStartedActivity();
    }

    static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Unit title, system name, date and ticking time, three announcements, nine cells, drawer name. */
    @Test
    public void mainScreenShowsItsParts() throws Exception {
        MainActivity m = main(loggedIn("zhangsan", "123456"));
        // Announcements and the count text arrive after server replies, so the test waits for the
        // third row too, not just the first field.
        Phone.waitFor("announcements", () -> text(m, R.id.tv_WFSJ).length() > 0 && Phone.texts(m.findViewById(R.id.gg_row3)).length() > 0);
        assertEquals("岳麓区交警大队", text(m, R.id.tv_title_home));
        assertEquals("违停抄牌执法系统", text(m, R.id.tv_SystemName));
        LocalDate d = LocalDate.now();
        // Example: 2024-03-06 is a Wednesday, getValue() is 3, index 2 gives 三, so the text is
        // 2024年3月6日 星期三. Month and day are not zero-padded, and Sunday (7) maps to 日.
        String date = d.getYear() + "年" + d.getMonthValue() + "月" + d.getDayOfMonth() + "日 星期" + "一二三四五六日".charAt(d.getDayOfWeek().getValue() - 1);
        assertEquals(date, text(m, R.id.tv_date_home));
        // The time view holds the date, four spaces and HH:mm:ss.
        Phone.waitFor("time", () -> text(m, R.id.tv_time_home).matches(date + " {4}\\d\\d:\\d\\d:\\d\\d"));
        String time = text(m, R.id.tv_time_home);
        // Waiting for a different value shows a thread keeps updating the clock, rather than
        // setting it once.
        Phone.waitFor("tick", () -> !text(m, R.id.tv_time_home).equals(time));
        // Phone.texts yields title, content and time lines for each row, so three rows give nine
        // lines.
        assertEquals("系统上线\n违停抄牌执法系统已上线，请各大队按要求使用。\n2024-03-01 09:00\n"
                + "路段整治\n本周起对芙蓉路沿线违停车辆集中整治。\n2024-03-05 08:30\n"
                + "打印机检查\n出勤前请检查便携打印机电量和纸张。\n2024-03-08 07:45\n",
                Phone.texts(m.findViewById(R.id.gg_row1)) + Phone.texts(m.findViewById(R.id.gg_row2)) + Phone.texts(m.findViewById(R.id.gg_row3)));
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < 9; i++) {
            assertNotNull(((ImageView) cell(m, i).itemView.findViewById(R.id.pic)).getDrawable());
            titles.append(Phone.texts(cell(m, i).itemView));
        }
        assertEquals("信息查询\n违停抄牌\n综合管理\n打印设置\n修改密码\n版本更新\n切换用户\n退出系统\n更多\n", titles.toString());
        assertEquals(9, ((RecyclerView) m.findViewById(R.id.rv_content_home)).getAdapter().getItemCount());
        assertEquals("张三", text(m, R.id.tv_username));
        // This toast follows a later server reply, so it is polled for rather than read at once.
        Phone.waitFor("the message (code 21)", () -> "张三，您有2条违停告知单待上传。".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Menu cells and drawer entries open their screens or ask first. */
    @Test
    public void menuAndDrawerOpenTheirScreens() throws Exception {
        MainActivity m = main(loggedIn("zhangsan", "123456"));
        // Indexed by cell position. Index 3 is null because cell 3 opens PrintActivity, not a web
        // page.
        String[] pages = {GlobalApp.WFCX_web, GlobalApp.WFLR_web, GlobalApp.TJ_GZL_web, null, GlobalApp.XGMM_web};
        // Each of these cells opens wflrActivity and sets GlobalApp.sWeb_URL to its page plus the
        // user query.
        for (int i : new int[]{0, 1, 2, 4}) {
            Intent next = tap(m, cell(m, i).itemView);
            assertEquals(wflrActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(pages[i] + Q, GlobalApp.sWeb_URL);
        }
        // Building the page activity from cell 0's intent shows that sWeb_URL is what its WebView
        // loads.
        wflrActivity w = Robolectric.buildActivity(wflrActivity.class, tap(m, cell(m, 0).itemView)).setup().get();
        assertEquals(base + "/web/wfcx.html" + Q, shadowOf((WebView) w.findViewById(R.id.webView)).getLastLoadedUrl());
        Intent next = tap(m, cell(m, 3).itemView);
        assertEquals(PrintActivity.class.getName(), next.getComponent().getClassName());
        next = tap(m, cell(m, 5).itemView);
        assertEquals(VersionActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(VersionActivity.class, next).setup();
        String[] asks = {"是否确定切换用户？", "是否确定退出系统？", "权限不足。"};
        // Cells 6 to 8 start nothing and show a question or a refusal. Each dialog is dismissed so
        // the next dialogMessage reads the new one.
        for (int i = 6; i < 9; i++) {
            assertNull(tap(m, cell(m, i).itemView));
            assertEquals(asks[i - 6], dialogMessage());
            ShadowDialog.getLatestDialog().dismiss();
        }
        assertEquals(PrintActivity.class.getName(), tap(m, m.findViewById(R.id.rl_inquire_nh)).getComponent().getClassName());
        assertEquals(VersionActivity.class.getName(), tap(m, m.findViewById(R.id.rl_checkupdate_nh)).getComponent().getClassName());
        assertEquals(wflrActivity.class.getName(), tap(m, m.findViewById(R.id.rl_modify_user)).getComponent().getClassName());
        assertEquals(GlobalApp.XGMM_web + Q, GlobalApp.sWeb_URL);
        // A non-ASCII user name shows the user parameter is percent-encoded in the URL. The last
        // assertion shows it decodes back to the same name.
        GlobalApp.sUserName = "张三";
        String named = Q.replace("zhangsan", "%E5%BC%A0%E4%B8%89");
        tap(m, m.findViewById(R.id.rl_modify_user));
        assertEquals(GlobalApp.XGMM_web + named, GlobalApp.sWeb_URL);
        tap(m, cell(m, 0).itemView);
        assertEquals(GlobalApp.WFCX_web + named, GlobalApp.sWeb_URL);
        assertEquals("张三", Uri.parse(GlobalApp.sWeb_URL).getQueryParameter("user"));
    }

    /** The clock's thread ends with the main screen. */
    @Test
    public void clockStopsWithTheScreen() throws Exception {
        Intent intent = loggedIn("zhangsan", "123456");
        // Threads alive before the activity exists are excluded, so the filter finds only the
        // TimeThread this activity started.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        Thread clock = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof MainActivity.TimeThread && !before.contains(t)).findFirst().get();
        c.pause().stop().destroy();
        // join waits at most 3 s, so a clock that never ends fails the assertion instead of
        // hanging the test.
        clock.join(3000);
        assertFalse(clock.isAlive());
    }

    /** A 举报 site and unit: the server's system name gives the 举报 menu, the user name is the title, 切换身份 asks first; a 执法 cell that the page sets is refused. */
    @Test
    public void reportSiteMenuAndLawCellsRefused() throws Exception {
        // Logs in with another user at a 湖北省/武汉市/武昌区 unit, which serves the 举报 system.
        Intent intent = LoginTest.login(LoginTest.launch("湖北省", "武汉市", "武昌区"), "lisi", "654321");
        MainActivity m = main(intent);
        assertEquals("lisi", text(m, R.id.tv_title_home));
        assertEquals("市民违法举报系统", text(m, R.id.tv_SystemName));
        // Texts of the whole list give the menu titles in cell order.
        assertEquals("信息查询\n违法举报\n综合管理\n我的奖励\n修改密码\n版本更新\n切换身份\n退出系统\n更多\n", Phone.texts(m.findViewById(R.id.rv_content_home)));
        assertNull(tap(m, cell(m, 6).itemView));
        assertEquals("是否确定切换用户？", dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        Intent page = tap(m, cell(m, 1).itemView);
        // The unit code and pwd in the URL come from this login; the pwd is compared as written.
        assertEquals(GlobalApp.WFLR_web + "?user=lisi&unit=430100&pwd=c33367701511b4f6020ec61ded352059", GlobalApp.sWeb_URL);
        wflrActivity w = Robolectric.buildActivity(wflrActivity.class, page).setup().get();
        // The WebView's JavaScript interface named app is the activity itself, so the test calls
        // it as the page would.
        wflrActivity app = (wflrActivity) shadowOf((WebView) w.findViewById(R.id.webView)).getJavascriptInterface("app");
        // Code 18 sets the menu as title~url entries joined by ^.
        assertEquals("1", app.DisposeFunction("", "18", "现场执法~" + base + "/web/xczf.html^信息查询~" + GlobalApp.WFCX_web));
        // A new main screen reads the menu the page set; tapping its first cell, 现场执法, starts
        // nothing and explains the refusal.
        m = main(intent);
        assertNull(tap(m, cell(m, 0).itemView));
        assertEquals("权限不足，无执法权限", dialogMessage());
    }

    /** Announcement rows need four fields; a short row leaves its row empty; a fourth notice has no row. */
    @Test
    public void announcementRowsNeedFourFields() throws Exception {
        Intent intent = loggedIn("zhangsan", "123456");
        // Four notices joined by ^ with fields joined by ~. The first has four fields, the second
        // three, the third five and the fourth four. Row 1 shows the first notice, row 2 stays
        // empty for the short one, row 3 shows the third without its fifth field, and the fourth
        // has no row.
        unit = Phone.replying("{'returncode':'1','msg':'通知~甲~甲内容~1日^公告~乙~乙内容^提醒~丙~丙内容~3日~多余^通知~丁~丁内容~4日'}");
        // Set after login, so only the main screen's requests reach the reply server.
        GlobalApp.USER_URL = "http://127.0.0.1:" + unit.getAddress().getPort() + "/api";
        MainActivity m = main(intent);
        Phone.waitFor("announcements", () -> Phone.texts(m.findViewById(R.id.gg_row3)).length() > 0);
        assertEquals("甲\n甲内容\n1日\n|丙\n丙内容\n3日\n", Phone.texts(m.findViewById(R.id.gg_row1))
                + Phone.texts(m.findViewById(R.id.gg_row2)) + "|" + Phone.texts(m.findViewById(R.id.gg_row3)));
    }

    /**
     * Binds each adapter position into a new holder, without any activity, and joins the titles
     * with spaces.
     */
    static String titles() {
        HomeRecyclerAdapter adapter = new HomeRecyclerAdapter(RuntimeEnvironment.getApplication());
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            HomeRecyclerAdapter.ListHolder h = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
            adapter.onBindViewHolder(h, i);
            sb.append(((TextView) h.itemView.findViewById(R.id.tv_title_pic)).getText()).append(' ');
        }
        return sb.toString().trim();
    }

    /** The menu: 执法 systems and 举报 systems get their own default, a set menu stays, 举报+体验 always gets the 举报 menu. */
    @Test
    public void menuFollowsTheSystem() {
        // With System_Menu at its reset value, a 执法 system name gives the default 执法 menu. The
        // next assertion shows the adapter also writes that menu into System_Menu.
        GlobalApp.m_sSystemName = "违停抄牌执法系统";
        assertEquals("信息查询 违停抄牌 综合管理 打印设置 修改密码 版本更新 切换用户 退出系统 更多", titles());
        assertTrue(GlobalApp.System_Menu.startsWith("信息查询~" + GlobalApp.WFCX_web + "^违停抄牌~" + GlobalApp.WFLR_web + "^"));
        // Cleared so the 举报 name builds its own default instead of keeping the 执法 menu just
        // stored.
        GlobalApp.System_Menu = "";
        GlobalApp.m_sSystemName = "市民违法举报系统";
        assertEquals("信息查询 违法举报 综合管理 我的奖励 修改密码 版本更新 切换身份 退出系统 更多", titles());
        // A set menu stays for a 举报 system: two entries give two cells, and an entry without ~
        // still gives a title.
        GlobalApp.System_Menu = "甲~a^乙";
        assertEquals("甲 乙", titles());
        // With the 体验 name, the 举报 default replaces the set menu.
        GlobalApp.m_sSystemName = "违法举报体验系统";
        assertEquals("信息查询 违法举报 综合管理 我的奖励 修改密码 版本更新 切换身份 退出系统 更多", titles());
    }
}
