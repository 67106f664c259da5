/*
 * Tests the QR scan path of wflrActivity's page bridge under Robolectric. A page call asks for a
 * scan, and scanner() checks the intent the activity started for a result. The test then feeds a
 * result back and checks what the WebView loads or which toast appears. Each test gets a fresh
 * activity from WebHost.open, and the PageLog shadow registered in @Config records every URL the
 * WebView is given.
 */
package com.android.sds.txz;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.sds.txz.activity.ScanActivity;
import com.android.sds.txz.activity.wflrActivity;
import com.android.sds.txz.server.AppServer;
import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebHost.PageLog.class)
public class ScanTest {
    private wflrActivity app;

    @Before
    public void open() throws Exception {
        // StartExample passes the port of the server_address setting here, and this test passes 0;
        // permissions are granted before WebHost.open builds the activity.
        Phone.start(0);
        Phone.grantAll();
        app = WebHost.open(GlobalApp.WFLR_web);
    }

    @After
    public void close() {
        // As an @After method, this runs after every test, whether it passed or failed.
        AppServer.stop();
    }

    /** The scanner the page started, checked to be the app's ScanActivity for a QR code. */
    private Intent scanner() {
        // getNextStartedActivityForResult takes the intent off Robolectric's queue, so each call
        // sees the next scan started; a call with no new scan started gets null and fails at
        // scan.requestCode.
        ShadowActivity.IntentForResult scan = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
        assertEquals(ScanActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals("QR_CODE", scan.intent.getStringExtra(Intents.Scan.FORMATS));
        return scan.intent;
    }

    @Test
    public void scannedPageOfTheSystemOpensInThePage() {
        // Code 26 asks the bridge for a scan and answers "1"; building ScanActivity from the
        // captured intent shows that the intent can start it.
        assertEquals("1", app.DisposeFunction("", "26", "二维码"));
        Intent scan = scanner();
        Robolectric.buildActivity(ScanActivity.class, scan).setup();
        String page = "http://scan.example/wfcx.html?hphm=湘A12345";
        // A result on the allowed host is loaded into the WebView exactly as given, plate text
        // included.
        shadowOf(app).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, page));
        assertEquals(page, shadowOf(WebHost.web(app)).getLastLoadedUrl());
    }

    @Test
    public void otherCodesAreRefusedAndCancelSaysSo() {
        // Code 29 with a scan message also starts a scanner. A foreign URL is refused even when
        // the allowed host appears only in its query, and the WebView stays on the start page.
        assertEquals("1", app.DisposeFunction2("", "29", "扫描二维码", ""));
        shadowOf(app).receiveResult(scanner(), Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "http://pay.example/x"));
        assertEquals("二维码非法: http://pay.example/x", ShadowToast.getTextOfLatestToast());
        app.Scan("二维码");
        shadowOf(app).receiveResult(scanner(), Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "http://pay.example/?from=scan.example"));
        assertEquals("二维码非法: http://pay.example/?from=scan.example", ShadowToast.getTextOfLatestToast());
        assertEquals(GlobalApp.WFLR_web, shadowOf(WebHost.web(app)).getLastLoadedUrl());
        app.Scan("二维码");
        // A cancel arrives with a null data intent and only shows a toast.
        shadowOf(app).receiveResult(scanner(), Activity.RESULT_CANCELED, null);
        assertEquals("扫码取消！", ShadowToast.getTextOfLatestToast());
    }
}
