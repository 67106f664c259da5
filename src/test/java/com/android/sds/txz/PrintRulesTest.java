/*
 * Checks the printing rules piece by piece, using the shadowed socket from PrintJobsTest. It
 * covers parameter parsing in Print and PrintSub, command bytes and settings read from the printer
 * data files, and the choice of port in PrintModules and the page commands. It also covers reading
 * through EthernetPort and BluetoothPort, the settings screen's labels, the stamp and the
 * splitting of long rows. setUp reuses PrintJobsTest.phone() and pairs one named printer at
 * PRINTER. connect() opens that printer through GlobalApp, and page() prints "ABC" and returns the
 * row count. The Ethernet tests act as the printer by listening on a local ServerSocket bound to a
 * free port.
 */
package com.android.sds.txz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.widget.Button;
import android.widget.TextView;

import com.android.sds.txz.activity.PrintActivity;
import com.android.sds.txz.server.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import rego.printlib.export.preDefiniation.TransferMode;
import rego.printlib.printcontentorganizer.ascii.PrintTextCmds;
import rego.printlib.printdeviceorganizer.command.PrintModules;
import rego.printlib.printdeviceorganizer.interacion.BluetoothPort;
import rego.printlib.printdeviceorganizer.interacion.EthernetPort;
import rego.printlib.printutil.Utils;
import rego.printlib.printutil.XMLParser;
import utils.ApplicationContext;
import utils.Print;
import utils.PrintSub;

/** The printing rules: ticket parameters, item layout, printer data files, ports, settings screen, stamp. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PrintJobsTest.PrinterSocket.class)
public class PrintRulesTest {
    static final String PRINTER = "00:11:22:33:44:88";

    @Before
    public void setUp() throws Exception {
        BluetoothAdapter adapter = PrintJobsTest.phone();
        BluetoothDevice printer = adapter.getRemoteDevice(PRINTER);
        shadowOf(printer).setName("RG-MLP58");
        // Exactly one bonded device, so the settings screen lists this printer first.
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
    }

    @After
    public void tearDown() {
        GlobalApp.CloseConnectPrint(GlobalApp.m_sPrintPort);
        AppServer.stop();
    }

    @Test
    public void ticketParameters_positionalWithPageDefaults() {
        Print print = new Print();
        // An empty string yields every default; the positions follow the order of values().
        print.SetValues("");
        assertEquals("384 0 142 127 100 0 30 20 7 7 0 0 4 4 10 35", values(print));
        // Only the first three fields (width, height, stamp width) change; the rest keep their
        // defaults.
        print.SetValues("576^800^100");
        assertEquals("576 800 100 127 100 0 30 20 7 7 0 0 4 4 10 35", values(print));
        // An empty first field leaves the top space at 10 and the second sets the bottom space.
        // The later "20" changes the top space and keeps the bottom at 50.
        print.SetPage("^50");
        assertEquals(10, print.iPageUpSpace);
        assertEquals(50, print.iPageDownSpace);
        print.SetPage("20");
        assertEquals(20, print.iPageUpSpace);
        assertEquals(50, print.iPageDownSpace);
    }

    /**
     * Fields in the positional order used by SetValues, so a full string such as the one in
     * noticeItems reads straight across.
     */
    static String values(Print p) {
        return p.iWidth + " " + p.iHeigth + " " + p.iGz_Width + " " + p.iGz_Heigth + " " + p.iGz_x + " " + p.iGz_y
                + " " + p.iSize_bt + " " + p.iSize_nr + " " + p.iRowSpace_nr + " " + p.iRowSpace_bt + " "
                + p.iRowCharNum_nr + " " + p.iRowCharNum_bt + " " + p.iRowInsideSpace_bt + " "
                + p.iRowInsideSpace_nr + " " + p.iPageUpSpace + " " + p.iPageDownSpace;
    }

    /**
     * Parses one notice item and reports text|title fontSize rowSpace charsPerRow rows
     * insideSpace.
     */
    static String item(String values) {
        PrintSub sub = new PrintSub();
        sub.SetValues(values);
        return sub.sTxt + "|" + sub.bTitle + " " + sub.iFontSize + " " + sub.iRowSpace + " " + sub.iRowCharNum
                + " " + sub.iRowNum + " " + sub.iRowInsideSpace;
    }

    @Test
    public void noticeItems_defaultsFromThePageChineseCountedDouble() {
        // Item defaults are taken from GlobalApp.m_Print, so the page parameters are reset to
        // defaults first.
        GlobalApp.m_Print.SetValues("");
        // Page width 384: a title (30) holds 12 Chinese characters a row, text (20) 19.
        assertEquals("违法停车告知单|true 30 7 12 1 4", item("违法停车告知单~是"));
        // Twenty Chinese characters at 19 a row need 2 rows.
        assertEquals("一二三四五六七八九十一二三四五六七八九十|false 20 7 19 2 4", item("一二三四五六七八九十一二三四五六七八九十~否"));
        // Twenty-four Latin characters count as 12 Chinese ones and fit in one row.
        assertEquals("12345678901234567890 a b|false 20 7 19 1 4", item("12345678901234567890 a b"));
        // Explicit fields in order: flag, font, row space, characters a row, rows, inside space;
        // "TRUE" is taken as a title.
        assertEquals("ABC|true 24 5 10 3 2", item("ABC~TRUE~24~5~10~3~2"));
        // Zero or negative values fall back to the page defaults: font 20, row space 7, 19 a row.
        assertEquals("ABC|false 20 7 19 1 4", item("ABC~否~0~-1~0~0~0"));
        // Sets 5 characters a row for text and 6 for titles, so the same 20 characters now wrap
        // into 4 rows.
        GlobalApp.m_Print.SetValues("384^0^142^127^100^0^30^20^7^7^5^6^4^4^10^35");
        assertEquals("一二三四五六七八九十一二三四五六七八九十|false 20 7 5 4 4", item("一二三四五六七八九十一二三四五六七八九十"));
    }

    @Test
    public void commandBytes_fromTheGeneralPrinterWithParametersAndText() throws Exception {
        PrintTextCmds cmds = new PrintTextCmds();
        // The template's bytes are followed by the two integers, where 0x142 is written as its low
        // byte 42, and then "票" in GBK as C6 B1.
        assertEquals("1D 49 55 41 42 C6 B1", Utils.byte2String(
                cmds.GetCommandBuffer("RG-MLP58", "id", new Integer[] {0x41, 0x142}, "票", "GBK")));
        ArrayList<String> paras = new ArrayList<>();
        paras.add("AB");
        // A string parameter "AB" in US-ASCII is appended after 10 04 01.
        assertEquals("10 04 01 41 42", Utils.byte2String(cmds.GetCommandBuffer("RG-MLP58", "status", paras, "US-ASCII")));
        // An unknown command name returns null.
        assertNull(cmds.GetCommandBuffer("RG-MLP58", "nosuch", null, null, null));
        XMLParser conf = new XMLParser();
        // Config mode reads printer settings: the page width is "384", and a key the printer lacks
        // gives null.
        conf.SetParserType(XMLParser.ParserType.PT_CONFIG);
        assertEquals("384", conf.GetXMLText("RG-MLP58", "pagewidth"));
        assertNull(conf.GetXMLText("RG-MLP58", "usbdevices"));
    }

    @Test
    public void portType_fromTheAddressForm() throws Exception {
        PrintModules modules = new PrintModules("RG-MLP58");
        try (ServerSocket server = new ServerSocket(0)) {
            // A host:port address opens an EthernetPort, which needs the listening socket to be
            // open.
            assertEquals(1, modules.ConnectDevice("127.0.0.1:" + server.getLocalPort()));
            assertTrue(modules.mPortObjects instanceof EthernetPort);
            modules.CloseDevice();
        }
        // A Bluetooth address opens a BluetoothPort.
        assertEquals(1, modules.ConnectDevice(PRINTER));
        assertTrue(modules.mPortObjects instanceof BluetoothPort);
        modules.CloseDevice();
        // The general printer has bluetooth and ethernet only.
        for (String port : new String[] {"usb", "/dev/ttyS1"}) {
            // Other forms return 0 and leave no port object.
            assertEquals(0, modules.ConnectDevice(port));
            assertNull(modules.mPortObjects);
        }
    }

    @Test
    public void ethernetPort_everyChunkInOrderAndTheReaderEndsWithTheConnection() throws Exception {
        EthernetPort port = new EthernetPort();
        try (ServerSocket server = new ServerSocket(0)) {
            // The accepted socket is the printer's end of the connection.
            assertEquals(1, port.OpenPort("127.0.0.1:" + server.getLocalPort()));
            Socket printer = server.accept();
            byte[] buf = new byte[8];
            send(printer, "A", "B", "C");
            // Three separate writes come back together, in order, from one read.
            assertEquals("ABC", new String(buf, 0, port.ReadFromPort(buf)));
            send(printer, "D", "E", "F");
            assertEquals("DEF", new String(buf, 0, port.ReadFromPort(buf, 3)));
            printer.close();
            Thread reader = ReflectionHelpers.getField(port, "mConnectedThread");
            // Closing the printer's end has to stop the connection's reader thread within 2
            // seconds.
            reader.join(2000);
            assertFalse(reader.isAlive());
            port.ClosePort();
        }
    }

    /** Each text arrives as a read of its own. */
    static void send(Socket printer, String... texts) throws Exception {
        // The 150 ms pause lets each write arrive as its own read.
        for (String text : texts) {
            printer.getOutputStream().write(text.getBytes());
            Thread.sleep(150);
        }
    }

    @Test
    public void pageCommands_onAFreshObjectAndAfterClosing() throws Exception {
        PrintModules modules = new PrintModules("RG-MLP58");
        try (ServerSocket server = new ServerSocket(0)) {
            assertEquals(1, modules.ConnectDevice("127.0.0.1:" + server.getLocalPort()));
            Socket printer = server.accept();
            // The timeout makes readFully fail instead of hanging if fewer than 12 bytes arrive.
            printer.setSoTimeout(5000);
            modules.SendCommand(new byte[] {0x41});
            assertEquals(1, modules.setPageStart(384, 200, 0, 0));
            assertEquals(1, modules.setPageEnd(TransferMode.TM_NONE, "labelendpage"));
            byte[] got = new byte[12];
            new DataInputStream(printer.getInputStream()).readFully(got);
            // 41 comes from SendCommand. Then 1B 40 and four zero bytes precede width 384 (80 01)
            // and height 200 (C8 00), low byte first, and the page ends with 0C.
            assertEquals("41 1B 40 00 00 00 00 80 01 C8 00 0C", Utils.byte2String(got));
            modules.CloseDevice();
            // After CloseDevice, both calls return 0 rather than throwing.
            assertEquals(0, modules.setPageEnd(TransferMode.TM_NONE, "labelendpage"));
            assertEquals(0, modules.DirectData(got, 0, 1));
        }
    }

    @Test
    public void bluetoothPort_unnamedPairedPrinterAndAPrinterThatIsOff() throws Exception {
        PrintJobsTest.PrinterSocket.off = true;
        BluetoothPort port = new BluetoothPort();
        // With the printer off, opening returns 0 and the socket's shadow state is left CLOSED.
        assertEquals(0, port.OpenPort(PRINTER));
        Object socket = ReflectionHelpers.getField(port, "mSocket");
        assertEquals("CLOSED", ReflectionHelpers.getField(Shadow.extract(socket), "state").toString());
        PrintJobsTest.PrinterSocket.off = false;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice unnamed = adapter.getRemoteDevice(PRINTER);
        // A bonded device whose name is null still opens, returning 1.
        shadowOf(unnamed).setName(null);
        shadowOf(adapter).setBondedDevices(Collections.singleton(unnamed));
        assertEquals(1, new BluetoothPort().OpenPort(PRINTER));
    }

    @Test
    public void replySplitOverReads_keptWhole() {
        PrintModules modules = new PrintModules("RG-MLP58");
        modules.mPortObjects = port("ABCD".getBytes());
        byte[] buf = new byte[4];
        // Two reads of two bytes fill the 4-byte buffer completely.
        assertEquals(4, modules.directReceive(buf, 1000));
        assertEquals("ABCD", new String(buf));
        // The id reply (55 34 and the four id bytes) after 14 bytes left over.
        modules.mPortObjects = port(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 55, 34, 65, 66, 67, 68});
        // With the expected id bytes set to 65-68, the reply is found past the 14 leftover bytes
        // over ten two-byte reads, and the call returns 2.
        ReflectionHelpers.setField(modules, "cmdParas", new Integer[] {65, 66, 67, 68});
        assertEquals(2, modules.makeQueryStatus(true, 5000));
    }

    /** A paired printer's port whose reply comes two bytes a read. */
    static BluetoothPort port(byte[] reply) {
        BluetoothPort port = new BluetoothPort();
        // Caps every read at two bytes, so a reply is always split across several reads.
        ReflectionHelpers.setField(port, "mInputStream", new ByteArrayInputStream(reply) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 2));
            }
        });
        return port;
    }

    @Test
    public void settingsScreen_entryAndLabelsWhenTheConnectionDoesNotStay() {
        PrintActivity activity = Robolectric.buildActivity(PrintActivity.class).setup().get();
        // The paired printer is listed and chosen; an entry with no comma names the printer, keeps the port.
        activity.mAdSpinner.add("RG-E200");
        // Index 1 because the paired printer is entry 0.
        activity.mSpinner.setSelection(1);
        PrintJobsTest.idle();
        assertEquals("RG-E200", GlobalApp.m_sPrinstName);
        assertEquals(PRINTER, GlobalApp.m_sPrintPort);
        Button link = activity.findViewById(R.id.Button_Link);
        PrintJobsTest.PrinterSocket.off = true;
        link.performClick();
        // A failed connect toasts a message starting "0。" with the name and address, and the link
        // label stays unchanged.
        assertEquals("0。连接打印机失败：RG-E200，地址：" + PRINTER, ShadowToast.getTextOfLatestToast());
        assertEquals("连接打印机", link.getText().toString());
        // Short connections: connected, then closed at once, so the label stays.
        PrintJobsTest.PrinterSocket.off = false;
        // With short connections the name label updates, but the port is closed again at once.
        GlobalApp.m_bPrint_ShortConnect = true;
        link.performClick();
        assertEquals("已连接打印机：RG-E200", ((TextView) activity.findViewById(R.id.Text_PrintName)).getText().toString());
        assertEquals("连接打印机", link.getText().toString());
        assertFalse(GlobalApp.Print_IsOpened());
    }

    @Test
    public void stamp_whenTheFileExistsAndANumberOrTestStamps() throws Exception {
        ApplicationContext app = connect();
        // The stamp file goes in the app's files directory and is named through m_sGzFile.
        File stamp = new File(app.getFilesDir(), "gz.png");
        try (InputStream in = app.getResources().openRawResource(R.drawable.cg)) {
            Files.copy(in, stamp.toPath());
        }
        GlobalApp.m_sGzFile = stamp.getPath();
        // "ABC": rows 10-30, then 7; the number line adds 27; the stamp 127; bottom 35.
        assertEquals(199, page("", true));
        assertEquals(72, page("", false));
        assertEquals(226, page("1", false));
        stamp.delete();
        // With the file deleted, only the number line is added: 72 + 27 = 99, even with the test
        // stamp on.
        assertEquals(99, page("1", true));
    }

    /**
     * A row of Chinese, letters and digits wider than the page (549 dots) is split where the page
     * ends (after 发, 365 dots; 发动 is 385): two lines, each in its own band, printed just as the two
     * parts given as items of their own, so no part is wrapped again or drawn over another.
     */
    @Test
    public void longMixedRow_splitWhereThePageEnds() throws Exception {
        connect();
        assertTrue(GlobalApp.PrintGzd("", "车辆识别代号：LSVAM4187C2184236 发动机号：CKZ093847"));
        // Text 20 with 4 between lines: rows 10-30 and 34-54, then 7; bottom 35.
        assertEquals(96, PrintJobsTest.pageRows());
        PrintJobsTest.assertBands(96, new int[][] {{10, 30}, {34, 54}});
        byte[] page = PrintJobsTest.PrinterSocket.paper.toByteArray();
        PrintJobsTest.PrinterSocket.paper.reset();
        // The same text given as two items, the first with explicit fields not-title, font 20, row
        // space 4, must print identically.
        assertTrue(GlobalApp.PrintGzd("", "车辆识别代号：LSVAM4187C2184236 发~否~20~4^动机号：CKZ093847"));
        assertArrayEquals(PrintJobsTest.PrinterSocket.paper.toByteArray(), page);
    }

    static ApplicationContext connect() {
        ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // Printing reads its context and objects from the app, so both are set before opening the
        // paired printer by address.
        GlobalApp.m_lyPrintContext = app;
        app.setObject();
        GlobalApp.m_sPrinstName = "RG-MLP58";
        assertTrue(GlobalApp.ConnectPrint(PRINTER));
        return app;
    }

    static int page(String sBH, boolean testStamp) throws Exception {
        // Sets the test-stamp flag, clears the paper and prints "ABC" with the given number, so
        // the count returned covers this page only.
        GlobalApp.m_bTestPrint_Gz = testStamp;
        PrintJobsTest.PrinterSocket.paper.reset();
        assertTrue(GlobalApp.PrintGzd(sBH, "ABC"));
        return PrintJobsTest.pageRows();
    }
}
