/*
 * Checks VersionActivity's update check against the server that Phone.start brings up. Each test
 * sets GlobalApp.m_sLoginSite before building the activity: with 芙蓉区 the reply is 1.1.0, and with
 * 岳麓区 it is 1.0.0, so the site picks the latest version. update() finds the update prompt, and
 * Phone.waitFor is given a description and a condition for each asynchronous step. The newer
 * version is downloaded and handed to the installer, while an equal version gives only a toast.
 */
package com.android.sds.txz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.android.sds.txz.activity.VersionActivity;
import com.android.sds.txz.server.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class VersionTest {
    @Before
    public void start() throws Exception {
        Phone.start(0);
        Phone.grantAll();
    }

    @After
    public void stop() {
        AppServer.stop();
    }

    /**
     * Returns only a dialog that is showing and titled 发现新版本, and null otherwise, so a dismissed
     * prompt or another latest dialog counts as none.
     */
    private static AlertDialog update() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() && "发现新版本".equals(shadowOf(dialog).getTitle()) ? dialog : null;
    }

    @Test
    public void newerVersionIsDownloadedWholeAndHandedToTheInstaller() throws Exception {
        GlobalApp.m_sLoginSite = "湖南省^长沙市^芙蓉区";
        VersionActivity screen = Robolectric.buildActivity(VersionActivity.class).setup().get();
        Phone.waitFor("the update dialog", () -> update() != null);
        assertEquals("当前版本：1.0.0，最新版本：1.1.0", ((TextView) screen.findViewById(R.id.tv_ver)).getText().toString());
        // Dismissing first and then clicking user_help shows that the button brings up a prompt
        // with the same title again.
        update().dismiss();
        screen.findViewById(R.id.user_help).performClick();
        update().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The one-element array lets the lambda store the intent it found, because a lambda can
        // only capture effectively final locals.
        Intent[] installer = new Intent[1];
        Phone.waitFor("the installer", () -> (installer[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, installer[0].getAction());
        assertEquals("application/vnd.android.package-archive", installer[0].getType());
        assertEquals("com.android.sds.txz.fileprovider", installer[0].getData().getAuthority());
        // The installer gets a FileProvider content URI; reading it back through the resolver and
        // comparing it with the txz_1.1.0.apk resource shows that the whole file arrived.
        try (InputStream got = screen.getContentResolver().openInputStream(installer[0].getData());
             InputStream file = AppServer.class.getResourceAsStream("txz_1.1.0.apk")) {
            assertArrayEquals(file.readAllBytes(), got.readAllBytes());
        }
        screen.findViewById(R.id.top_back).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void sameVersionNeedsNoUpdate() throws Exception {
        GlobalApp.m_sLoginSite = "湖南省^长沙市^岳麓区";
        VersionActivity screen = Robolectric.buildActivity(VersionActivity.class).setup().get();
        // This waits on m_VerServer rather than on a dialog, because an equal version shows only a
        // toast.
        Phone.waitFor("the version reply", () -> GlobalApp.m_VerServer.equals("1.0.0"));
        assertEquals("无需更新，已是最新版:1.0.0", ShadowToast.getTextOfLatestToast());
        assertEquals("当前版本：1.0.0，最新版本：1.0.0", ((TextView) screen.findViewById(R.id.tv_ver)).getText().toString());
        assertNull(update());
    }
}
