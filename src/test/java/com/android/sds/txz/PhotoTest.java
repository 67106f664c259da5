/*
 * Robolectric tests of how the page host, wflrActivity, takes pictures and videos for its web
 * page. Each test calls the activity's JavaScript entry points DisposeFunction or DisposeFunction2
 * with a code and arguments, as the page would. It then answers the camera or picker intent the
 * activity started, and reads what the activity sent back through WebHost.calls. Media answers
 * media store queries with the file registered for a uri, and jpeg builds pictures with a chosen
 * EXIF orientation. Results are checked by decoding pixels and by received, which also checks the
 * chunked transfer.
 */
package com.android.sds.txz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;

import com.android.sds.txz.activity.wflrActivity;
import com.android.sds.txz.server.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * NATIVE graphics mode makes Bitmap compress, decode and getPixel work on real pixel data, which
 * the pixel checks below need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WebHost.PageLog.class)
public class PhotoTest {
    /**
     * The page host opened fresh in open(). Its methods are what the page's script calls.
     */
    private wflrActivity app;

    /** The phone's media store as far as the picker's and video camera's uris go: uri → file. */
    public static class Media extends ContentProvider {
        /**
         * Maps a uri string to a file path. media() fills it, and it is static because Robolectric
         * creates the provider itself.
         */
        static final Map<String, String> files = new HashMap<>();

        public boolean onCreate() {
            return true;
        }

        /**
         * Ignores selection and order and returns one row holding the registered path. For a uri
         * never registered, that row holds null.
         */
        public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(columns);
            c.addRow(new Object[]{files.get(uri.toString())});
            return c;
        }

        /**
         * Nothing writes to this store, so the remaining operations answer null or 0.
         */
        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues v) {
            return null;
        }

        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    @Before
    public void open() throws Exception {
        // Puts shared state back and starts the server before the page host opens, so the host
        // sees the fresh URLs.
        Phone.start(0);
        Phone.grantAll();
        app = WebHost.open(GlobalApp.WFLR_web);
        Robolectric.setupContentProvider(Media.class, "media");
    }

    @After
    public void close() {
        AppServer.stop();
    }

    /** A w×h JPEG, green with its top half noise, and this EXIF orientation. */
    private byte[] jpeg(int w, int h, int orientation) throws Exception {
        // Example: 800×600 gives 480000 pixels. The first 240000, rows 0 to 299, are noise and the
        // rest is green.
        int[] pixels = new int[w * h];
        // Fixed seed, so each run builds the same picture.
        Random random = new Random(7);
        for (int i = 0; i < pixels.length; i++) {
            // OR-ing 0xFF000000 makes each noise pixel fully opaque.
            pixels[i] = i < pixels.length / 2 ? random.nextInt() | 0xFF000000 : Color.GREEN;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, out);
        // ExifInterface writes tags into a file, so the JPEG goes through a temp file and is read
        // back with its orientation tag.
        File file = File.createTempFile("shot", ".jpg", app.getCacheDir());
        Files.write(file.toPath(), out.toByteArray());
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return Files.readAllBytes(file.toPath());
    }

    /** What the page got through fn for this id: the chunks joined, after checking their ids and sizes. */
    private String received(String fn, String id) {
        // Runs posted work so the activity's calls to the page have happened before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> calls = WebHost.calls(fn);
        // Each call reads id^n|chunk with n counting from 1, and a last call reads id^完成|.
        // Example: 300 KiB of video is 409600 Base64 chars, sent as chunks of 262144 and 147456
        // and then the end mark.
        assertTrue(fn + " was not called", calls.size() > 1);
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < calls.size() - 1; i++) {
            String chunk = calls.get(i).substring(calls.get(i).indexOf('|') + 1);
            assertEquals(id + "^" + (i + 1), calls.get(i).substring(0, calls.get(i).indexOf('|')));
            // Only the last data chunk may be shorter than 256 KiB.
            assertTrue(chunk.length() == 256 * 1024 || i == calls.size() - 2);
            all.append(chunk);
        }
        assertEquals(id + "^完成|", calls.get(calls.size() - 1));
        // Cleared so a later received in the same test, such as the second shot, checks only the
        // new calls; their ids would not match otherwise.
        WebHost.loaded.clear();
        return all.toString();
    }

    private Uri media(String uri, byte[] bytes) throws Exception {
        // The file sits in the app's external DCIM folder, and its path is what Media returns for
        // the uri.
        File file = File.createTempFile("media", ".bin", app.getExternalFilesDir(Environment.DIRECTORY_DCIM));
        Files.write(file.toPath(), bytes);
        Media.files.put(uri, file.getPath());
        return Uri.parse(uri);
    }

    /** The page asks for a photo; the camera app saves an 800×600 picture taken turned right; what the page got. */
    private byte[] shoot(String id) throws Exception {
        // Code 1 asks for a photo for this id; "1" means the request was taken.
        assertEquals("1", app.DisposeFunction("", "1", id));
        ShadowActivity.IntentForResult camera = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output uri must come from the app's FileProvider so the activity can read back what
        // the camera wrote.
        assertEquals("com.android.sds.txz.fileprovider", output.getAuthority());
        // Writes the picture where the camera app would, then returns RESULT_OK with no data, as a
        // camera given EXTRA_OUTPUT does.
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            out.write(jpeg(800, 600, ExifInterface.ORIENTATION_ROTATE_90));
        }
        shadowOf(app).receiveResult(camera.intent, Activity.RESULT_OK, null);
        String b64 = received("SetImageValue", id);
        // More than 256 KiB of Base64 makes the transfer take several chunks.
        assertTrue("more than one chunk", b64.length() > 256 * 1024);
        return Base64.decode(b64, Base64.NO_WRAP);
    }

    @Test
    public void cameraPictureIsTurnedStampedCompressedAndSentInChunks() throws Exception {
        // Code 28 sets 固定图片压缩率 to 100; the quantization check below relies on it.
        assertEquals("1", app.DisposeFunction2("", "28", "固定图片压缩率", "100"));
        byte[] sent = shoot("photo1");
        // Code 27 reports sizes: the compressed size equals the bytes sent, and the picture is 600
        // wide and 800 tall after the quarter turn of the 800×600 shot.
        assertEquals("1^" + sent.length + "^600^800", app.DisposeFunction("", "27", "拍照压缩图片大小"));
        assertTrue(app.DisposeFunction("", "27", "拍照图片大小").endsWith("^600^800"));
        assertEquals("1^90", app.DisposeFunction("", "27", "图片旋转度数_上次"));
        // ISO-8859-1 maps each byte to one char, so indexOf finds the DQT marker FF DB. Its 64
        // table values start 5 bytes on, after the marker, two length bytes and the table id byte.
        // At quality 100 each value is 1.
        int dqt = new String(sent, "ISO-8859-1").indexOf("\u00ff\u00db");
        for (int i = 0; i < 64; i++) {
            assertEquals("JPEG of quality 100", 1, sent[dqt + 5 + i]);
        }
        // turned right: the picture's green lower half is on the left; the time is stamped at the lower left
        Bitmap photo = BitmapFactory.decodeByteArray(sent, 0, sent.length);
        // x=100 lies in the left 300 columns, which hold the original rows 300 to 599, the green
        // half.
        int g = photo.getPixel(100, 400);
        assertTrue(Color.red(g) < 20 && Color.green(g) > 235 && Color.blue(g) < 20);
        // Counts over x 10 to 249 and y 700 to 799, 24000 pixels in all. Dark pixels have low
        // green, which the green background never has, and white pixels have high red and blue.
        // Both are needed, at more than 3000 and more than 200.
        int dark = 0, white = 0;
        for (int y = 700; y < 800; y++) {
            for (int x = 10; x < 250; x++) {
                int c = photo.getPixel(x, y);
                dark += Color.green(c) < 100 ? 1 : 0;
                white += Color.red(c) > 200 && Color.blue(c) > 200 ? 1 : 0;
            }
        }
        assertTrue("time stamp: " + dark + " dark, " + white + " white", dark > 3000 && white > 200);

        // With 图片自动恢复旋转度数 at -1, the next shot is sent unturned, so its width stays 800.
        assertEquals("1", app.DisposeFunction2("", "28", "图片自动恢复旋转度数", "-1"));
        sent = shoot("photo2");
        assertEquals(800, BitmapFactory.decodeByteArray(sent, 0, sent.length).getWidth());
    }

    @Test
    public void cameraGivingOnlyAThumbnailOrCancelled() throws Exception {
        // When the camera returns only a data thumbnail of 160×120, that thumbnail is what gets
        // sent, at the same width.
        assertEquals("1", app.DisposeFunction("", "1", "thumb"));
        Bitmap thumb = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        thumb.eraseColor(Color.GREEN);
        shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("data", thumb));
        byte[] sent = Base64.decode(received("SetImageValue", "thumb"), Base64.NO_WRAP);
        assertEquals(160, BitmapFactory.decodeByteArray(sent, 0, sent.length).getWidth());

        // A cancelled camera shows no toast; the count before and after must match.
        int toasts = ShadowToast.shownToastCount();
        assertEquals("1", app.DisposeFunction("", "1", "none"));
        shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void pickedPictureIsSentScaledDown() throws Exception {
        // Code 2 opens an image picker. Its answer is a content uri resolved through Media.
        assertEquals("1", app.DisposeFunction("", "2", "pick1"));
        ShadowActivity.IntentForResult picker = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        Uri picked = media("content://media/external/images/media/5", jpeg(2000, 1000, ExifInterface.ORIENTATION_NORMAL));
        shadowOf(app).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // DEFAULT decoding also reads unwrapped Base64, so this works whether or not the sender
        // wraps lines.
        byte[] sent = Base64.decode(received("SetImageValue", "pick1"), Base64.DEFAULT);
        Bitmap photo = BitmapFactory.decodeByteArray(sent, 0, sent.length);
        // A 2000×1000 pick arrives as 1000×500: both sides halved, keeping the 2:1 shape.
        assertEquals(1000, photo.getWidth());
        assertEquals(500, photo.getHeight());
    }

    @Test
    public void recordedAndPickedVideosAreSent() throws Exception {
        // 300 KiB of seeded random bytes. Its Base64 form needs two chunks.
        byte[] video = new byte[300 * 1024];
        new Random(3).nextBytes(video);
        assertEquals("1", app.DisposeFunction("", "3", "video1"));
        ShadowActivity.IntentForResult camera = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.intent.getAction());
        Uri recorded = media("content://media/external/video/media/8", video);
        shadowOf(app).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().setData(recorded));
        // The Base64 sent must equal the file's bytes exactly, so videos are not transcoded.
        assertEquals(Base64.encodeToString(video, Base64.NO_WRAP), received("SetVideoValue", "video1"));

        // Changing one byte makes the second video differ, so a match shows the picked file was
        // read, not the recorded one.
        video[0]++;
        assertEquals("1", app.DisposeFunction("", "4", "video2"));
        ShadowActivity.IntentForResult picker = shadowOf(app).getNextStartedActivityForResult();
        assertEquals("video/mp4", picker.intent.getType());
        Uri picked = media("content://media/external/video/media/9", video);
        shadowOf(app).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(Base64.encodeToString(video, Base64.NO_WRAP), received("SetVideoValue", "video2"));
    }

    @Test
    public void pageTurnsAndStampsPicturesAndReadsTheirTurn() throws Exception {
        byte[] shot = jpeg(200, 100, ExifInterface.ORIENTATION_ROTATE_180);
        String b64 = Base64.encodeToString(shot, Base64.NO_WRAP);
        // Code 27 reads the EXIF turn from Base64 content or from a file path; both give 180 for a
        // tag of ROTATE_180.
        assertEquals("1^180", app.DisposeFunction2("", "27", "图片旋转度数_按内容", b64));
        File file = new File(app.getCacheDir(), "shot.jpg");
        Files.write(file.toPath(), shot);
        assertEquals("1^180", app.DisposeFunction2("", "27", "图片旋转度数_按名称", file.getPath()));

        // Code 29 takes degrees^Base64 and answers a status prefix of two chars and the Base64 of
        // the result. A 270 turn makes 200×100 into 100×200.
        String turned = app.DisposeFunction2("", "29", "图片旋转", "270^" + b64);
        byte[] png = Base64.decode(turned.substring(2), Base64.NO_WRAP);
        Bitmap photo = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(100, photo.getWidth());
        assertEquals(200, photo.getHeight());
        // The pixel at x=80 must be green, so the original green lower half ends up in the right
        // part after the 270 turn.
        assertTrue(Color.green(photo.getPixel(80, 10)) > 235 && Color.red(photo.getPixel(80, 10)) < 20);
        // Empty degrees or a missing picture, meaning no ^ at all, answer status 0 with a message.
        assertEquals("0^旋转度数不能为空", app.DisposeFunction2("", "29", "图片旋转", "^" + b64));
        assertEquals("0^ 图片不能为空", app.DisposeFunction2("", "29", "图片旋转", "90"));

        // Stamping text keeps the size. The count covers x 10 to 89 and y 50 to 99, 4000 pixels of
        // the green half, where pure green has a green channel above 200. More than 400 darker
        // pixels there show the stamped text.
        String stamped = app.DisposeFunction2("", "29", "图片文字叠加_指定文字", "湘A12345^" + b64);
        png = Base64.decode(stamped.substring(2), Base64.NO_WRAP);
        photo = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(200, photo.getWidth());
        int marked = 0;
        for (int y = 50; y < 100; y++) {
            for (int x = 10; x < 90; x++) {
                marked += Color.green(photo.getPixel(x, y)) < 200 ? 1 : 0;
            }
        }
        assertTrue("text band at the lower left of the green half: " + marked, marked > 400);
        assertEquals("0^文字不能为空", app.DisposeFunction2("", "29", "图片文字叠加_指定文字", "^" + b64));
        assertEquals("0^ 图片不能为空", app.DisposeFunction2("", "29", "图片文字叠加_指定文字", "湘A12345"));
    }
}
