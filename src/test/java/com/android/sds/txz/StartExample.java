package com.android.sds.txz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import com.android.sds.txz.server.AppServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: the app in its host. Starts the server stand-in at the address of the app's
 * setting, gives the phone its permissions and a GPS fix, launches the manifest's launcher
 * activity, waits for the location and the version reply, then saves a screenshot to
 * target/screens/ and prints the screen's texts. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = Phone.PhoneGeocoder.class)
public class StartExample {
    @After
    public void stopServer() {
        AppServer.stop();
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Phone.start(Uri.parse(context.getString(R.string.server_address)).getPort());
        Phone.grantAll();
        Phone.fix("湖南省", "长沙市", "岳麓区", "麓山路", 112.94, 28.18);

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        Phone.waitFor("the location and the version reply",
                () -> !GlobalApp.m_sGpsSite.isEmpty() && GlobalApp.m_VerSite.equals(GlobalApp.m_sLoginSite));

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screens/" + launcher.getSimpleName() + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + launcher.getSimpleName() + " (" + png + "):\n" + Phone.texts(screen));
    }
}
