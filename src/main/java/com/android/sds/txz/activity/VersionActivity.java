/*
 * Shows the installed and server-side app versions and starts an upgrade when they differ. On
 * creation it asks for storage and install permissions, clears GlobalApp.m_VerServer and calls
 * SysUpdate. SysUpdate reads the installed version and, while the server version is unknown, posts
 * a JSON request with code 4 through HttpPost_GetVer, returning false until that answer is in. A
 * successful reply fills GlobalApp.m_VerServer, the APK URL and the system name, and sends message
 * 4 to m_Handler, which refreshes the label and reruns SysUpdate. When the two versions differ,
 * that pass hands off to UpdateManager.checkUpdateInfo, and version state is shared with other
 * code only through GlobalApp's static fields.
 */
package com.android.sds.txz.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.sds.txz.GlobalApp;
import com.android.sds.txz.R;
import com.android.sds.txz.UpdateManager;
import com.android.sds.txz.pojo.HttpResult;
import com.android.sds.txz.pojo.Version;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;

import java.io.File;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;

public class VersionActivity extends AppCompatActivity {

    private TextView m_tvVer;
    private TextView m_tvMessage;
    /**
     * Set to "0^" plus the exception message whenever an update check or an install attempt
     * throws.
     */
    private String sResult = "";
    /**
     * Request code for the install-packages permission request, matched again in
     * onRequestPermissionsResult.
     */
    public static final int INSTALL_APK_REQUESTCODE = 3;
    public static final int GET_UNKNOWN_APP_SOURCES = 7;
    private Version version;
    private File apkFile;
    private String versionName;

    // 需要申请的权限
    private String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    //开始运行权限请求
    private void startRequestPermission() {
        // Request code 321 identifies the storage request; only INSTALL_APK_REQUESTCODE is matched
        // in onRequestPermissionsResult.
        requestPermissions(permissions, 321);
    }

    //版本升级
    private UpdateManager mUpdateManager;
    private Context mContext;
    private String m_sDir="";

    /**
     * Main-thread handler that the HTTP callback signals, using the request code as message id,
     * once the server replies with return code 1.
     */
    private Handler m_Handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version);
        m_tvVer = (TextView) findViewById(R.id.tv_ver);
        m_tvMessage = (TextView) findViewById(R.id.tv_Message);
        init();

        //权限申请
        if (Build.VERSION.SDK_INT >= 23) {
            // Runtime permission checks exist only from API 23, so older devices rely on the
            // install-time grant and skip the dialog.
            int i = this.checkSelfPermission(permissions[0]);
            if (i != PackageManager.PERMISSION_GRANTED) {
                showDialogTipUserRequestPermission();//提示用户开户权限
            }
        }

        // From API 26 the app must be allowed to install packages before a downloaded APK can be
        // installed; if it is not, the permission is requested with code 3.
        if (Build.VERSION.SDK_INT >= 26) {
            boolean installAllowed = getPackageManager().canRequestPackageInstalls();
            if (!installAllowed) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, INSTALL_APK_REQUESTCODE);
            }
        }
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();

        m_sDir = Environment.getExternalStorageDirectory().getPath();
        m_Handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {// 此方法在ui线程运行
                // Refreshes the label on every message, so it picks up the server version stored
                // by the HTTP callback.
                m_tvVer.setText("当前版本：" + GlobalApp.m_Ver + "，最新版本：" + GlobalApp.m_VerServer);
                // Only the version-check reply (code 4) triggers a second SysUpdate pass, which
                // can now see the server version and start the upgrade.
                if(msg.what==4){
                    doSomething();
                }
                super.handleMessage(msg);
            }
            private void doSomething() {
                SysUpdate(false);
            }
        };
        // Clearing the cached server version forces SysUpdate to query the server again every time
        // this screen is created.
        GlobalApp.m_VerServer="";
        SysUpdate(false);
        // Usually shows an empty latest version here, since the request has only been queued;
        // m_Handler rewrites the label when the reply arrives.
        m_tvVer.setText("当前版本：" + GlobalApp.m_Ver + "，最新版本：" + GlobalApp.m_VerServer);
    }

    // 提示消息
    public void showDialogTip(String _sTitle,String _sMessage){
        // Modal, non-cancelable information dialog whose only button just dismisses it.
        new AlertDialog.Builder(this)
                .setTitle(_sTitle)
                .setMessage(_sMessage)
                .setPositiveButton("确定", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setCancelable(false)
                .show();
    }
    //提示用户该请求权限的弹出对话框
    private void showDialogTipUserRequestPermission() {
        // Cannot be dismissed by back or outside taps: the user either goes on to the system
        // permission prompt or the activity finishes.
        new android.app.AlertDialog.Builder(this)
                .setTitle("存储权限不可用")
                .setMessage("由于应用需要获取存储空间，为你存储照片信息；\n否则，您将无法正常使用应用")
                .setPositiveButton("立即开启", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startRequestPermission();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).setCancelable(false).show();
    }

    private void init() {
        ImageButton topBack = (ImageButton) findViewById(R.id.top_back);
        TextView topTitle = (TextView) findViewById(R.id.top_title);
        topTitle.setText("更新程序");
        topBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        //获得软件版本号
        PackageManager pm = getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Version name of this app's own package as declared in its manifest.
        versionName = pi.versionName;
        Button userHelp = findViewById(R.id.user_help);
        userHelp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Passing true makes SysUpdate toast why a check could not finish, e.g. when
                    // the server version is still pending.
                    SysUpdate(true);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    GlobalApp.m_sMessage = e.getMessage();
                    sResult = "0^" + GlobalApp.m_sMessage;
                    // Posting to the main looper makes sure the toast is shown on the UI thread.
                    Handler hd = new Handler(Looper.getMainLooper());
                    hd.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "error:" + GlobalApp.m_sMessage, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    protected void installApk(File file) {
        Intent intent = new Intent("android.intent.action.INSTALL_PACKAGE");// 直接安装,无需手动点击
        intent.setAction("android.intent.action.INSTALL_PACKAGE");
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//新的任务
        try {
            // startActivity returns without waiting for the installer, so both toasts appear right
            // after launching it.
            Toast.makeText(getApplicationContext(), "开始安装", Toast.LENGTH_LONG).show();
            startActivity(intent);
            Toast.makeText(getApplicationContext(), "结束安装", Toast.LENGTH_LONG).show();
        }
        catch (Exception e) {
            e.printStackTrace();
            // Failures are kept in GlobalApp.m_sMessage and reported in a toast posted to the main
            // thread.
            GlobalApp.m_sMessage = e.getMessage();
            sResult = "0^" + GlobalApp.m_sMessage;
            Handler hd = new Handler(Looper.getMainLooper());
            hd.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "startAc error:" + GlobalApp.m_sMessage, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    //申请安装应用权限(Android8.0以上)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == INSTALL_APK_REQUESTCODE && grantResults.length > 0) {
            int grantResult = grantResults[0];
        }
    }

    /**
     * Returns true only when both the installed and the server version are known, whether or not
     * an upgrade was started, and false otherwise; with _bListMsg true it toasts the reason for a
     * false result.
     */
    public boolean SysUpdate(boolean _bListMsg){
        // Fills the installed version lazily from the package manager when nothing else has set
        // it.
        if (GlobalApp.m_Ver.equals("")){
            PackageManager pm=getPackageManager();
            try {
                PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
                GlobalApp.m_Ver = pi.versionName;
            } catch (PackageManager.NameNotFoundException e){
                e.printStackTrace();
            }
        }
        // The request is asynchronous, so on this pass m_VerServer is normally still empty and the
        // method returns false below; the reply reruns this method through m_Handler.
        if (GlobalApp.m_VerServer.equals(""))
            HttpPost_GetVer(4, GlobalApp.m_sLoginSite, true);
        if (GlobalApp.m_Ver.equals("")){
            if (_bListMsg)
                Toast.makeText(getApplicationContext(), "未获取到系统版本，请重试", Toast.LENGTH_LONG).show();
            return false;
        }
        else if (GlobalApp.m_VerServer.equals("")){
            if (_bListMsg)
                Toast.makeText(getApplicationContext(), "版本检测未完成，请重试", Toast.LENGTH_LONG).show();
            return false;
        }
        else if(! GlobalApp.m_Ver.equals(GlobalApp.m_VerServer)) {
            mContext = this;
            //创建升级管理器
            mUpdateManager = new UpdateManager(mContext);
            //执行检测更新操作
            mUpdateManager.checkUpdateInfo();
        }
        return true;
    }

    /**
     * Posts {"code":"4","msg":{"yhm","password","ssd","VerFile"}} as JSON to
     * GlobalApp.sds_USER_URL and returns the empty string at once; the results arrive later
     * through GlobalApp fields and m_Handler.
     */
    public String HttpPost_GetVer(final int _iCode, final String _sLoginSite, final boolean _bListMsg) {
        String sResult="";
        // Checks GlobalApp.m_sLoginSite, not the _sLoginSite argument; the argument is only
        // recorded as m_VerSite after a successful reply.
        if (GlobalApp.m_sLoginSite.equals("")){
            if (_bListMsg)
                Toast.makeText(getApplicationContext(), "位置信息未获取", Toast.LENGTH_LONG).show();
            return "";
        }
        JsonObject joMsg = new JsonObject();
        joMsg.addProperty("yhm", String.valueOf(GlobalApp.sUserName));
        joMsg.addProperty("password", String.valueOf(GlobalApp.sPassWord_MW));
        joMsg.addProperty("ssd", String.valueOf(GlobalApp.m_sLoginSite));
        joMsg.addProperty("VerFile", String.valueOf(GlobalApp.m_sVerApk_Name));
        JsonObject joCS = new JsonObject();
        // The code travels as a string and is reused as the handler message id on success.
        joCS.addProperty("code", String.valueOf(_iCode));
        joCS.add("msg", joMsg);
        String sCS = joCS.toString();
        OkHttpUtils
                .post(GlobalApp.sds_USER_URL)
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .postJson(sCS)
                .execute(new StringCallback() {
                    @Override
                    public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {
                        GlobalApp.m_sMessage=s;
                        Gson gson = new Gson();
                        HttpResult htResult = gson.fromJson(s, new TypeToken<HttpResult>() {}.getType());
                        // Only return code "1" counts as success; any other code is dropped
                        // without a message.
                        if (htResult.getreturncode().equals("1"))
                        {
                            m_Handler.sendEmptyMessage(_iCode);//更新主线程信息
                            if (_iCode==4) {
                                // The msg has the form "version^apkPath^systemName", e.g.
                                // "2.1^apk/app.apk^Sys" gives m_VerServer "2.1" and m_sApkUrl
                                // FLIE_URL + "/apk/app.apk", while a path already starting with
                                // "/" or "\" is appended as is.
                                String[] spMsg=htResult.getmsg().split("\\^");
                                GlobalApp.m_VerServer = spMsg[0];
                                // A path or system name of one character or less is ignored, and
                                // the previous GlobalApp value is kept.
                                if (spMsg.length>1 && spMsg[1].length()>1) {
                                    String txt=spMsg[1].substring(0,1);
                                    if (txt.equals("/") || txt.equals("\\"))
                                        GlobalApp.m_sApkUrl = GlobalApp.FLIE_URL + spMsg[1];
                                    else
                                        GlobalApp.m_sApkUrl = GlobalApp.FLIE_URL + "/" + spMsg[1];
                                }
                                GlobalApp.m_VerSite = _sLoginSite;
                                if (spMsg.length>2 && spMsg[2].length()>1)
                                    GlobalApp.m_sSystemName = spMsg[2];
                                if (GlobalApp.m_VerServer.equals(GlobalApp.m_Ver))
                                    Toast.makeText(getApplicationContext(), "无需更新，已是最新版:" + GlobalApp.m_VerServer, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onError(isFromCache, call, response, e);
                        // 网络故障时没有响应，改用异常信息
                        String sError = response != null ? response.toString() : String.valueOf(e);
                        Log.v("HttpPost error:", sError);
                        GlobalApp.m_sMessage=sError;
                        Toast.makeText(getApplicationContext(), "GetVer Error:" + GlobalApp.m_sMessage, Toast.LENGTH_LONG).show();
                    }
                });
        return sResult;
    }
}
