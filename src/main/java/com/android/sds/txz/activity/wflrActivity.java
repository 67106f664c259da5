/*
 * Hosts a WebView that loads GlobalApp.sWeb_URL and turns this activity into a native bridge for
 * the page under the script name "app". Page script calls DisposeFunction or DisposeFunction2 with
 * a numeric or named code, and DisposeFunctionInside dispatches it to camera, gallery, video,
 * barcode scanning, AMap location, Bluetooth printing, stored settings and version-update actions.
 * Media actions record the target page element id and start another activity; onActivityResult
 * then rotates, optionally stamps, compresses and Base64-encodes the result and pushes it back
 * through javascript: URLs in chunks. Most settings live in static fields here and in GlobalApp,
 * so they are shared by every instance for the life of the process and are read by watermarkBitmap
 * and the photo path long after a settings call wrote them.
 */
package com.android.sds.txz.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.net.http.SslError;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.android.sds.txz.GetPathFromUri4kitkat;
import com.android.sds.txz.GlobalApp;
import com.android.sds.txz.ImageOperate;
import com.android.sds.txz.MyWebViewClient;
import com.android.sds.txz.R;
import com.android.sds.txz.UpdateManager;
import com.android.sds.txz.base.BaseActivity;
import com.android.sds.txz.pojo.HttpResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;
import com.lzy.okhttputils.request.BaseRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import utils.ApplicationContext;

public class wflrActivity extends BaseActivity {
    private Context mContext;
    private UpdateManager mUpdateManager;

    static Handler m_Handler;
    /**
     * Raised just before and lowered just after the external-browser launch in the
     * execute-operation branch of DisposeFunctionInside.
     */
    private static boolean m_bOutSideBrowser = true;
    /**
     * m_iPictueResumeRevolve picks how captured photos are rotated: 0 reads the angle from EXIF, a
     * positive value forces that angle, a negative value skips rotation and decodes through
     * GetBitmap. m_iPictureRevolveDegree keeps the angle last applied, reported by the query
     * "图片旋转度数_上次".
     */
    private static int m_iPictueResumeRevolve = 0, m_iPictureRevolveDegree = 0;
    /**
     * Back-key policy read by onKeyDown: "不处理" swallows the key, a value starting with "页面处理" is
     * handed to the page function AppOutPut, and empty means normal WebView history navigation.
     */
    private static String m_sKey_Back_Conduct = "";
    /**
     * Byte size of ImageOperate.Bitmap2Bytes output and pixel size of the last captured photo,
     * measured before stamping and compression; reported by the query "拍照图片大小".
     */
    private static int m_iCameImage_Size = 0, m_iCameImage_Width = 0, m_iCameImage_Height = 0;
    /**
     * Same three figures after compression, measured by decoding the compressed bytes; reported by
     * the query "拍照压缩图片大小".
     */
    private static int m_iImageCompress_Size = 0, m_iImageCompress_Width = 0, m_iImageCompress_Height = 0;
    /**
     * Alpha from 0 to 255 set on the Paint that draws the watermark bitmap and the text background
     * in watermarkBitmap.
     */
    private static int m_iTextOverlay_Alpha = 200;
    /**
     * Text size chosen by the last watermarkBitmap run; when above 0 it is the starting size of
     * the next fit, so sizing carries over from one photo to the next.
     */
    private static float m_fTextOverlay_TextSize = 0;
    /**
     * Target ratio of stamped text width to image width; the fitting loop runs only for values in
     * (0, 1], so 0.4 aims for text about 40% as wide as the photo.
     */
    private static double m_dTextOverlay_WithScale = 0.4;
    /**
     * When the timestamp is stamped: "压缩前" stamps the full-size bitmap before compression, "压缩后"
     * stamps the bitmap decoded from the compressed bytes; the settings branch accepts only these
     * two.
     */
    private static String m_sTextOverlay_Opportunity = "压缩前";
    /**
     * Colours are packed ARGB ints; the settings branch reads them with Integer.parseInt, so the
     * page must send the signed decimal form of the colour.
     */
    private static int m_iTextOverlay_bgColor = Color.BLACK, m_iTextOverlay_FontColor = Color.WHITE;
    /**
     * "左上角" anchors the text at the top-left offset; any other value, including this default,
     * anchors it to the bottom edge.
     */
    private static String m_sTextOverlay_Site = "左下角";
    /**
     * x is the offset from the left edge; y is the offset from the top or bottom edge depending on
     * m_sTextOverlay_Site.
     */
    private static int m_iTextOverlay_x = 10, m_iTextOverlay_y = 15;

    /**
     * m_bLoadError marks the page being loaded as failed, m_bOldLoadError carries the previous
     * page's outcome into onPageStarted, m_bCloseAndExit makes finish end the whole process, and
     * m_bGlobalAppInit gates GlobalApp.init in onCreate.
     */
    public static boolean m_bLoadError = false, m_bOldLoadError = false, m_bCloseAndExit = false, m_bGlobalAppInit = true;
    /**
     * Scan sets this to "扫描二维码"; onActivityResult then treats any request code other than the four
     * media codes as a possible scan result, and because the field is static it stays set for
     * later activities.
     */
    public static String m_sType = "";
    public static String btPrintList = "";
    /**
     * Registered in onCreate for discovery and bonding broadcasts and unregistered in onDestroy;
     * the receiver is given this activity.
     */
    private final BroadcastReceiver m_btReceiver = new BtPrintReceiver(this);

    /**
     * Screen scale factor from ComputFontSize, the smaller of width/480 and height/800.
     */
    public static float m_iFontRatio = 0;
    /**
     * Base overlay text size, 30 scaled by m_iFontRatio; watermarkBitmap starts from it until a
     * fitted size has been stored.
     */
    public static int m_iTextSize = 0;

    /**
     * Absolute path of the capture target used on SDK 30 and above, written by saveFileName_R and
     * read back in onActivityResult.
     */
    String m_PicFile_R = null;

    /**
     * Decides whether an SSL error counts as a failed page: when true m_bLoadError is cleared so
     * the view stays visible.
     */
    public boolean m_bSSLError_GoOnList = false;
    /**
     * m_sLoadUrl is the main page being loaded, compared with failing URLs; m_sErrorUrl is the
     * accumulated error report; m_sErrorUrl_SaveUser is the device id for which errors are
     * recorded.
     */
    public String m_sLoadUrl = "", m_sErrorUrl = "", m_sErrorUrl_SaveUser = "";
    /**
     * Set by finish; the location listener and SendGps check it so no work continues after the
     * activity closes.
     */
    public boolean m_bClose = false;
    private Handler handler = null;

    private int m_iRequestCode = 321;
    /**
     * Permission set used by the dialog-driven request path, together with m_iRequestCode.
     */
    private String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Marks the activity closed and stops location updates before leaving; when m_bCloseAndExit is
     * set the process is killed and super.finish is never reached.
     */
    @Override
    public void finish() {
        m_bClose = true;
        if (mLocationClient != null) {
            mLocationClient.stopLocation();
            mLocationClient.onDestroy();
        }
        if (m_bCloseAndExit) {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
        super.finish();
    }

    /**
     * Page entry for picking an image: missing permissions are requested without waiting for the
     * answer, the page element id is stored, and "1" returns at once; the image reaches the page
     * later through onActivityResult code 2 and SetImageValue.
     */
    @JavascriptInterface
    public String SelectImage(final String sImageID) {
        init_permission("");
        m_sImageID = sImageID;
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        intent.putExtra("scale", true);
        intent.putExtra("crop", true);
        // The picker result is read from the returned data URI, not from this temp file.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, CreateTempImgPath());
        startActivityForResult(intent, ACTIVITY_RESULT_IMAGE_SELECT);
        return "1";
    }

    /**
     * Recreates an empty cg.jpg in the app-specific Pictures folder and records its path in
     * m_PicFile_R; if creation throws, the half-built File is still returned.
     */
    private File saveFileName_R() {

        final File newFolder = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        final String name = "cg.jpg";
        String filename = newFolder + "/" + name;
        File file = new File(filename);
        if (file.exists()) {
            file.delete();
        }

        File ji = null;
        try {
            ji = new File(filename);
            ji.createNewFile();
            m_PicFile_R = ji.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ji;
    }

    /**
     * Capture path for SDK 30 and above: the file is shared as a content URI through the
     * FileProvider authority, and the write grant lets the camera app write into it. When no file
     * is available no camera starts, yet "1" is still returned.
     */
    public String Camera_R() {
        Intent takePictureIntent = new Intent("android.media.action.IMAGE_CAPTURE");
        takePictureIntent.addCategory("android.intent.category.DEFAULT");
        File photoFile = null;
        photoFile = saveFileName_R();
        if (photoFile != null) {
            //获取photoFile的Uri
            Uri photoURI = FileProvider.getUriForFile(getApplicationContext(), "com.android.sds.txz.fileprovider", photoFile);
            takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            startActivityForResult(takePictureIntent, ACTIVITY_RESULT_IMAGE_CAPTURE);
        }
        return "1";
    }

    /**
     * Page entry for taking a photo; the element id is stored before launch so onActivityResult
     * knows which page element to fill.
     */
    @JavascriptInterface
    public String Camera(final String sImageID) {
        init_permission("");
        m_sImageID = sImageID;

        // From SDK 30 the app-specific file and FileProvider URI of Camera_R replace the fixed
        // /sdcard path.
        if (Build.VERSION.SDK_INT >= 30) {
            return Camera_R();
        }

        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        intent.addCategory("android.intent.category.DEFAULT");
        // The old file is deleted first so an empty or missing file after return shows that
        // nothing was written, which onActivityResult uses to fall back to the returned intent.
        File file = new File(m_PicFile);
        if (file.exists()) file.delete();
        Uri uri = Uri.fromFile(file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(intent, ACTIVITY_RESULT_IMAGE_CAPTURE);

        return "1";
    }

    public String CameraVideo(String sVideoID) {
        init_permission("");
        m_sVideoID = sVideoID;
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        File file = new File(m_VideoFile);
        if (file.exists()) file.delete();
        Uri uri = Uri.fromFile(file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(intent, ACTIVITY_RESULT_VIDEO_CAPTURE);

        return "1";
    }

    /**
     * Reached through DisposeFunction code 4; limits the picker to video/mp4 and clears the fixed
     * video file before launch.
     */
    public String SelectVideo(String sVideoID) {
        init_permission("");
        m_sVideoID = sVideoID;
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("video/mp4");
        File file = new File(m_VideoFile);
        if (file.exists()) file.delete();
        Uri uri = Uri.fromFile(file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(intent, ACTIVITY_RESULT_VIDEO_SELECT);
        return "1";
    }

    /**
     * Creates an empty oil_temp.jpg at the root of external storage and returns its file URI; an
     * IOException during creation is ignored and the URI is returned anyway.
     */
    private Uri CreateTempImgPath() {
        File imageFile = new File(Environment.getExternalStorageDirectory(), "oil_temp.jpg");
        if (imageFile.exists()) {
            imageFile.delete();
        }
        try {
            imageFile.createNewFile();
        } catch (IOException exception) {

        }
        return Uri.fromFile(imageFile);
    }

    /**
     * 提示用户该请求权限的弹出框
     */
    public void showDialogTipUserRequestPermission() {

        new AlertDialog.Builder(this)
                .setTitle("存储权限不可用")
                .setMessage("由于应用需要获取存储空间，为你存储照片信息；\n否则，您将无法正常使用应用")
                .setPositiveButton("立即开启", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startRequestPermission();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).setCancelable(false).show();

    }

    /**
     * 提示用户该请求权限的弹出框
     */
    public void showDialogTipUserRequestPermission(String _sTitle, String _sMessage) {
        new AlertDialog.Builder(this)
                .setTitle(_sTitle)
                .setMessage(_sMessage + "\n否则，您将无法正常使用应用")
                .setPositiveButton("立即开启", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startRequestPermission(permissions, m_iRequestCode);
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).setCancelable(false).show();
    }

    /**
     * 显示提示
     */
    public void showDialogTip(String _sTitle, String _sMessage) {
        new AlertDialog.Builder(this)
                .setTitle(_sTitle)
                .setMessage(_sMessage)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setCancelable(false).show();
    }

    /**
     * 请求权限
     */
    private void startRequestPermission(String[] _permissions, int _iRequestCode) {
        if (Build.VERSION.SDK_INT >= 23) {
            requestPermissions(_permissions, _iRequestCode);
        }
    }

    /*请求权限*/
    private void startRequestPermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            requestPermissions(permissions, m_iRequestCode);
        }
    }

    /**
     * Sets up the screen, clears all web session data, asks for permissions, initialises shared
     * state, configures the WebView and its client, registers the Bluetooth receiver and computes
     * the overlay font size, in that order.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_wflr);

            PackageManager packageManager = getPackageManager();
            ApplicationInfo applicationInfo = null;
            applicationInfo = packageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // The app label is later matched against city names by the "使用单位" query.
            GlobalApp.m_sAppName = packageManager.getApplicationLabel(applicationInfo).toString();
            //清理webview缓存数据

            CookieSyncManager.createInstance(getApplicationContext());
            // Cookies and web storage are wiped on every creation, so each start of this activity
            // begins with no page session.
            CookieManager cookieManager = CookieManager.getInstance();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.removeSessionCookies(null);
                cookieManager.removeAllCookie();
                cookieManager.flush();
            } else {
                cookieManager.removeSessionCookies(null);
                cookieManager.removeAllCookie();
                CookieSyncManager.getInstance().sync();
            }
            WebStorage.getInstance().deleteAllData();
        } catch (Exception err) {
            // Any failure in the block above only shows a toast; setup continues.
            Toast.makeText(this.getApplicationContext(), "err:" + err.getMessage(), Toast.LENGTH_LONG).show();
        }

        // The request is asynchronous, so onCreate carries on before the user answers.
        if (Build.VERSION.SDK_INT >= 23) {
            init_permission("");
        }

        if (Build.VERSION.SDK_INT >= 26) {
            // Checks whether the user has allowed this app to install packages, which the update
            // flow through UpdateManager needs.
            boolean installAllowed = wflrActivity.this.getPackageManager().canRequestPackageInstalls();
            if (!installAllowed) {
                ActivityCompat.requestPermissions(wflrActivity.this, new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, 3);
            }
        }

        // Fills GlobalApp.m_Ver once per process.
        GetSystemVer();

        if (m_bGlobalAppInit) {
            GlobalApp.init(this);
        }
        if (GlobalApp.m_bDetectFileUriExposure == false) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            builder.detectFileUriExposure();
            GlobalApp.m_bDetectFileUriExposure = true;
            ButterKnife.bind(this);
        }

        //1、======================================WebView的声明与属性设置到loadUrl之前======================================
        webView = (WebView) findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        // Script and DOM storage are needed by the page that drives the bridge; the AppCache
        // settings keep up to 8 MB in the app cache folder.
        settings.setJavaScriptEnabled(true); // 设置支持JS
        settings.setDomStorageEnabled(true);// 设置支持本地存储

        //以下代码用以保持缓存
        settings.setAppCacheMaxSize(8 * 1024 * 1024);//AppCache单位是字节
        settings.setAllowFileAccess(true);
        settings.setAppCacheEnabled(true);//是否使用缓存
        String appCachePath = getApplication().getCacheDir().getAbsolutePath();
        settings.setAppCachePath(appCachePath);//设置AppCache路径
        settings.setDatabaseEnabled(true);//启动或禁用WebSQL访问。
        settings.setJavaScriptCanOpenWindowsAutomatically(true);//js中的window.open定义可用
        //以上代码用以保持缓存

        webView.setWebChromeClient(new WebChromeClient());
        // Exposes this activity to page script as "app"; only methods marked @JavascriptInterface
        // are callable, for example app.DisposeFunction(...).
        webView.addJavascriptInterface(this, "app");
        webView.loadUrl(GlobalApp.sWeb_URL);
        webView.setWebViewClient(new MyWebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A link leaves the WebView when its host matches neither the System_URL host nor
                // the current page host; a URL with no host is also sent out. String.valueOf turns
                // a null current URL into "null" so parsing does not throw.
                String sHost = Uri.parse(url).getHost();
                if (sHost == null || !(sHost.equals(Uri.parse(GlobalApp.System_URL).getHost()) || sHost.equals(Uri.parse(String.valueOf(view.getUrl())).getHost()))) {
                    try {
                        // A failure such as no app to handle the link is only logged; true is
                        // returned either way so the WebView does not load it.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                // Kept in the WebView; the URL is recorded so error callbacks can tell a main-page
                // failure from a failing sub-resource.
                m_sLoadUrl = url;

                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                m_sLoadUrl = url;

                m_bLoadError = false;
                if (m_bOldLoadError) {
                    view.setVisibility(View.GONE);
                } else {
                    view.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (m_bLoadError) {
                    view.setVisibility(View.GONE);
                } else {
                    view.setVisibility(View.VISIBLE);
                }
                m_bOldLoadError = m_bLoadError;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (m_sLoadUrl.equals(failingUrl)) {
                    m_bLoadError = true;
                }

                SaveErrorUrl(m_sLoadUrl, failingUrl);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);

                if (m_bSSLError_GoOnList) {
                    m_bLoadError = false;
                } else {
                    m_bLoadError = true;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(wflrActivity.this);
                builder.setMessage("异常发生，是否继续？");
                builder.setPositiveButton("continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.show();
            }

            //覆盖onReceivedHttpError，用以获取所有加载失败情况
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);

                String url = request.getUrl().toString();
                if (m_sLoadUrl.equals(url)) {
                    m_bLoadError = true;
                }

                SaveErrorUrl(m_sLoadUrl, url);
            }

            @TargetApi(23)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                String url = request.getUrl().toString();
                if (m_sLoadUrl.equals(url)) {
                    m_bLoadError = true;
                }

                SaveErrorUrl(m_sLoadUrl, url);
            }
        });
        // Listens for found devices, bond changes and discovery end; the matching unregister is in
        // onDestroy.
        IntentFilter btFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        btFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        btFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(m_btReceiver, btFilter);
        Log.d("debug", "base-Init:OK");
        // Sets m_iTextSize, the starting size for stamped text.
        ComputFontSize();
        // When a launcher set m_sType to the creation-time scan marker, a QR scan starts straight
        // away.
        if (m_sType == "扫描二维码_创建时") {
            Scan("二维码");
        }
    }

    /**
     * Records errors only when m_sErrorUrl_SaveUser is set and equals this device's id, computed
     * lazily. Each page gets one header line and each failing URL is added once; for page P
     * failing r1, r1, r2 the report becomes "P含有以下错误资源：\r\nr1\r\nr2". The duplicate test is a
     * substring search, so a URL contained in one already listed is also skipped.
     */
    private void SaveErrorUrl(String sLoadUrl, String sErrorUrl) {
        if (m_sErrorUrl_SaveUser.isEmpty() == false) {
            if (GlobalApp.m_sDeviceId.isEmpty()) {
                GlobalApp.m_sDeviceId = getDeviceId_2();
            }

            if (m_sErrorUrl_SaveUser.equals(GlobalApp.m_sDeviceId)) {
                if (m_sErrorUrl.indexOf(sLoadUrl + "含有以下错误资源：") < 0) {
                    if (m_sErrorUrl.isEmpty() == false) {
                        m_sErrorUrl = m_sErrorUrl + "\r\n\r\n";
                    }
                    m_sErrorUrl = m_sErrorUrl + sLoadUrl + "含有以下错误资源：";
                }
                if (m_sErrorUrl.indexOf(sErrorUrl) < 0) {
                    m_sErrorUrl = m_sErrorUrl + "\r\n" + sErrorUrl;
                }

            }
        }
    }

    //------------------------------------------------------------------------------------------------------
    //设备及权权限
    //------------------------------------------------------------------------------------------------------
    private void init_permission(String sOnePermission) {
        //需要检测的权限
        String[] permissions;
        if (sOnePermission.isEmpty()) {
            permissions = new String[]{
                    Manifest.permission.REQUEST_INSTALL_PACKAGES,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.CAMERA
                    , Manifest.permission.BLUETOOTH_PRIVILEGED
                    , Manifest.permission.MANAGE_EXTERNAL_STORAGE
            };
        } else {
            permissions = new String[]{sOnePermission};
        }

        //需要申请的权限
        List<String> mPermissionList = new ArrayList<>();

        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permissions[i]);
            }
        }
        //未授予的权限为空，表示都授予了
        if (!mPermissionList.isEmpty()) {//请求权限方法
            String[] _permissions = mPermissionList.toArray(new String[mPermissionList.size()]);//将List转为数组
            ActivityCompat.requestPermissions(this, _permissions, 101);
        }
    }

    /**
     * Request codes for the four media activities; onActivityResult checks them before any scan
     * handling.
     */
    public final int ACTIVITY_RESULT_IMAGE_SELECT = 2;
    public final int ACTIVITY_RESULT_IMAGE_CAPTURE = 3;
    public final int ACTIVITY_RESULT_VIDEO_SELECT = 0;
    public final int ACTIVITY_RESULT_VIDEO_CAPTURE = 1;

    /**
     * Fixed capture targets used below SDK 30; every capture overwrites the previous file.
     */
    String m_PicFile = "/sdcard/cg.jpg";
    String m_VideoFile = "/sdcard/cg.mp4";
    /**
     * Page element ids sent back as the prefix of each chunk id in OutPutValues_JS.
     */
    String m_sImageID = "", m_sVideoID = "";

    /**
     * Marks m_sType so onActivityResult routes the result to the ZXing parser; "一维码" selects the
     * one-dimensional formats and any other value scans QR codes only, using the app's
     * ScanActivity as the camera screen.
     */
    @JavascriptInterface
    public void Scan(String _sType) {
        m_sType = "扫描二维码";
        IntentIntegrator integrator = new IntentIntegrator(this);

        if ("一维码".equals(_sType)) {
            integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);//扫描一维码
        } else {
            integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);//只扫描二维码
        }

        integrator.setCaptureActivity(com.android.sds.txz.activity.ScanActivity.class);//设置自定义的activity
        integrator.setPrompt("开始扫描，请对准"); //底部的提示文字
        integrator.setCameraId(0);  //前置或者后置摄像头
        integrator.setBeepEnabled(true); //扫描成功的「哔哔」声
        integrator.setBarcodeImageEnabled(true);
        integrator.initiateScan();
    }

    //------------------------------------------------------------------------------------------------------
    //定位
    //------------------------------------------------------------------------------------------------------
    private AMapLocationClient mLocationClient = null;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (Build.VERSION.SDK_INT < 21) {
            CookieSyncManager.createInstance(this);
            CookieSyncManager.getInstance().sync();
        }
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
        //缓存、cookie结束

        unregisterReceiver(m_btReceiver);
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        webView.getSettings().setJavaScriptEnabled(false);
        webView.clearCache(true);
    }

    /**
     * Shared scratch value written by many bridge methods; the posted toasts read it when they
     * run, so they show whatever was written last, not the value at the time of posting.
     */
    String sResult = "";

    /*
     * 获取当前程序的版本号
     */
    public boolean GetSystemVer() {
        if (GlobalApp.m_Ver.equals("")) {
            //获取packagemanager的实例
            PackageManager packageManager = getPackageManager();
            //getPackageName()是你当前类的包名，0代表是获取版本信息
            PackageInfo packInfo = null;
            try {
                packInfo = packageManager.getPackageInfo(getPackageName(), 0);
                GlobalApp.m_Ver = packInfo.versionName;
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Assigned in onCreate; every method that loads script or posts to it assumes onCreate has
     * run.
     */
    WebView webView = null;

    /**
     * A second bridge class with two script methods; showToast shows a fixed "text" toast, then
     * the argument, then a posted toast built from sResult.
     */
    private final class JSInterface {
        @JavascriptInterface
        public void showToast(String text) {
            Toast.makeText(wflrActivity.this, "text", Toast.LENGTH_LONG).show();
            Toast.makeText(wflrActivity.this.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
            sResult = text;
            Handler hd = new Handler(Looper.getMainLooper());
            hd.post(new Runnable() {
                public void run() {
                    Toast.makeText(wflrActivity.this.getApplicationContext(), "showToast:" + sResult, Toast.LENGTH_LONG).show();
                }
            });
        }

        @JavascriptInterface
        public void showJsText(String text) {
            // The text is placed between single quotes without escaping, so it must not contain
            // quotes, backslashes or line breaks.
            webView.loadUrl("javascript:jsText('" + text + "')");
        }
    }


    /**
     * Posted to the WebView's thread, where WebView methods must be called, and sent in chunks
     * under the stored image id.
     */
    private void SetJsImageValue(final String _base64) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                OutPutValues_JS("SetImageValue", m_sImageID, _base64);
            }
        });
    }

    /**
     * Sends one value to a page function on the WebView's thread.
     */
    private void OutPut_JS(final String _sName, final String _sValue) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                OutPutValue_JS(_sName, _sValue);
            }
        });
    }

    /**
     * Same as SetJsImageValue but addressed with the stored video id and the page function
     * SetVideoValue.
     */
    private void SetJsVideoValue(final String _base64) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                OutPutValues_JS("SetVideoValue", m_sVideoID, _base64);
            }
        });
    }

    /**
     * Splits the value into pieces of at most 262144 characters and calls the page function once
     * per piece with id "<id>^1", "<id>^2" and so on, then once more with "<id>^完成" and an empty
     * value to mark the end. A 600000-character value is sent as 0-262144, 262144-524288 and
     * 524288-600000, then the end marker; an empty value sends only the end marker.
     */
    public void OutPutValues_JS(String _sName, String _sID, String _sValue) {
        String sMessage = _sValue.length() + "。";
        String sTempID = "", sMessage2 = "";
        int x = 0, y = 0, iLen = 0, m = 1024 * 256, index = 1;
        iLen = _sValue.length();
        // 分段传给页面，每段最多256K字符
        while (y < iLen) {
            x = y;
            // The last piece ends exactly at iLen.
            if (iLen < y + m) {
                y = y + (iLen - y);
            } else {
                y = y + m;
            }
            String txt = _sValue.substring(x, y);
            sMessage += x + "-" + y + "。";
            sTempID = _sID + "^" + index;
            sMessage2 += sTempID + "。";
            webView.loadUrl("javascript:" + _sName + "('" + sTempID + "','" + txt + "')");
            index++;
        }
        sTempID = _sID + "^完成";
        webView.loadUrl("javascript:" + _sName + "('" + sTempID + "','')");
    }


    /**
     * One call with the value as first argument and an empty second argument, so the value must
     * not contain single quotes.
     */
    public void OutPutValue_JS(String _sName, String _sValue) {
        webView.loadUrl("javascript:" + _sName + "('" + _sValue + "','')");
    }

    // 返回键监听
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.getUrl().toLowerCase().indexOf("about:blank") >= 0) {
                finish();
            } else {
                if (m_sKey_Back_Conduct.equals("不处理")) {
                    return true;
                } else if (m_sKey_Back_Conduct.indexOf("页面处理") == 0) {
                    OutPut_JS("AppOutPut", m_sKey_Back_Conduct);
                    return true;
                } else {
                    // If the URL reported after going back is about:blank the activity closes as
                    // well.
                    if (webView.canGoBack()) {
                        webView.goBack();
                        if (webView.getUrl().toLowerCase().indexOf("about:blank") >= 0) {
                            finish();
                        }
                        return true;
                    } else {
                        finish();
                    }
                }
            }
        }
        // Other keys, and back presses that ended in finish, go to the default handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Uses the forced angle when nonzero, otherwise the EXIF angle of the file, records it for
     * later queries and returns a rotated copy of the fully decoded file; an EXIF value of
     * ROTATE_90 gives 90 degrees.
     */
    private Bitmap GetBitmap_rotaingDegree(int iPictueResumeRevolve, String strFilePath) {
        int angle;
        if (iPictueResumeRevolve != 0) {
            angle = iPictueResumeRevolve;
        } else {
            angle = wflrActivity.readPictureDegree(strFilePath);
        }
        m_iPictureRevolveDegree = angle;
        Bitmap bitmapori = BitmapFactory.decodeFile(strFilePath);//bitmapori是源bitmap
        Bitmap photo = wflrActivity.rotaingImageView(angle, bitmapori);
        return photo;
    }

    /**
     * Up to Android Q the file is decoded with the given options; later versions open it through
     * the content resolver and decode the descriptor without those options. Returns null when
     * decoding or opening fails.
     */
    private Bitmap GetBitmap(String path, BitmapFactory.Options picOptions) {
        Bitmap img = null;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            img = BitmapFactory.decodeFile(path, picOptions);
        } else {
            ContentResolver contentResolver = OkHttpUtils.getContext().getContentResolver();
            ParcelFileDescriptor fd = null;
            try {
                fd = contentResolver.openFileDescriptor(Uri.fromFile(new File(path)), "r");
                if (fd != null) {
                    img = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor());
                    fd.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return img;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            Log.d("debug", "base-onActivityResult:" + requestCode + "," + resultCode);
            // Picked images are read from the path behind the returned URI and sent as Base64
            // without rotation, stamping or compression.
            if (requestCode == ACTIVITY_RESULT_IMAGE_SELECT) {
                if (data != null && (data.getData() != null)) {
                    Log.d("debug", "filepath:" + data.getData().toString());
                    Log.d("debug", "test1:" + data.getData().getAuthority());
                    Log.d("debug", "test2:" + data.getData().getPath());

                    String strFilePath = GetPathFromUri4kitkat.getPath(this, data.getData());
                    byte[] bytes = ImageOperate.decodeBitmap(strFilePath);

                    String strImg = Base64.encodeToString(bytes, Base64.DEFAULT);
                    Log.d("debug", "base64:" + strImg);
                    SetJsImageValue(strImg);
                }
            } else if (requestCode == ACTIVITY_RESULT_IMAGE_CAPTURE) {
                // The capture target depends on which Camera path launched the camera.
                String strFilePath = m_PicFile;
                if (Build.VERSION.SDK_INT >= 30) {
                    strFilePath = m_PicFile_R;
                }

                File vFile = new File(strFilePath);
                // When the camera left the target file empty but returned a URI, the file behind
                // that URI is used instead.
                if (vFile.length() == 0 && data != null && data.getData() != null) {
                    strFilePath = GetPathFromUri4kitkat.getPath(this, data.getData());
                    vFile = new File(strFilePath);
                }
                if (vFile.length() > 0) {
                    Bitmap photo = null;
                    if (photo == null) {
                        BitmapFactory.Options picOptions = new BitmapFactory.Options();
                        picOptions.inSampleSize = 1;
                        picOptions.inPreferredConfig = Bitmap.Config.ARGB_4444;
                        // A non-negative setting rotates by the forced or EXIF angle; a negative
                        // one decodes with 4444 colour and no rotation.
                        if (m_iPictueResumeRevolve >= 0) {
                            photo = GetBitmap_rotaingDegree(m_iPictueResumeRevolve, strFilePath);
                        }else {
                            photo = GetBitmap(strFilePath, picOptions);
                        }
                    }
                    if (photo == null) {
                        Toast.makeText(getApplicationContext(), "Error：photo is null", Toast.LENGTH_LONG).show();
                        return;
                    }
                    Log.d("debug", "result:" + photo.getWidth() + "," + photo.getHeight());
                    // Size figures are taken from the rotated, unstamped photo.
                    byte[] bytesTest = ImageOperate.Bitmap2Bytes(photo);
                    m_iCameImage_Size = bytesTest.length;
                    m_iCameImage_Width = photo.getWidth();
                    m_iCameImage_Height = photo.getHeight();

                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date date = new Date(System.currentTimeMillis());

                    Bitmap newPhoto;
                    // In "压缩前" mode the capture time is drawn onto the full-size photo before
                    // compression.
                    if (m_sTextOverlay_Opportunity.equals("压缩前") == true) {
                        newPhoto = wflrActivity.watermarkBitmap(photo, null, simpleDateFormat.format(date));
                    }else {
                        newPhoto = photo;
                    }
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // A fixed quality of 0 or more wins; otherwise quality is 40000 divided by the
                    // photo size in KB, times the ratio, with integer division. A 2000 KB photo
                    // with ratio 1 gives 20, a 500 KB photo gives 80. The value is stored in
                    // GlobalApp, so the thumbnail path below reuses it.
                    int m_FixCompressQuality = GlobalApp.m_FixCompressQuality;
                    if (GlobalApp.m_FixCompressQuality >= 0) {
                        GlobalApp.m_CompressQuality = GlobalApp.m_FixCompressQuality;
                    } else {
                        GlobalApp.m_CompressQuality = 40000 / (bytesTest.length / 1024) * GlobalApp.m_CompressQuality_ratio;
                    }
                    newPhoto.compress(GlobalApp.m_CompressFormat, GlobalApp.m_CompressQuality, baos);
                    byte[] bytes = baos.toByteArray();

                    if (bytes != null) {
                        // The compressed bytes are decoded to measure the compressed size and to
                        // stamp afterwards; in "压缩后" mode the page receives a re-encoding of the
                        // stamped bitmap instead of the compressed bytes.
                        photo = BitmapFactory.decodeByteArray(bytes, 0, bytes.length); // bitmap被压缩
                        m_iImageCompress_Size = bytes.length;
                        m_iImageCompress_Width = photo.getWidth();
                        m_iImageCompress_Height = photo.getHeight();

                        if (m_sTextOverlay_Opportunity.equals("压缩后") == true) {
                            newPhoto = wflrActivity.watermarkBitmap(photo, null, simpleDateFormat.format(date));
                            bytes = ImageOperate.Bitmap2Bytes(newPhoto);
                        }
                    }
                    // NO_WRAP keeps the Base64 on one line so it fits inside the single-quoted
                    // script string.
                    String strImg = Base64.encodeToString(bytes, Base64.NO_WRAP);
                    SetJsImageValue(strImg);
                } else {
                    // With no file and no URI, the camera's small preview bitmap in the "data"
                    // extra is used; missing extras end with an error toast.
                    if (data != null) {
                        if (data.getData() == null) {
                            if (data.getExtras() == null) {
                                Toast.makeText(getApplicationContext(), "err****", Toast.LENGTH_LONG).show();
                                return;
                            }
                            Bitmap photo = (Bitmap) data.getExtras().get("data");
                            Log.d("debug", "result:" + photo.getWidth() + "," + photo.getHeight());

                            byte[] bytesTest = ImageOperate.Bitmap2Bytes(photo);

                            // The preview is written to the capture path first so EXIF-based
                            // rotation has a file to read.
                            if (m_iPictueResumeRevolve >= 0) {
                                GlobalApp.SaveImage(bytesTest, strFilePath);
                                photo = GetBitmap_rotaingDegree(m_iPictueResumeRevolve, strFilePath);
                                bytesTest = ImageOperate.Bitmap2Bytes(photo);
                            }

                            m_iCameImage_Size = bytesTest.length;
                            m_iCameImage_Width = photo.getWidth();
                            m_iCameImage_Height = photo.getHeight();

                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            Date date = new Date(System.currentTimeMillis());

                            Bitmap newPhoto;
                            if (m_sTextOverlay_Opportunity.equals("压缩前") == true) {
                                newPhoto = wflrActivity.watermarkBitmap(photo, null, simpleDateFormat.format(date));
                            }else {
                                newPhoto = photo;
                            }
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            // Reuses the quality stored by the last full-size capture or by the
                            // settings code 21.
                            newPhoto.compress(GlobalApp.m_CompressFormat, GlobalApp.m_CompressQuality, baos);
                            byte[] bytes = baos.toByteArray();

                            if (bytes != null) {
                                photo = BitmapFactory.decodeByteArray(bytes, 0, bytes.length); // bitmap被压缩
                                m_iImageCompress_Size = bytes.length;
                                m_iImageCompress_Width = photo.getWidth();
                                m_iImageCompress_Height = photo.getHeight();

                                if (m_sTextOverlay_Opportunity.equals("压缩后") == true) {
                                    newPhoto = wflrActivity.watermarkBitmap(photo, null, simpleDateFormat.format(date));
                                    bytes = ImageOperate.Bitmap2Bytes(newPhoto);
                                }
                            }
                            String strImg = Base64.encodeToString(bytes, Base64.NO_WRAP);
                            SetJsImageValue(strImg);
                        } else {
                            // A returned URI with no file written is sent as the raw file bytes,
                            // without rotation, stamping or compression.
                            Log.d("debug", "ddddddddd");
                            String strFilePath1 = ImageOperate.getRealFilePath(this, data.getData());
                            byte[] bts = File2byte(strFilePath1);
                            String strImg = Base64.encodeToString(bts, Base64.NO_WRAP);
                            SetJsImageValue(strImg);
                        }
                    }
                }
            } else if (requestCode == ACTIVITY_RESULT_VIDEO_CAPTURE) {
                try {
                    // The returned URI's path is preferred, falling back to the fixed video file
                    // when that path does not exist; the whole file is read into memory and
                    // Base64-encoded, and an empty read sends an empty value that yields only the
                    // end marker.
                    String strFilePath = data != null && data.getData() != null ? GetPathFromUri4kitkat.getPath(this, data.getData()) : m_VideoFile;
                    File vFile = new File(strFilePath);
                    if (vFile.exists() == false) {
                        strFilePath = m_VideoFile;
                        vFile = new File(strFilePath);
                    }
                    if (vFile.exists()) {
                        String strVideo = "";
                        byte[] bytes = File2byte(vFile);
                        if (bytes != null && bytes.length > 0) {
                            strVideo = Base64.encodeToString(bytes, Base64.NO_WRAP);
                        }
                        SetJsVideoValue(strVideo);
                        Log.d("debug", "videoEncode");
                    } else {
                        Log.d("debug", "videoFileNotFind");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("debug", "err: " + e.getMessage());
                    Toast.makeText(getApplicationContext(), "err: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            } else if (requestCode == ACTIVITY_RESULT_VIDEO_SELECT) {
                try {
                    // The picked video's path is resolved from the returned URI and its bytes go
                    // to the page as Base64.
                    String strFilePath = GetPathFromUri4kitkat.getPath(this, data.getData());
                    File vFile = new File(strFilePath);
                    if (vFile.exists()) {
                        String strVideo = Base64.encodeToString(File2byte(vFile), Base64.NO_WRAP);
                        SetJsVideoValue(strVideo);
                        Log.d("debug", "videoEncode");
                    } else {
                        Log.d("debug", "videoFileNotFind");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("debug", "err: " + e.getMessage());
                    Toast.makeText(getApplicationContext(), "err: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            } else if (this.m_sType.indexOf("扫描二维码") >= 0) {
                IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                if (result != null) {

                    if (result.getContents() == null) {
                        Toast.makeText(this, "扫码取消！", Toast.LENGTH_LONG).show();
                    } else {
                        String sURL = result.getContents();

                        // A leading dot is added so both the bare domain and its subdomains match:
                        // "a.scan.example" and "scan.example" pass, "otherscan.example" and a URL
                        // with no host ("null") do not.
                        if (("." + Uri.parse(sURL).getHost()).endsWith(".scan.example")) {
                            webView.loadUrl(sURL);
                        } else {
                            Toast.makeText(this, "二维码非法: " + sURL, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    super.onActivityResult(requestCode, resultCode, data);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("debug", "err: " + e.getMessage());
            Toast.makeText(getApplicationContext(), "err: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns null when the file cannot be read.
     */
    public byte[] File2byte(String filePath) {
        byte[] buffer = null;
        try {
            File file = new File(filePath);
            buffer = File2byte(file);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buffer;
    }

    /**
     * Reads the file in 1 KB blocks into memory; a missing file or read error shows a toast and
     * returns null.
     */
    public byte[] File2byte(File file) {
        byte[] buffer = null;
        try {
            FileInputStream fis = new FileInputStream(file);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            int n;
            while ((n = fis.read(b)) != -1) {
                bos.write(b, 0, n);
            }
            fis.close();
            bos.close();
            buffer = bos.toByteArray();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "buffer err:" + e.getMessage(), Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Toast.makeText(getApplicationContext(), "buffer err:" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
        return buffer;
    }

    /**
     * Starts a one-shot high-accuracy fix; the listener stops everything once the activity is
     * closed, otherwise it stores the address and coordinates in GlobalApp and reports them
     * through SendGps.
     */
    private void postion() {
        try {
            //初始化定位参数
            AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
            //设置定位模式为Hight_Accuracy高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            //只定位一次
            mLocationOption.setOnceLocation(true);
            //设置定位间隔,单位毫秒
            mLocationOption.setInterval(5000);
            //设置是否主动刷新WiFi
            mLocationOption.setWifiActiveScan(true);

            AMapLocationListener mLocationListener = new AMapLocationListener() {
                @Override
                public void onLocationChanged(AMapLocation aMapLocation) {
                    try {
                        if (m_bClose) {
                            mLocationClient.stopLocation();
                            mLocationClient.onDestroy();
                            return;
                        }
                        if (aMapLocation.getErrorCode() == 0) {
                            // On the first successful fix, and only if no login city is set, the
                            // city becomes "province^city^district" and a version check is started
                            // for it.
                            if (GlobalApp.m_sGpsSite.isEmpty()) {
                                Toast.makeText(getApplicationContext(), "位置信息已获取", Toast.LENGTH_LONG).show();
                                if (GlobalApp.m_sLoginSite.isEmpty()) {
                                    GlobalApp.m_sLoginSite = String.format("%s^%s^%s", aMapLocation.getProvince(), aMapLocation.getCity(), aMapLocation.getDistrict());
                                    HttpPost_GetVer(4, GlobalApp.m_sLoginSite, false);
                                }
                            }

                            // The address is province, city, district and street joined with no
                            // separator.
                            GlobalApp.m_sGpsSite = String.format("%s%s%s%s", aMapLocation.getProvince(), aMapLocation.getCity(), aMapLocation.getDistrict(), aMapLocation.getStreet());
                            GlobalApp.m_dJD = aMapLocation.getLongitude();//获取经度
                            GlobalApp.m_dWD = aMapLocation.getLatitude();//获取纬度

                            sResult = "SendGps";
                            SendGps(String.valueOf(GlobalApp.m_dJD), String.valueOf(GlobalApp.m_dWD), GlobalApp.m_sGpsSite);

                            sResult = GlobalApp.m_sGpsSite;
                            Log.i("wflrActivity", "地址:" + GlobalApp.m_sGpsSite);
                        } else {
                            // A nonzero error code is logged and shown with the AMap error info;
                            // stored position values stay as they were.
                            String sError = "location Error, ErrCode:" + aMapLocation.getErrorCode() + ", errInfo:" + aMapLocation.getErrorInfo();
                            Log.e("AmapError", sError);
                            Toast.makeText(getApplicationContext(), sError, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception err) {
                        GlobalApp.m_sMessage = err.getMessage();
                        Toast.makeText(getApplicationContext(), "gps Error:" + GlobalApp.m_sMessage, Toast.LENGTH_LONG).show();
                    }
                }
            };

            // A new client is made on every call and replaces the field.
            mLocationClient = new AMapLocationClient(getApplicationContext());
            mLocationClient.setLocationListener(mLocationListener);
            mLocationClient.setLocationOption(mLocationOption);
            mLocationClient.startLocation();
        } catch (Exception err) {
            GlobalApp.m_sMessage = err.getMessage();
            Toast.makeText(getApplicationContext(), "postion error:" + GlobalApp.m_sMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posts the user name, stored password field and position to USER_URL as code 12; nothing is
     * sent once closed or without a URL. Keys use single quotes while JSONObject.quote adds
     * double-quoted, escaped values, e.g. 'jd':"112.9". Callbacks only log, and onError toasts
     * sResult.
     */
    private void SendGps(String sJD, String sWD, String sDZMS) {
        if (m_bClose || GlobalApp.USER_URL.isEmpty()) {
            return;
        }
        try {
            String sDID = "cg" + GlobalApp.sUserName;
            String YHM = GlobalApp.sUserName;
            String Psw = GlobalApp.sPassWord_MW;
            sResult = "JD：" + sJD + ",WD：" + sWD + ",DZMS：" + sDZMS;
            okhttp3.MediaType JSON = okhttp3.MediaType.parse("application/json; charset=utf-8");
            OkHttpUtils.post(GlobalApp.USER_URL)
                    .mediaType(JSON)
                    .postJson("{\'code\':\'12\',\'msg\':{\'did\':" + JSONObject.quote(sDID) + ",\'yhm\':" + JSONObject.quote(YHM) + ",\'password\':" + JSONObject.quote(Psw) + ",\'jd\':" + JSONObject.quote(sJD) + ",\'wd\':" + JSONObject.quote(sWD) + ",\'dzms\':" + JSONObject.quote(sDZMS) + "}}")
                    .execute(new StringCallback() {
                        @Override
                        public void onBefore(BaseRequest request) {
                            Log.v("wflrActivity", "正在上传gsp数据");
                        }

                        @Override
                        public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {
                            Log.v("wflrReport ", "onResponse:" + s);
                        }

                        @Override
                        public void onAfter(boolean isFromCache, @Nullable String s, Call call, @Nullable Response response, @Nullable Exception e) {
                            Log.v("wflrActivity", "onAfter:" + s);
                        }

                        @Override
                        public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                            super.onError(isFromCache, call, response, e);
                            Log.v("wflrActivity", "onErrorResponse:" + String.valueOf(response));
                            if (e != null) {
                                Log.v("wflrActivity", "onError:" + e.getMessage());
                            }
                            Handler hd = new Handler(Looper.getMainLooper());
                            hd.post(new Runnable() {
                                public void run() {
                                    Toast.makeText(wflrActivity.this.getApplicationContext(), "GPS_onError:" + sResult, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    });
        } catch (Exception err) {
            // Rechecks the closed state so no toast appears after the activity has gone.
            if (m_bClose || GlobalApp.USER_URL.isEmpty()) {
                return;
            }
            Toast.makeText(getApplicationContext(), "GPS_Error:" + err.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @JavascriptInterface
    public void OnEvent_js(String sInfo) {
        gpsSite();
        Toast.makeText(this, sInfo, Toast.LENGTH_LONG).show();
        sResult = sInfo;
        Handler hd = new Handler(Looper.getMainLooper());
        hd.post(new Runnable() {
            public void run() {
                Toast.makeText(wflrActivity.this.getApplicationContext(), "OnEvent_js:" + sResult, Toast.LENGTH_LONG).show();
            }
        });
    }

    @JavascriptInterface
    public String WebURL() {
        return GlobalApp.sWeb_URL;
    }

    @JavascriptInterface
    public String gzdPrint(String sBH, String sNR) {
        sResult = sNR;
        try {
            GlobalApp.m_lyPrintContext = (ApplicationContext) getApplicationContext();
            GlobalApp.m_lyPrintContext.setObject();

            if (GlobalApp.m_bPrint_ShortConnect) {
                GlobalApp.CloseConnectPrint(GlobalApp.m_sPrintPort);
            }

            if (GlobalApp.m_sPrintPort.isEmpty()) {
                if (GlobalApp.GetPrintPort_First() == false) {
                    Toast.makeText(this, "error:" + GlobalApp.m_sPrinState, Toast.LENGTH_SHORT).show();
                    Log.d("error", GlobalApp.m_sPrinState);
                    return "";
                }
            }
            if (GlobalApp.ConnectPrint(GlobalApp.m_sPrintPort) == false) {
                Log.d("error", GlobalApp.m_sPrinState);
                Toast.makeText(this, "error:" + GlobalApp.m_sPrinState, Toast.LENGTH_SHORT).show();
                GlobalApp.m_sMessage = "请打开打印机和手机蓝牙后重新操作。";
                showDialogTip("打印机连接失败", GlobalApp.m_sMessage);
                if (GlobalApp.m_bPrint_ConnectFalse_ListSet) {
                    Intent objIntent = new Intent(this, PrintActivity.class);
                    startActivity(objIntent);
                }
            }
            PrintGZD_Test(sBH, sNR);
            Toast.makeText(this, "endPrintGZD_Test", Toast.LENGTH_LONG).show();

            if (GlobalApp.m_bPrint_ShortConnect) {
                GlobalApp.CloseConnectPrint(GlobalApp.m_sPrintPort);
            }
            return "1";
        } catch (Exception err) {
            GlobalApp.m_sPrinState = err.getMessage();
            Toast.makeText(this, "error:" + GlobalApp.m_sPrinState, Toast.LENGTH_SHORT).show();
            return "";
        }
    }

    @JavascriptInterface
    public String DisposeFunction2(String _sAQM, String _sCode, String _sMsg, String _sValue) {
        return DisposeFunctionInside(_sAQM, _sCode, _sMsg, _sValue);
    }

    @JavascriptInterface
    public String DisposeFunction(String _sAQM, String _sCode, String _sMsg) {
        return DisposeFunctionInside(_sAQM, _sCode, _sMsg, "");
    }
    /**
     * Returns "1" or "1^value" on success and "0^message" on failure. The names "查询操作", "设置操作" and
     * "执行操作" become codes 27, 28 and 29; any other non-numeric code throws and comes back as "0^"
     * plus the exception message. DisposeFunction("", "查询操作", "AppVer") returns "1^" plus the app
     * version.
     */
    private String DisposeFunctionInside(String _sAQM, String _sCode, String _sMsg, String _sValue) {
        if (_sCode.equals("")) {
            return "0^code不能为空";
        }

        String sResult;
        try {
            if (_sCode.equals("查询操作")) {
                _sCode = "27";
            } else if (_sCode.equals("设置操作")) {
                _sCode = "28";
            } else if (_sCode.equals("执行操作")) {
                _sCode = "29";
            }
            int iCode = Integer.parseInt(_sCode);
            sResult = "1";
            String _sMsg1;
            String sSubResult;
            switch (iCode) {
                // Codes 1 to 4 only start an activity and return "1"; the media arrives later
                // through SetImageValue or SetVideoValue.
                case 1:
                    Camera(_sMsg);
                    break;
                case 2:
                    SelectImage(_sMsg);
                    break;
                case 3:
                    CameraVideo(_sMsg);
                    break;
                case 4:
                    SelectVideo(_sMsg);
                    break;
                case 11://gps定位
                    postion();
                    break;
                case 12://gps位置
                    // gpsSite always contains the "^" separators, so this returns
                    // "1^site^longitude^latitude".
                    sSubResult = gpsSite();
                    if (sSubResult.isEmpty() == false) {
                        sResult = "1^" + sSubResult;
                    }
                    break;
                case 13://连接打印机并打印
                    // Connects only when not already connected; when the connection still fails
                    // the print step is skipped and the result stays "1", otherwise it is "1" or
                    // "0" from GlobalApp.PrintGzd.
                    if (GlobalApp.m_lyPrintContext == null) {
                        GlobalApp.m_lyPrintContext = (ApplicationContext) getApplicationContext();
                        GlobalApp.m_lyPrintContext.setObject();
                    }

                    if (GlobalApp.m_bPrint_ShortConnect) {
                        GlobalApp.CloseConnectPrint(GlobalApp.m_sPrintPort);
                    }

                    if (GlobalApp.m_bConnect == false) {
                        if (GlobalApp.m_sPrintPort.isEmpty() == true) {
                            if (GlobalApp.GetPrintPort_First() == false) {
                                Toast.makeText(this, "error:" + GlobalApp.m_sPrinState, Toast.LENGTH_SHORT).show();
                                Log.d("error", GlobalApp.m_sPrinState);
                            }
                        }
                        if (GlobalApp.ConnectPrint(GlobalApp.m_sPrintPort) == false) {
                            Log.d("error", GlobalApp.m_sPrinState);
                            Toast.makeText(this, "error:" + GlobalApp.m_sPrinState, Toast.LENGTH_SHORT).show();
                            GlobalApp.m_sMessage = "打印机连接失败，请打开打印机和手机蓝牙后重新打印。";
                            showDialogTip("打印机连接失败", GlobalApp.m_sMessage);
                            if (GlobalApp.m_bPrint_ConnectFalse_ListSet) {
                                Intent objIntent = new Intent(this, PrintActivity.class);
                                startActivity(objIntent);
                            }
                        }
                    }
                        if (GlobalApp.m_bConnect) {
                            // Loads default print values before the first print when no width is
                            // set.
                            if (GlobalApp.m_Print.iWidth <= 0) {
                                GlobalApp.m_Print.SetValues("");
                            }
                            if (GlobalApp.PrintGzd("", _sMsg)) {
                                sResult = "1";
                            } else {
                                sResult = "0";
                            }
                        }
                    if (GlobalApp.m_bPrint_ShortConnect) {
                        GlobalApp.CloseConnectPrint(GlobalApp.m_sPrintPort);
                    }
                    break;
                case 14://设置打印值
                    GlobalApp.m_Print.SetValues(_sMsg);
                    break;
                case 15://打印机设置，之后继续执行保存单位公章
                    // startActivity returns at once, so the seal image is saved by the next case
                    // before PrintActivity appears.
                    startActivity(new Intent(this, PrintActivity.class));
                case 16://保存单位公章
                    GlobalApp.SaveImage(_sMsg, GlobalApp.m_sGzFile);
                    break;
                case 17://设置URL地址
                    // Only the part before the first "^" is kept: "a^b" sets "a".
                    GlobalApp.System_URL = _sMsg.split("\\^")[0];
                    break;
                case 18://设置系统菜单
                    GlobalApp.System_Menu = _sMsg;
                    break;
                case 19://设置页面
                    GlobalApp.m_Print.SetPage(_sMsg);
                    break;
                case 20://关闭当前界面
                    finish();
                    break;
                case 21://设置压缩率和格式
                    // Value is "quality^format", e.g. "80^png" sets quality 80 and PNG; an empty
                    // quality or unknown format leaves that part unchanged, and a fixed quality
                    // set with "固定图片压缩率" still wins in the capture path.
                    if (_sMsg != null) {
                        String[] sp = _sMsg.split("\\^");
                        if (sp[0].equals("") == false) {
                            GlobalApp.m_CompressQuality = Integer.parseInt(sp[0]);
                        }
                        if (sp.length > 1 && sp[1].equals("") == false) {
                            sp[1] = sp[1].toUpperCase();
                            if (sp[1].equals("JPEG")) {
                                GlobalApp.m_CompressFormat = Bitmap.CompressFormat.JPEG;
                            } else if (sp[1].equals("PNG")) {
                                GlobalApp.m_CompressFormat = Bitmap.CompressFormat.PNG;
                            } else if (sp[1].equals("WEBP")) {
                                GlobalApp.m_CompressFormat = Bitmap.CompressFormat.WEBP;
                            }
                        }
                    }
                    break;
                case 22:
                case 23:
                case 24:
                case 25://保存支付二维码
                    GlobalApp.SaveImage(_sMsg, GlobalApp.m_sEWM_File_JH);
                    break;
                case 26://扫描
                    Scan(_sMsg);
                    break;
                case 27://查询操作
                    sResult = "";
                    // Keys are trimmed and lowercased, so Latin keys match in any case and Chinese
                    // keys are unaffected.
                    _sMsg1 = _sMsg.trim().toLowerCase();
                    if (_sMsg1.equals("xtlx") || _sMsg1.equals("系统类型")) {
                        sResult = "1^" + GlobalApp.m_sXTLX;
                    } else if (_sMsg1.equals("程序名称")) {
                        sResult = "1^" + GlobalApp.m_sAppName;
                    } else if (_sMsg1.equals("gps位置")) {
                        sSubResult = gpsSite();
                        if (sSubResult.isEmpty() == false) {
                            sResult = "1^" + sSubResult;
                        }
                    } else if (_sMsg1.equals("登录城市")) {
                        sResult = "1^" + GlobalApp.m_sLoginSite;
                    } else if (_sMsg1.equals("安装包归属地")) {
                        sResult = "1^" + GlobalApp.m_VerSite;
                    } else if (_sMsg1.equals("fzdw") || _sMsg1.equals("使用单位")) {
                        // The first city name found in the app label selects a fixed code; no
                        // match returns "1^".
                        if (GlobalApp.m_sAppName.indexOf("武安") >= 0) {
                            sResult = "1^056300";
                        } else if (GlobalApp.m_sAppName.indexOf("长沙") >= 0) {
                            sResult = "1^430100";
                        } else if (GlobalApp.m_sAppName.indexOf("浏阳") >= 0) {
                            sResult = "1^430181";
                        } else if (GlobalApp.m_sAppName.indexOf("益阳") >= 0) {
                            sResult = "1^413000";
                        } else {
                            sResult = "1^";
                        }
                    } else if (_sMsg1.equals("userid") || _sMsg1.equals("用户标识")) {
                        // The device id is computed once and cached in GlobalApp.
                        if (GlobalApp.m_sDeviceId.isEmpty()) {
                            GlobalApp.m_sDeviceId = getDeviceId_2();
                        }
                        sResult = "1^" + GlobalApp.m_sDeviceId;
                    } else if (_sMsg1.equals("AppVer".toLowerCase()) || _sMsg1.equals("系统版本")) {
                        sResult = "1^" + GlobalApp.m_Ver;
                    } else if (_sMsg1.equals("AppVer_Server".toLowerCase()) || _sMsg1.equals("最新系统版本")) {
                        sResult = "1^" + GlobalApp.m_VerServer;
                    } else if (_sMsg1.equals("打印机")) {
                        sResult = "1^" + GlobalApp.m_sPrinstNameSupport;
                    } else if (_sMsg1.equals("单位公章")) {
                        // Returns the stored seal file as Base64, or an error when it cannot be
                        // read.
                        byte[] bytes = File2byte(GlobalApp.m_sGzFile);
                        if (bytes != null) {
                            String strImg = Base64.encodeToString(bytes, Base64.NO_WRAP);
                            sResult = "1^" + strImg;
                        } else {
                            return "0^获取失败";
                        }
                    } else if (_sMsg1.equals("叠加字体大小")) {
                        sResult = "1^" + m_iTextSize;
                    } else if (_sMsg1.equals("叠加字体颜色")) {
                        sResult = "1^" + m_iTextOverlay_FontColor;
                    } else if (_sMsg1.equals("实际叠加字体大小")) {
                        sResult = "1^" + m_fTextOverlay_TextSize;
                    } else if (_sMsg1.equals("固定图片压缩率")) {
                        sResult = "1^" + GlobalApp.m_FixCompressQuality;
                    } else if (_sMsg1.equals("图片压缩率系数")) {
                        sResult = "1^" + GlobalApp.m_CompressQuality_ratio;
                    } else if (_sMsg1.equals("图片文字叠加位置")) {
                        sResult = "1^" + m_sTextOverlay_Site + "^" + m_iTextOverlay_x + "^" + m_iTextOverlay_y;
                    } else if (_sMsg1.equals("图片文字叠加背景颜色")) {
                        sResult = "1^" + m_iTextOverlay_bgColor;
                    } else if (_sMsg1.equals("图片文字叠加背景透明度")) {
                        sResult = "1^" + m_iTextOverlay_Alpha;
                    } else if (_sMsg1.equals("图片文字叠加时机")) {
                        sResult = "1^" + m_sTextOverlay_Opportunity;
                    } else if (_sMsg1.equals("图片文字叠加宽度比例")) {
                        sResult = "1^" + m_dTextOverlay_WithScale;
                    } else if (_sMsg1.equals("返回按钮处理")) {
                        sResult = "1^" + m_sKey_Back_Conduct;
                    } else if (_sMsg1.equals("拍照图片大小")) {
                        sResult = "1^" + m_iCameImage_Size + "^" + m_iCameImage_Width + "^" + m_iCameImage_Height;
                    } else if (_sMsg1.equals("拍照压缩图片大小")) {
                        sResult = "1^" + m_iImageCompress_Size + "^" + m_iImageCompress_Width + "^" + m_iImageCompress_Height;
                    } else if (_sMsg1.equals("设备信息") || _sMsg1.equals("手机信息")) {
                        sResult = "1^" + "OS版本：" + Build.VERSION.RELEASE + "^"
                                + "设备型号：" + Build.MODEL + "^"
                                + "厂商：" + Build.BRAND + "^"
                                + "OS语言：" + Locale.getDefault().getLanguage();
                    } else if (_sMsg1.equals("图片旋转度数_上次")) {
                        sResult = "1^" + m_iPictureRevolveDegree;
                    } else if (_sMsg1.equals("图片旋转度数_按内容")) {
                        if (_sValue.isEmpty()) {
                            return "0^图片内容不能为空";
                        }
                        // The Base64 value is decoded and its EXIF orientation read; below Android
                        // N this always gives 0.
                        byte[] bytes = Base64.decode(_sValue, Base64.NO_WRAP);
                        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                        sResult = "1^" + readPictureDegree(bais);
                    } else if (_sMsg1.equals("图片旋转度数_按名称")) {
                        if (_sValue.isEmpty()) {
                            return "0^图片名不能为空";
                        }
                        sResult = "1^" + wflrActivity.readPictureDegree(_sValue);
                    } else if (_sMsg1.equals("图片自动恢复旋转度数")) {
                        sResult = "1^" + m_iPictueResumeRevolve;
                    } else if (_sMsg1.equals("已配对的所有打印机")) {
                        // Converts the ";"-separated port list to "^": "A;B" becomes "1^A^B"; the
                        // next key returns only the first entry.
                        sResult = "1^" + GlobalApp.GetPrintPortList().replace(";", "^");
                    } else if (_sMsg1.equals("已配对的第一个打印机")) {
                        sResult = "1^" + GlobalApp.GetPrintPortList().split(";")[0];
                    } else if (_sMsg1.equals("当前打印机")) {
                        sResult = "1^" + GlobalApp.m_sPrinstName + "^" + GlobalApp.m_sPrintPort;
                    } else if (_sMsg1.equals("打印机短连接")) {
                        sResult = "1^" + (GlobalApp.m_bPrint_ShortConnect ? "是" : "否");
                    } else if (_sMsg1.equals("打印机连接失败显示设置")) {
                        sResult = "1^" + (GlobalApp.m_bPrint_ConnectFalse_ListSet ? "是" : "否");
                    } else if (_sMsg1.equals("打印机已连接")) {
                        sResult = "1^" + (GlobalApp.m_bConnect ? "是" : "否");
                    } else if (_sMsg1.equals("打印机已连接_设备读取")) {
                        sResult = "1^" + (GlobalApp.Print_IsOpened() ? "是" : "否");
                    } else if (_sMsg1.equals("SSL错误继续显示".toLowerCase())) {
                        sResult = "1^" + (m_bSSLError_GoOnList ? "是" : "否");
                    } else if (_sMsg1.equals("测试时打印单位公章")) {
                        sResult = "1^" + (GlobalApp.m_bTestPrint_Gz ? "是" : "否");
                    } else if (_sMsg1.equals("测试时打印的内容")) {
                        sResult = "1^" + GlobalApp.m_sTestPrint_Txt;
                    } else if (_sMsg1.equals("错误的url")) {
                        sResult = "1^" + m_sErrorUrl;
                    } else {
                        return "0^未识别的操作";
                    }
                    break;
                case 28://设置操作
                    sResult = "1";
                    // Settings return "1" when stored; rejected values return "0^message" and
                    // leave the setting unchanged, and a bad number throws into the shared error
                    // return.
                    _sMsg1 = _sMsg.trim().toLowerCase();
                    if (_sMsg1.equals("系统名称")) {
                        GlobalApp.m_sSystemName = _sValue;
                    } else if (_sMsg1.equals("登录城市")) {
                        GlobalApp.m_sLoginSite = _sValue;
                    } else if (_sMsg1.equals("安装包归属地")) {
                        GlobalApp.m_VerSite = _sValue;
                    } else if (_sMsg1.equals("安装包名称")) {
                        GlobalApp.FLIE_Name = _sValue;
                    } else if (_sMsg1.equals("安装包文件")) {
                        GlobalApp.m_sApkUrl = _sValue;
                    } else if (_sMsg1.equals("系统版本文件名")) {
                        GlobalApp.m_sVerApk_Name = _sValue;
                    } else if (_sMsg1.equals("最新系统版本")) {
                        GlobalApp.m_VerServer = _sValue;
                    } else if (_sMsg1.equals("url") || _sMsg1.equals("url地址")) {
                        GlobalApp.sWeb_URL = _sValue;
                    } else if (_sMsg1.equals("url_api")) {
                        // Passes both the current web URL and the new API value to
                        // GlobalApp.SetURL.
                        GlobalApp.SetURL(GlobalApp.sWeb_URL, _sValue);
                    } else if (_sMsg1.equals("单位公章") || _sMsg1.equals("设置单位公章")) {
                        GlobalApp.SaveImage(_sValue, GlobalApp.m_sGzFile);
                    } else if (_sMsg1.equals("支付二维码") || _sMsg1.equals("设置支付二维码")) {
                        GlobalApp.SaveImage(_sValue, GlobalApp.m_sEWM_File_JH);
                    } else if (_sMsg1.equals("打印机")) {
                        GlobalApp.m_sPrinstNameSupport = _sValue;
                    } else if (_sMsg1.equals("自动更新系统版本")) {
                        if (_sValue.equals("否")) {
                            GlobalApp.m_bAutoUpdateVer = false;
                        } else if (_sValue.equals("是")) {
                            GlobalApp.m_bAutoUpdateVer = true;
                        } else {
                            return "0^参数值不正确";
                        }
                    } else if (_sMsg1.equals("叠加字体大小")) {
                        m_iTextSize = Integer.parseInt(_sValue);
                    } else if (_sMsg1.equals("叠加字体颜色")) {
                        m_iTextOverlay_FontColor = Integer.parseInt(_sValue);
                    } else if (_sMsg1.equals("图片文字叠加背景颜色")) {
                        m_iTextOverlay_bgColor = Integer.parseInt(_sValue);
                    } else if (_sMsg1.equals("图片文字叠加背景透明度")) {
                        m_iTextOverlay_Alpha = Integer.parseInt(_sValue);
                    } else if (_sMsg1.equals("图片文字叠加时机")) {
                        if (_sValue.equals("压缩前")) {
                            m_sTextOverlay_Opportunity = _sValue;
                        } else if (_sValue.equals("压缩后")) {
                            m_sTextOverlay_Opportunity = _sValue;
                        } else {
                            return "0^值不正确，需为：压缩前、压缩后";
                        }
                    } else if (_sMsg1.equals("固定图片压缩率")) {
                        GlobalApp.m_FixCompressQuality = Integer.parseInt(_sValue);
                    } else if (_sMsg1.equals("图片压缩率系数")) {
                        GlobalApp.m_CompressQuality_ratio = Integer.parseInt(_sValue);
                    } else if (_sMsg1.equals("图片文字叠加宽度比例")) {
                        m_dTextOverlay_WithScale = Double.parseDouble(_sValue);
                    } else if (_sMsg1.equals("图片文字叠加位置")) {
                        // "左上角^20^30" sets top-left with x 20 and y 30; missing offsets keep their
                        // previous values.
                        String[] sp = _sValue.split("\\^");
                        m_sTextOverlay_Site = sp[0];
                        if (sp.length > 1) {
                            m_iTextOverlay_x = Integer.parseInt(sp[1]);
                        }
                        if (sp.length > 2) {
                            m_iTextOverlay_y = Integer.parseInt(sp[2]);
                        }
                    } else if (_sMsg1.equals("当前打印机")) {
                        // Both name and port are required, as "name^port".
                        String[] sp = _sValue.split("\\^");
                        if (sp[0].isEmpty() == false) {
                            if (sp.length > 1 && sp[1].isEmpty() == false) {
                                GlobalApp.m_sPrinstName = sp[0];
                                GlobalApp.m_sPrintPort = sp[1];
                            } else {
                                return "0^打印机地址不能为空";
                            }
                        } else {
                            return "0^打印机名称不能为空";
                        }
                    } else if (_sMsg1.equals("返回按钮处理")) {
                        if (_sValue.equals("不处理") || _sValue.indexOf("页面处理") == 0) {
                            m_sKey_Back_Conduct = _sValue;
                        } else if (_sValue.isEmpty()) {
                            m_sKey_Back_Conduct = _sValue;
                        } else {
                            return "0^值不正确，需为：不处理、空";
                        }
                    } else if (_sMsg1.equals("图片自动恢复旋转度数")) {
                        // 0 selects EXIF rotation, positive forces an angle, negative disables
                        // rotation for captures.
                        m_iPictueResumeRevolve = Integer.parseInt(_sValue);
                    } else if (_sMsg1.equals("打印机短连接")) {
                        if (_sValue.equals("否")) {
                            GlobalApp.m_bPrint_ShortConnect = false;
                        } else if (_sValue.equals("是")) {
                            GlobalApp.m_bPrint_ShortConnect = true;
                        } else {
                            return "0^值不正确，应为：是、否。";
                        }
                    } else if (_sMsg1.equals("打印机连接失败显示设置")) {
                        if (_sValue.equals("否")) {
                            GlobalApp.m_bPrint_ConnectFalse_ListSet = false;
                        } else if (_sValue.equals("是")) {
                            GlobalApp.m_bPrint_ConnectFalse_ListSet = true;
                        } else {
                            return "0^值不正确，应为：是、否。";
                        }
                    } else if (_sMsg1.equals("打印机已连接")) {
                        if (_sValue.equals("否")) {
                            GlobalApp.m_bConnect = false;
                        } else if (_sValue.equals("是")) {
                            GlobalApp.m_bConnect = true;
                        } else {
                            return "0^值不正确，应为：是、否。";
                        }
                    } else if (_sMsg1.equals("SSL错误继续显示".toLowerCase())) {
                        if (_sValue.equals("否")) {
                            m_bSSLError_GoOnList = false;
                        } else if (_sValue.equals("是")) {
                            m_bSSLError_GoOnList = true;
                        } else {
                            return "0^值不正确，应为：是、否。";
                        }
                    } else if (_sMsg1.equals("测试时打印单位公章")) {
                        if (_sValue.equals("否")) {
                            GlobalApp.m_bTestPrint_Gz = false;
                        } else if (_sValue.equals("是")) {
                            GlobalApp.m_bTestPrint_Gz = true;
                        } else {
                            return "0^值不正确，应为：是、否。";
                        }
                    } else if (_sMsg1.equals("测试时打印的内容")) {
                        if (_sValue.isEmpty() == false) {
                            GlobalApp.m_sTestPrint_Txt = _sValue;
                        } else {
                            return "0^值不能为空。";
                        }
                    } else if (_sMsg1.equals("记录错误url的用户")) {
                        // Enables SaveErrorUrl when this value equals the device id.
                        m_sErrorUrl_SaveUser = _sValue;
                    } else {
                        return "0^未识别的操作";
                    }
                    break;
                case 29://执行操作
                    // Screen launches store the URL to open once that screen closes in
                    // GlobalApp.sURL_FormCloseJump before starting it.
                    sResult = "1";
                    _sMsg1 = _sMsg.trim().toLowerCase();
                    if (_sMsg1.equals("版本更新界面")) {
                        GlobalApp.sURL_FormCloseJump = _sValue;
                        Intent objIntent4 = new Intent(this, VersionActivity.class);
                        startActivity(objIntent4);
                    } else if (_sMsg1.equals("版本更新")) {
                        // Needs a known server version and an installer URL, and refuses when the
                        // server version equals the installed one.
                        if (GlobalApp.m_VerServer.isEmpty()) {
                            return "0^最新版本号不能为空";
                        } else if (_sValue.isEmpty()) {
                            return "0^安装包文件不能为空";
                        } else if (GlobalApp.m_Ver.equals(GlobalApp.m_VerServer)) {
                            sResult = "0^版本号不能相同，当前版本：" + GlobalApp.m_Ver + "，最新版本：" + GlobalApp.m_VerServer;
                            return sResult;
                        } else {
                            GlobalApp.m_sApkUrl = _sValue;
                            mContext = this;
                            mUpdateManager = new UpdateManager(mContext);
                            mUpdateManager.checkUpdateInfo();
                        }
                    } else if (_sMsg1.equals("app自动版本更新")) {
                        // Runs the update check with toasts for each outcome.
                        SysUpdate(true);
                    } else if (_sMsg1.equals("登录界面")) {
                        GlobalApp.sURL_FormCloseJump = _sValue;
                        Intent objIntent2 = new Intent(this, LoginActivity.class);
                        startActivity(objIntent2);
                    } else if (_sMsg1.equals("连接打印机")) {
                        if (GlobalApp.ConnectPrint(GlobalApp.m_sPrintPort)) {
                            return "1^";
                        } else {
                            return "0^连接打印机失败，请打开手机蓝牙和打印机。";
                        }
                    } else if (_sMsg1.equals("关闭打印机")) {
                        if (GlobalApp.CloseConnectPrint(GlobalApp.m_sPrintPort)) {
                            return "1^";
                        } else {
                            return "0^关闭打印机失败，请打开手机蓝牙和打印机。";
                        }
                    } else if (_sMsg1.equals("打印告知单")) {
                        // Prints through code 13, ignores its result, then closes the printer and
                        // reports whether closing worked.
                        DisposeFunction2("", "13", _sValue, "");
                        if (GlobalApp.CloseConnectPrint(GlobalApp.m_sPrintPort)) {
                            return "1^";
                        } else {
                            return "0^关闭打印机失败，请打开手机蓝牙和打印机。";
                        }
                    } else if (_sMsg1.equals("打印设置界面")) {
                        GlobalApp.sURL_FormCloseJump = _sValue;
                        Intent objIntent = new Intent(this, PrintActivity.class);
                        startActivity(objIntent);
                    } else if (_sMsg1.equals("开启定位")) {
                        postion();
                    } else if (_sMsg1.equals("查询最新系统版本")) {
                        HttpPost_GetVer(4, GlobalApp.m_sLoginSite, false);
                    } else if (_sMsg1.equals("扫描二维码")) {
                        // Passes "扫描二维码", which is not "一维码", so only QR codes are scanned.
                        Scan(_sMsg1);
                    } else if (_sMsg1.equals("关闭当前界面") || _sMsg1.equals("关闭当前窗体")) {
                        finish();
                    } else if (_sMsg1.equals("退出系统")) {
                        // Ends the process directly, without running finish.
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);
                    } else if (_sMsg1.equals("打开URL".toLowerCase())) {
                        if (_sValue.isEmpty()) {
                            return "0^参数值不能为空";
                        }
                        webView.loadUrl(_sValue);
                    } else if (_sMsg1.equals("图片文字叠加_指定文字")) {
                        // Value is "text^base64image"; returns the image stamped with the current
                        // overlay settings as "1^base64", which also updates the stored fitted
                        // text size.
                        String[] sp = _sValue.split("\\^");
                        if (sp[0].isEmpty()) {
                            return "0^文字不能为空";
                        }
                        if (sp.length > 1 && sp[1].isEmpty() == false) {
                            byte[] bytes = Base64.decode(sp[1], Base64.NO_WRAP);
                            Bitmap photo = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

                            Bitmap newPhoto = wflrActivity.watermarkBitmap(photo, null, sp[0]);
                            bytes = ImageOperate.Bitmap2Bytes(newPhoto);
                            String strImg = Base64.encodeToString(bytes, Base64.NO_WRAP);
                            sResult = "1^" + strImg;
                        } else {
                            return "0^ 图片不能为空";
                        }
                    } else if (_sMsg1.equals("图片旋转")) {
                        // Value is "degrees^base64image"; returns the rotated image as "1^base64".
                        String[] sp = _sValue.split("\\^");
                        if (sp[0].isEmpty()) {
                            return "0^旋转度数不能为空";
                        }
                        if (sp.length > 1 && sp[1].isEmpty() == false) {
                            int num = Integer.parseInt(sp[0]);
                            byte[] bytes = Base64.decode(sp[1], Base64.NO_WRAP);
                            Bitmap photo = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                            Bitmap newPhoto = wflrActivity.rotaingImageView(num, photo);
                            bytes = ImageOperate.Bitmap2Bytes(newPhoto);
                            String strImg = Base64.encodeToString(bytes, Base64.NO_WRAP);
                            sResult = "1^" + strImg;
                        } else {
                            return "0^ 图片不能为空";
                        }
                    } else if (_sMsg1.equals("删除单位公章")) {
                        if (!GlobalApp.DeleteFile(GlobalApp.m_sGzFile)) {
                            sResult = "0^删除失败";
                        }
                    } else if (_sMsg1.equals("下载单位公章_接口方式")) {
                        GlobalApp.HttpPost(16);
                    } else if (_sMsg1.equals("调用外部浏览器")) {
                        // startActivity returns without waiting for the browser, so the flag is
                        // lowered again before the browser appears.
                        m_bOutSideBrowser = true;
                        Intent itt = new Intent();
                        itt.setAction("android.intent.action.VIEW");
                        Uri content_url = Uri.parse(_sValue);
                        itt.setData(content_url);
                        startActivity(itt);
                        m_bOutSideBrowser = false;
                    } else {
                        return "0^未识别的操作";
                    }
                    break;
                default:
                    return "0^code未识别";
            }
            return sResult;
        } catch (Exception err) {
            err.printStackTrace();
            GlobalApp.m_sMessage = err.getMessage();
            sResult = "0^" + GlobalApp.m_sMessage;
            Handler hd = new Handler(Looper.getMainLooper());
            hd.post(new Runnable() {
                public void run() {
                    Toast.makeText(wflrActivity.this.getApplicationContext(), "ManageFunction:" + GlobalApp.m_sMessage, Toast.LENGTH_LONG).show();
                }
            });
            return sResult;
        }
    }

    @JavascriptInterface
    public String DisposeFunctionCSZ(String _sAQM, String _sCode) throws IOException {
        if (_sCode.equals("16")) {
            sResult = GetGzCSZ();
            return sResult;
        }
        return GlobalApp.DisposeFunctionCSZ(_sAQM, _sCode);
    }

    @SuppressLint("ResourceType")
    public String GetGzCSZ() throws IOException {
        try {
            File fi = new File(GlobalApp.m_sGzFile);
            InputStream bitmapCG;
            if (fi.exists() == false) {
                bitmapCG = getResources().openRawResource(R.drawable.cg);
            } else {
                bitmapCG = new FileInputStream(GlobalApp.m_sGzFile);
            }
            byte[] bytes = new byte[bitmapCG.available()];
            bitmapCG.read(bytes);
            bitmapCG.close();
            sResult = Base64.encodeToString(bytes, Base64.DEFAULT);
            return sResult;
        } catch (IOException e) {
            return "";
        }
    }

    public void PrintGZD_Test(String sBH, String sNR) {
        GlobalApp.Print_Test(sBH, sNR);
    }

    /**
     * Lays out a sample notice on a 384 by 550 page. The y cursor moves down by font size plus 7
     * per line; wrapped texts take ceil(length / 19) lines, 19 being 384 / 20 characters. A
     * 40-character text gives 40 / 19 = 2 remainder 2, so 3 lines and y grows by 81. The seal
     * image, 142 by 127, is drawn 100 pixels in, and a missing seal file throws
     * FileNotFoundException.
     */
    public void PrintGZD_Test() throws FileNotFoundException {
        int iWight = 384, iHight = 550;
        ApplicationContext context = GlobalApp.m_lyPrintContext;
        context.getObject().CON_PageStart(context.getState(), true, iWight, iHight);
        context.getObject().DRAW_SetFillMode(false);

        int iPic_kd = 142, iPic_gd = 127;

        int iSize_bt = 30, iSize_nr = 20, x = 0, y = 0, iRowSpace = 7, iRowNum = 1; //工作游标
        int iRowCharNum = iWight / iSize_nr;//计算每行字符数量

        y = y + (iSize_nr * iRowNum + iRowSpace);
        context.getObject().DRAW_PrintText(context.getState(), x, y, "编号:43010500028217", iSize_nr);
        y = y + (iSize_nr * iRowNum + iRowSpace);
        context.getObject().DRAW_PrintText(context.getState(), x, y, "    示例执法单位", iSize_bt);
        y = y + (iSize_bt * iRowNum + iRowSpace);
        context.getObject().DRAW_PrintText(context.getState(), x, y, "            违法停车告知单", iSize_bt);
        y = y + (iSize_bt * iRowNum + iRowSpace);
        context.getObject().DRAW_PrintText(context.getState(), x, y, "              （当事人联）", iSize_bt);
        y = y + (iSize_bt * iRowNum + iRowSpace);
        context.getObject().DRAW_PrintText(context.getState(), x, y, "长综查字 开123456789 （ 1234 ）", iSize_nr);
        y = y + (iSize_nr * iRowNum + iRowSpace);
        context.getObject().DRAW_PrintText(context.getState(), x, y, "     第（ 123456789123456 ）号", iSize_nr);


        String s违法描述 = "  该机动车在上述时间、地点停放，涉嫌违反了《中华人民共和国道路交通安全法》第五十六条的规定，请持本告知单并携带本人身份证和驾驶证到示例执法单位接受处理。";
        String s地址 = "地址：示例路1号";
        String s电话 = "电话：555-0100";
        String s日期 = "2018年10月22日";
        String s执法干部 = "执法干部：张三";
        String s证件号 = "证件号:88888";
        String s违法停车地点 = "  示例路与示例街路口";

        y = y + (iSize_nr * iRowNum + iRowSpace);
        context.getObject().DRAW_PrintText(context.getState(), x, y, "号牌号码：湘A00000", iSize_nr);
        y = y + (iSize_nr * iRowNum + iRowSpace);
        context.getObject().DRAW_PrintText(context.getState(), x, y, "车辆颜色：黑色", iSize_nr);
        y = y + (iSize_nr * iRowNum + iRowSpace);
        context.getObject().DRAW_PrintText(context.getState(), x, y, "车辆类型：小型汽车", iSize_nr);
        y = y + (iSize_nr * iRowNum + iRowSpace);
        context.getObject().DRAW_PrintText(context.getState(), x, y, "违法停车时间：", iSize_nr);
        y = y + (iSize_nr * iRowNum + iRowSpace);
        context.getObject().DRAW_PrintText(context.getState(), x, y, "  2018-10-20 12:12:12", iSize_nr);
        y = y + (iSize_nr * iRowNum + iRowSpace);
        context.getObject().DRAW_PrintText(context.getState(), x, y, "违法停车地点：", iSize_nr);
        y = y + (iSize_nr * iRowNum + iRowSpace);
        context.getObject().DRAW_PrintText(context.getState(), x, y, s违法停车地点, iSize_nr);
        int iRowNum1 = s违法停车地点.length() / iRowCharNum;
        iRowNum1 = iRowNum1 + (s违法停车地点.length() % iRowCharNum > 0 ? 1 : 0);
        y = y + (iSize_nr + iRowSpace) * iRowNum1;
        context.getObject().DRAW_PrintText(context.getState(), x, y, s违法描述, iSize_nr);
        int iRowNum2 = s违法描述.length() / iRowCharNum;
        iRowNum2 = iRowNum2 + (s违法描述.length() % iRowCharNum > 0 ? 1 : 0);
        y = y + (iSize_nr + iRowSpace) * iRowNum2;
        context.getObject().DRAW_PrintText(context.getState(), x, y, s地址, iSize_nr);
        int iRowNum3 = s地址.length() / iRowCharNum;
        iRowNum3 = iRowNum3 + (s地址.length() % iRowCharNum > 0 ? 1 : 0);
        y = y + (iSize_nr + iRowSpace) * iRowNum3;
        context.getObject().DRAW_PrintText(context.getState(), x, y, s电话, iSize_nr);
        y = y + (iSize_nr * iRowNum + iRowSpace);

        InputStream bitmapCG;
        bitmapCG = new FileInputStream(GlobalApp.m_sGzFile);

        context.getObject().DRAW_PrintPicture(context.getState(), bitmapCG, x + 100, y, iPic_kd, iPic_gd);

        y = y + (iPic_gd * iRowNum + iRowSpace);
        context.getObject().DRAW_PrintText(context.getState(), x + 100, y, s日期, iSize_nr);
        y = y + (iSize_nr * iRowNum + iRowSpace);
        context.getObject().DRAW_PrintText(context.getState(), x, y, s执法干部, iSize_nr);
        y = y + (iSize_nr * iRowNum + iRowSpace);
        context.getObject().DRAW_PrintText(context.getState(), x, y, s证件号, iSize_nr);

        context.getObject().CON_PageEnd(context.getState(), context.getPrintway());
    }

    @JavascriptInterface
    public String gpsSite() {
        String sSite = GlobalApp.m_sGpsSite + "^" + String.valueOf(GlobalApp.m_dJD) + "^" + String.valueOf(GlobalApp.m_dWD);
        sResult = sSite;
        return sSite;
    }


    /**
     * Returns null for no source, and the source itself when there is neither a watermark nor
     * text. Otherwise draws onto a new 4444 copy: the watermark 5 pixels past the bottom-right
     * corner, then the text on a solid background strip.
     */
    public static Bitmap watermarkBitmap(Bitmap src, Bitmap watermark, String title) {

        if (src == null) {
            return null;
        }

        if (watermark == null && title.isEmpty()) {
            return src;
        }

        int iSrcWidth = src.getWidth();
        int iSrcHeight = src.getHeight();
        Bitmap newb = Bitmap.createBitmap(iSrcWidth, iSrcHeight, Bitmap.Config.ARGB_4444);// 创建一个新的和SRC长度宽度一样的位图
        Canvas cv = new Canvas(newb);
        cv.drawBitmap(src, 0, 0, null);// 在 0，0坐标开始画入src
        //加入图片
        Paint paint = new Paint();
        //alpha，透明度
        paint.setAlpha(m_iTextOverlay_Alpha);

        if (watermark != null) {
            int ww = watermark.getWidth();
            int wh = watermark.getHeight();
            cv.drawBitmap(watermark, iSrcWidth - ww + 5, iSrcHeight - wh + 5, paint);// 在src的右下角画入水印
        }

        //加入文字
        if (title.isEmpty() == false) {
            Typeface font = Typeface.create("黑体", Typeface.NORMAL);
            TextPaint textPaint = new TextPaint();
            textPaint.setColor(m_iTextOverlay_FontColor);
            textPaint.setTypeface(font);

            float fTemp;
            // Starts from the last fitted size, or the screen-based size before any fit.
            if (m_fTextOverlay_TextSize > 0) {
                fTemp = m_fTextOverlay_TextSize;
            } else {
                fTemp = m_iTextSize;
            }
            textPaint.setTextSize(fTemp);//字体大小

            //调整字体大小，使文字宽度占图片宽度的指定比例
            double dWordWidth = textPaint.measureText(title);
            double dScale = dWordWidth / iSrcWidth;//文字宽度
            if (m_dTextOverlay_WithScale > 0 && m_dTextOverlay_WithScale <= 1) {//>0%且不能超过100%
                // Steps the size by 1 until the width ratio reaches the target; growth also stops
                // when the text would be wider than the image. On a 1000-pixel photo with target
                // 0.4, text 300 pixels wide (ratio 0.3) grows until it is at least 400 pixels
                // wide.
                while (fTemp > 1 && dScale != m_dTextOverlay_WithScale) {
                    if (dScale > m_dTextOverlay_WithScale) {
                        fTemp = fTemp - 1;
                        textPaint.setTextSize(fTemp);
                        dWordWidth = (int) textPaint.measureText(title);
                        dScale = dWordWidth / iSrcWidth;
                        if (dScale <= m_dTextOverlay_WithScale) {
                            break;
                        }
                    } else {
                        fTemp = fTemp + 1;
                        textPaint.setTextSize(fTemp);
                        dWordWidth = (int) textPaint.measureText(title);
                        dScale = dWordWidth / iSrcWidth;
                        if (dScale > 1) {
                            fTemp = fTemp - 1;
                            textPaint.setTextSize(fTemp);
                            dWordWidth = (int) textPaint.measureText(title);
                            break;
                        } else if (dScale >= m_dTextOverlay_WithScale) {
                            break;
                        }
                    }
                }
            }
            // Stored statically, so the next call starts from this size.
            m_fTextOverlay_TextSize = textPaint.getTextSize();
            double dWordHeight = (int) (textPaint.descent() - textPaint.ascent());
            // The background strip is one line high and as wide as the measured text, filled with
            // the background colour.
            Bitmap bitmap = Bitmap.createBitmap((int) dWordWidth, (int) dWordHeight, Bitmap.Config.ARGB_4444);

            bitmap.eraseColor(m_iTextOverlay_bgColor);

            paint.setFlags(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            //换行文字
            StaticLayout layout = new StaticLayout(title, textPaint, iSrcWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);

            if (m_sTextOverlay_Site.equals("左上角") == true) {
                cv.drawBitmap(bitmap, m_iTextOverlay_x, m_iTextOverlay_y, paint);
                cv.translate(m_iTextOverlay_x, m_iTextOverlay_y);
            } else {
                // Bottom placement: with a 1000-pixel image, 50-pixel text height and y offset 15,
                // the strip's top is at 935.
                cv.drawBitmap(bitmap, m_iTextOverlay_x, iSrcHeight - (int) dWordHeight - m_iTextOverlay_y, paint);
                cv.translate(m_iTextOverlay_x, iSrcHeight - (int) dWordHeight - m_iTextOverlay_y);
            }
            layout.draw(cv);
        }
        cv.save();// 保存
        cv.restore();// 存储

        return newb;

    }

    /**
     * ExifInterface accepts a stream only from Android N, so earlier versions return 0; read
     * errors also return 0.
     */
    public static int readPictureDegree(InputStream inputStream) {
        int degree = 0;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ExifInterface exifInterface = new ExifInterface(inputStream);
                degree = wflrActivity.readPictureDegree(exifInterface);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degree;
    }

    /**
     * Returns 0 when the file cannot be read.
     */
    public static int readPictureDegree(String path) {
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            degree = wflrActivity.readPictureDegree(exifInterface);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degree;
    }

    /**
     * Maps only the 90, 180 and 270 orientation tags; normal, flipped or missing orientations give
     * 0.
     */
    public static int readPictureDegree(ExifInterface exifInterface) {
        int degree = 0;
        try {
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            Log.e("TAG", "原图被旋转角度： ========== " + orientation);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return degree;
    }

    /**
     * Returns a filtered, rotated copy and recycles the input, so callers must not use the passed
     * bitmap afterwards. When no new bitmap results, because of an out-of-memory error or because
     * createBitmap returned the source itself, the input is returned and kept.
     */
    public static Bitmap rotaingImageView(int angle, Bitmap bitmap) {
        Bitmap returnBm = null;

        // 根据旋转角度，生成旋转矩阵
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        try {
            // 将原始图片按照旋转矩阵进行旋转，并得到新的图片
            returnBm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {
        }
        if (returnBm == null) {
            returnBm = bitmap;
        }
        if (bitmap != returnBm) {
            bitmap.recycle();
        }
        return returnBm;
    }

    /**
     * Scales a base size of 30 by the smaller of width/480 and height/800: a 720 by 1280 screen
     * gives 1.5 and 1.6, so a ratio of 1.5 and text size 45.
     */
    private void ComputFontSize() {
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int screenWidth = displayMetrics.widthPixels;
            int screenHeight = displayMetrics.heightPixels;

            //以手机屏幕分辨率宽480，高800为基准 获取分辨率比例
            float ratioWidth = (float) screenWidth / 480;
            float ratioHeight = (float) screenHeight / 800;

            //屏幕缩放比例可能宽高都不同，所以取最小比例
            m_iFontRatio = Math.min(ratioWidth, ratioHeight);

            if (ratioWidth != ratioHeight) {
                if (m_iFontRatio == ratioWidth) {
                    float dif_h = (screenHeight - 800 * m_iFontRatio) / 2;
                    dif_h = Math.round(dif_h);
                } else {
                    float dif_w = (screenWidth - 480 * m_iFontRatio) / 2;
                    dif_w = Math.round(dif_w);
                }
            }
            m_iTextSize = Math.round(30 * m_iFontRatio);//基准字体大小乘以缩放比例
        } catch (Exception err) {
            GlobalApp.m_sMessage = err.getMessage();
            Toast.makeText(getApplicationContext(), "ComputFontSize Error:" + GlobalApp.m_sMessage, Toast.LENGTH_LONG).show();
        }
    }

    //根据设备信息生成唯一标识
    public String getDeviceId_2() {
        StringBuilder deviceId = new StringBuilder();
        // 渠道标志
        deviceId.append("a");

        try {

            //获取手机信息，综合生成deviceId
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return "";
            }
            String imei = getIMEIDeviceId(this);
            if (!TextUtils.isEmpty(imei)) {
                deviceId.append("imei");
                deviceId.append(imei);
                return deviceId.toString();
            }

            String tel = tm.getLine1Number();
            if (!TextUtils.isEmpty(tel)) {
                deviceId.append("tel");
                deviceId.append(tel);
                return deviceId.toString();
            }

            WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            String wifiMac = info.getMacAddress();
            if (!TextUtils.isEmpty(wifiMac)) {
                deviceId.append("wifi");
                deviceId.append(wifiMac);
                return deviceId.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return deviceId.toString();
    }

    @SuppressLint("MissingPermission")
    public String getIMEIDeviceId(Context context) {

        String deviceId;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } else {

            final TelephonyManager mTelephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.checkSelfPermission(
                    Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return "";
            }
            if (mTelephony.getDeviceId() != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    deviceId = mTelephony.getImei();
                }else{
                    deviceId = mTelephony.getDeviceId();
                }
            } else {
                deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }

        }
        Log.d("deviceId", deviceId);
        return deviceId;
    }

    /**
     * Returns true only when the installed and server versions are equal. A missing server version
     * starts an asynchronous request; a version fetched for a city other than the login city is
     * requested again and false returned. Different versions start UpdateManager and return false.
     */
    public boolean SysUpdate(boolean _bListMsg) {
        if (GlobalApp.m_Ver.equals("")) {
            //获取packagemanager的实例
            PackageManager packageManager = getPackageManager();
            //getPackageName()是你当前类的包名，0代表是获取版本信息
            PackageInfo packInfo = null;
            try {
                packInfo = packageManager.getPackageInfo(getPackageName(), 0);
                GlobalApp.m_Ver = packInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        if (GlobalApp.m_VerServer.equals("")) {
            HttpPost_GetVer(4, GlobalApp.m_sLoginSite, _bListMsg);
        } else if (GlobalApp.m_VerSite.equals(GlobalApp.m_sLoginSite) == false) {
            HttpPost_GetVer(4, GlobalApp.m_sLoginSite, _bListMsg);
            if (_bListMsg) {
                Toast.makeText(getApplicationContext(), "正在重新检察版本", Toast.LENGTH_LONG).show();
            }
            return false;
        }

        if (GlobalApp.m_Ver.equals("")) {
            if (_bListMsg) {
                Toast.makeText(getApplicationContext(), "未获取到系统版本，请重试", Toast.LENGTH_LONG).show();
            }
            return false;
        }

        // The request above completes later, so right after it the server version is usually still
        // empty and this returns false.
        if (GlobalApp.m_VerServer.equals("")) {
            if (_bListMsg) {
                Toast.makeText(getApplicationContext(), "版本检测未完成，请重试", Toast.LENGTH_LONG).show();
            }
            return false;
        }

        if (GlobalApp.m_Ver.equals(GlobalApp.m_VerServer) == false) {
            mContext = this;
            mUpdateManager = new UpdateManager(mContext);
            mUpdateManager.checkUpdateInfo();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Needs GlobalApp.m_sLoginSite, which is both checked and sent; _sLoginSite only goes to
     * GetVerCallback. The post is asynchronous, so the return value is the current sResult, not
     * the server's answer.
     */
    public String HttpPost_GetVer(int _iCode, String _sLoginSite, boolean _bListMsg)//_iCode：4-最新系统版本
    {
        try {
            if (GlobalApp.m_sLoginSite.equals("")) {
                if (_bListMsg) {
                    Toast.makeText(getApplicationContext(), "位置信息未获取", Toast.LENGTH_LONG).show();
                }
                return "";
            }
            String sCS;

            sCS = "{'code':'" + _iCode + "','msg':{'yhm':" + JSONObject.quote(GlobalApp.sUserName) + ",'password':" + JSONObject.quote(GlobalApp.sPassWord_MW) + ",'ssd':" + JSONObject.quote(GlobalApp.m_sLoginSite) + ",'VerFile':" + JSONObject.quote(GlobalApp.m_sVerApk_Name) + "}}";
            okhttp3.MediaType JSON = okhttp3.MediaType.parse("application/json; charset=utf-8");
            OkHttpUtils.post(GlobalApp.sds_USER_URL)
                    .mediaType(JSON)
                    .postJson(sCS)
                    .execute(new GetVerCallback(this, _iCode, _sLoginSite));
        } catch (Exception err) {
            GlobalApp.m_sMessage = err.getMessage();
            Toast.makeText(getApplicationContext(), "GetVerError:" + GlobalApp.m_sMessage, Toast.LENGTH_LONG).show();
        }
        return sResult;
    }
}
