/*
 * Drives the print settings screen and the web page's notice printing end to end under
 * Robolectric, with a shadowed Bluetooth socket whose output stream collects every byte the app
 * sends. Before each test, phone() resets the global app state, the logged-in user, the adapter
 * and the socket flags, and PrintRulesTest reuses it. Each test pairs devices through device() and
 * bond(), clicks buttons or sends broadcasts, and runs the main looper with idle(). It then
 * decodes the captured raster page with pageRows(), ink() and assertBands(). The PrinterSocket
 * fields are static and shared by every test, so phone() has to run before anything prints.
 */
package com.android.sds.txz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.android.sds.txz.activity.PrintActivity;
import com.android.sds.txz.activity.wflrActivity;
import com.android.sds.txz.server.AppServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import rego.printlib.printdeviceorganizer.interacion.BluetoothPort;
import rego.printlib.printutil.Utils;

/** Print settings and notice printing from the page, over Robolectric's Bluetooth. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PrintJobsTest.PrinterSocket.class)
public class PrintJobsTest {
    /**
     * Address of the paired printer; once it is chosen on the screen, GlobalApp.m_sPrintPort is
     * expected to equal it.
     */
    static final String PRINTER = "00:11:22:33:44:55";

    /**
     * The printer's end of the socket: what the app writes lands on the paper; an "off" printer
     * refuses. Robolectric hands out one static socket for every device, closed for good once the
     * app closes it, so connect() does not ask it: each connect is a fresh one, as on a phone.
     */
    @Implements(BluetoothSocket.class)
    public static class PrinterSocket extends ShadowBluetoothSocket {
        /**
         * It is static and shared by all sockets and tests, so phone() empties it. pageRows() and
         * ink() read it as one page starting at byte 0, so it must be reset before each print that
         * is measured.
         */
        static final ByteArrayOutputStream paper = new ByteArrayOutputStream();
        /**
         * When true, connect() throws an IOException and the app sees a printer that is off.
         */
        static boolean off;
        /**
         * Any non-null value is thrown unchecked from connect(), after off has been checked;
         * connectFailureShown uses it to put the exception message on screen.
         */
        static RuntimeException fault;

        @Implementation
        protected OutputStream getOutputStream() {
            // Every socket writes into the same buffer, so output from successive connections
            // accumulates until a reset.
            return paper;
        }

        @Implementation
        protected void connect() throws IOException {
            // off is checked before fault; with neither set, connect() returns without error.
            if (off) {
                throw new IOException("printer off");
            }
            if (fault != null) {
                throw fault;
            }
        }
    }

    /**
     * The current test's default adapter, taken from phone() in setUp.
     */
    BluetoothAdapter adapter;
    /**
     * Grows with each bond() call within a test, so a new pairing keeps the earlier ones. Each
     * test instance starts with an empty set.
     */
    Set<BluetoothDevice> bonded = new HashSet<>();

    @Before
    public void setUp() throws Exception {
        adapter = phone();
    }

    /**
     * A fresh phone: GlobalApp reset, zhangsan logged in as the login leaves it (the print parameters
     * come from the server for a known user), permissions, an enabled adapter, a printer that is on. Each
     * test has a new default adapter, but BluetoothPort keeps the last test's in a static field
     * (on a phone there is one per process): it is cleared here.
     */
    static BluetoothAdapter phone() throws Exception {
        Phone.start(0);
        Phone.grantAll();
        GlobalApp.sUserName = "zhangsan";
        GlobalApp.sPassWord_MW = "e14fcd72fc01736928c70c08a0328de5";
        ReflectionHelpers.setStaticField(BluetoothPort.class, "mBluetoothAdapter", null);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        PrinterSocket.paper.reset();
        PrinterSocket.off = false;
        PrinterSocket.fault = null;
        return adapter;
    }

    @After
    public void tearDown() {
        // Closes whatever port the test left open, using the port held in the global, then stops
        // the server that supplied the print parameters.
        GlobalApp.CloseConnectPrint(GlobalApp.m_sPrintPort);
        AppServer.stop();
    }

    /**
     * Builds a remote device with a name and a BluetoothClass made from major through the class's
     * hidden int constructor. Tests vary the class: in printSettings the IMAGING device found by
     * search is listed, but the PHONE one is not.
     */
    BluetoothDevice device(String name, String address, int major) {
        BluetoothDevice d = adapter.getRemoteDevice(address);
        shadowOf(d).setName(name);
        shadowOf(d).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ClassParameter.from(int.class, major)));
        return d;
    }

    void bond(BluetoothDevice d) {
        bonded.add(d);
        // The adapter is handed the whole set each time, so it always reflects every device paired
        // so far.
        shadowOf(adapter).setBondedDevices(bonded);
    }

    /**
     * Runs every task posted to the main looper, so broadcasts and spinner callbacks take effect
     * before the next assertion.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Formats the latest dialog as title:message, for example "提示:请先选择打印机".
        return shadowOf(d).getTitle() + ":" + shadowOf(d).getMessage();
    }

    /** The page the printer got: 1B 40, raster 1D 76 30 00 (48 bytes a row, rows), 0C; returns the rows. */
    static int pageRows() {
        byte[] b = PrinterSocket.paper.toByteArray();
        // The row count is little-endian at bytes 8 and 9: 163 rows arrive as A3 00, giving 163 +
        // 0 * 256.
        int rows = (b[8] & 255) + (b[9] & 255) * 256;
        // 1B 40 initialises the printer; 1D 76 30 00 starts the raster, followed by a width of 30
        // 00, which is 48 bytes or 384 dots a row.
        assertEquals("1B 40 1D 76 30 00 30 00", Utils.byte2String(Arrays.copyOf(b, 8)));
        // 2 initialisation bytes, 8 raster header bytes, 48 bytes a row and one form-feed byte:
        // 163 rows make 10 + 7824 + 1 = 7835 bytes.
        assertEquals(2 + 8 + 48 * rows + 1, b.length);
        assertEquals(0x0C, b[b.length - 1]);
        return rows;
    }

    /** Dark dots of the printed page in rows y0..y1-1 and columns x0..x1-1. */
    static int ink(int y0, int y1, int x0, int x1) {
        byte[] b = PrinterSocket.paper.toByteArray();
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                // Dot (x, y) is bit 7 - x%8 of byte 10 + 48y + x/8, with the leftmost dot in the
                // high bit. For x = 100 that is byte 12 of the row with mask 0x08.
                n += (b[10 + y * 48 + x / 8] & (0x80 >> (x % 8))) != 0 ? 1 : 0;
            }
        }
        return n;
    }

    /** Each run of inked rows of the page stands inside its own line (or the stamp), in order, one run a line. */
    static void assertBands(int height, int[][] rows) {
        int bands = 0;
        // y runs one step past the last row, where it counts as blank, so a band reaching the
        // bottom is still closed; start of -1 means no band is open.
        for (int y = 0, start = -1; y <= height; y++) {
            boolean dark = y < height && ink(y, y + 1, 0, 384) > 0;
            if (dark && start < 0) {
                start = y;
            } else if (!dark && start >= 0) {
                // The band covers rows start to y-1. It must begin at or after the expected low
                // row and end by the high row: rows 10-29 (y = 30) pass {10, 30}. Finding more
                // bands than expected fails on bands < rows.length.
                assertTrue("ink on rows " + start + "-" + y, bands < rows.length
                        && start >= rows[bands][0] && y <= rows[bands][1] + 1);
                bands++;
                start = -1;
            }
        }
        // Finding fewer bands than expected fails here.
        assertEquals(rows.length, bands);
    }

    @Test
    public void printSettings() throws Exception {
        GlobalApp.m_sPrinstNameSupport = "RG";
        // With only this audio device paired, the spinner starts empty.
        bond(device("耳机", "00:AA:BB:CC:DD:EE", BluetoothClass.Device.Major.AUDIO_VIDEO));
        PrintActivity activity = Robolectric.buildActivity(PrintActivity.class).setup().get();
        Button link = activity.findViewById(R.id.Button_Link);
        assertEquals(0, activity.mAdSpinner.getCount());
        link.performClick();
        // Clicking link with nothing chosen shows a prompt instead of connecting; printing a test
        // page without a connection shows a failure dialog.
        assertEquals("提示:请先选择打印机", dialog());
        activity.findViewById(R.id.Button_PrintTest).performClick();
        assertEquals("提示:打印失败：没有连接打印机。", dialog());

        BluetoothDevice printer = device("RG-MLP58", PRINTER, BluetoothClass.Device.Major.IMAGING);
        bond(printer);
        activity.findViewById(R.id.Button_Search).performClick();
        BluetoothDevice found = device("RG-E200", "00:11:22:33:44:66", BluetoothClass.Device.Major.IMAGING);
        BluetoothDevice phone = device("RG-Phone", "00:11:22:33:44:77", BluetoothClass.Device.Major.PHONE);
        // The same printer is found twice and a phone-class device once. The list keeps the
        // printer once, while the state text counts all three broadcasts.
        for (BluetoothDevice d : new BluetoothDevice[] {found, phone, found}) {
            activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
            idle();
        }
        assertEquals(1, activity.mAdSpinner.getCount());
        assertEquals("RG-E200,00:11:22:33:44:66;", activity.mAdSpinner.getItem(0));
        assertEquals("提示：正在搜索 3", ((TextView) activity.findViewById(R.id.Text_State)).getText().toString());

        // Listing the paired devices replaces the search results and shows just the paired
        // printer; the audio device is not listed.
        activity.findViewById(R.id.Button_ListPair).performClick();
        assertEquals(1, activity.mAdSpinner.getCount());
        // The selection listener runs through the looper, so idle() is needed before reading the
        // name and port globals.
        activity.mSpinner.setSelection(0);
        idle();
        assertEquals("RG-MLP58", GlobalApp.m_sPrinstName);
        assertEquals(PRINTER, GlobalApp.m_sPrintPort);

        link.performClick();
        assertEquals("断开打印机", link.getText().toString());
        assertEquals("已连接打印机：RG-MLP58", ((TextView) activity.findViewById(R.id.Text_PrintName)).getText().toString());
        assertEquals("地址：" + PRINTER, ((TextView) activity.findViewById(R.id.Text_PrintPort)).getText().toString());
        activity.findViewById(R.id.Button_PrintTest).performClick();
        assertEquals("提示:测试结束。", dialog());
        // The server's notice (13) on its parameters (14), no stamp file: width 384, title at 10, three items of 27, bottom 35.
        assertEquals(163, pageRows());
        // More than 1000 dots in rows 10-127 show that the notice text really printed and the page
        // is not blank.
        assertTrue(ink(10, 128, 0, 384) > 1000);
        byte[] printed = PrinterSocket.paper.toByteArray();
        // Cleared so that the direct print below starts at byte 0 and can be compared byte for
        // byte.
        PrinterSocket.paper.reset();
        JsonObject data = JsonParser.parseReader(new InputStreamReader(AppServer.class.getResourceAsStream("server-data.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        assertTrue(GlobalApp.PrintGzd("", data.getAsJsonObject("print").get("13").getAsString()));
        // Printing the server's notice 13 directly, with no number, yields the identical page, so
        // the test button prints exactly that notice.
        assertArrayEquals(printed, PrinterSocket.paper.toByteArray());
        // A second click disconnects: the label reverts and the port is closed.
        link.performClick();
        assertEquals("连接打印机", link.getText().toString());
        assertTrue(!GlobalApp.Print_IsOpened());

        activity.findViewById(R.id.Button_Close).performClick();
        AlertDialog close = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("退出前提示", shadowOf(close).getTitle().toString());
        // Confirming the exit prompt finishes the activity once the looper has run.
        close.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    /** Opening the port throws on the worker thread: the failure is shown on the screen. */
    @Test
    public void connectFailureShown() throws Exception {
        GlobalApp.m_sPrinstNameSupport = "HM-E300";
        bond(device("HM-E300A", PRINTER, BluetoothClass.Device.Major.IMAGING));
        PrintActivity activity = Robolectric.buildActivity(PrintActivity.class).setup().get();
        // Set after setup, so building the activity connects nothing faulty. The connect then runs
        // off the main thread, and waitFor polls until the state shows "连接失败," followed by the
        // exception message.
        PrinterSocket.fault = new IllegalStateException("端口忙");
        activity.connect(PRINTER);
        TextView state = activity.findViewById(R.id.Text_State);
        Phone.waitFor("the failure", () -> "连接失败,端口忙".equals(state.getText().toString()));
    }

    @Test
    public void noticeFromThePage() throws Exception {
        GlobalApp.sWeb_URL = GlobalApp.WFLR_web;
        wflrActivity page = Robolectric.buildActivity(wflrActivity.class).setup().get();
        // Copies the raw stamp image to the stamp file path, so the later successful print
        // includes the stamp in rows 152-279.
        try (InputStream stamp = page.getResources().openRawResource(R.drawable.cg)) {
            Files.copy(stamp, Paths.get(GlobalApp.m_sGzFile));
        }
        // Items are separated by ^, each as text~flag; 是 marks a title, as the item tests in
        // PrintRulesTest show.
        String notice = "违法停车告知单~是^号牌号码：湘A00000~否^违法停车地点：示例路与示例街路口东侧一百米处人行道上~否";

        GlobalApp.m_sPrinstNameSupport = "RG";
        bond(device("耳机", "00:AA:BB:CC:DD:EE", BluetoothClass.Device.Major.AUDIO_VIDEO));
        // With only the audio device paired, gzdPrint returns an empty string, records why in
        // m_sPrinState and toasts it prefixed with "error:".
        assertEquals("", page.gzdPrint("43010500028217", notice));
        assertTrue(GlobalApp.m_sPrinState.startsWith("没有已配对的打印机"));
        assertEquals("error:" + GlobalApp.m_sPrinState, ShadowToast.getTextOfLatestToast());

        bond(device("RG-MLP58", PRINTER, BluetoothClass.Device.Major.IMAGING));
        // An off printer produces a failure dialog and opens PrintActivity for settings; no bytes
        // reach the paper.
        PrinterSocket.off = true;
        page.gzdPrint("43010500028217", notice);
        assertTrue(dialog().startsWith("打印机连接失败:"));
        assertEquals(PrintActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, PrinterSocket.paper.size());

        PrinterSocket.off = false;
        assertEquals("1", page.gzdPrint("43010500028217", notice));
        // Parameters 14: width 384, top 10, text 20 (row space 7), title 30 (row space 7), inside 4,
        // stamp 142x127 at x 100 below the text, bottom 35. Rows: number 10-30, title 37-67,
        // plate 74-94, place 101-121 and 125-145 (two rows), stamp 152-279, page 314.
        assertEquals(314, pageRows());
        assertBands(314, new int[][] {{10, 30}, {37, 67}, {74, 94}, {101, 121}, {125, 145}, {152, 279}});
        // The stamp's 142 columns starting at x 100 carry ink, and nothing else is inked in those
        // rows, so the text never shares them.
        assertTrue(ink(152, 279, 100, 242) > 1000);
        assertEquals(0, ink(152, 279, 0, 100) + ink(152, 279, 242, 384));

        PrinterSocket.paper.reset();
        assertEquals("1", page.DisposeFunction("", "13", notice));
        // 27 rows fewer than the 314 from gzdPrint: the number line (text 20 plus row space 7) is
        // not printed on this path.
        assertEquals(287, pageRows());

        // Code 29 takes a sub-command: close, connect and print each return "1^", and after
        // printing the port ends up closed again.
        assertEquals("1^", page.DisposeFunction2("", "29", "关闭打印机", ""));
        assertEquals("1^", page.DisposeFunction2("", "29", "连接打印机", ""));
        PrinterSocket.paper.reset();
        assertEquals("1^", page.DisposeFunction2("", "29", "打印告知单", notice));
        assertEquals(287, pageRows());
        assertTrue(!GlobalApp.Print_IsOpened());
    }
}
