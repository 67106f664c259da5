/*
 * Drives the login screen: on creation it requests permissions, reads the app label and version,
 * starts a single high-accuracy location fix and asks the server for the current app version for
 * the chosen site. The first fix fills the province, city and district views and the caret-joined
 * site string in GlobalApp, reports the coordinates, and starts the version check. The version
 * reply stores the server version, the apk url and the system name, then posts message 4 to
 * m_Handler, which re-runs SysUpdate quietly. Login goes ahead only once a GPS address exists and
 * the version check has been answered for the same site string. It then posts the name and MD5
 * password and, for a matching user, opens the main screen or a web form. Picking a site level
 * posts code 5, and the list in the reply replaces the choices of a level and reopens that dialog,
 * while a background thread polls for a login picture every second until a unit name is known or
 * the screen closes.
 */
package com.android.sds.txz.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.android.sds.txz.GlobalApp;
import com.android.sds.txz.R;
import com.android.sds.txz.UpdateManager;
import com.android.sds.txz.base.BaseActivity;
import com.android.sds.txz.pojo.HttpResult;
import com.android.sds.txz.pojo.HttpResult_DZ;
import com.android.sds.txz.pojo.LoginUser;
import com.android.sds.txz.pojo.User;
import com.android.sds.txz.util.MD5;
import com.android.sds.txz.util.UserUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;
import com.lzy.okhttputils.request.BaseRequest;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import utils.ApplicationContext;

/**
 * Holds the ButterKnife-bound views and the per-screen state shared by the UI thread, the
 * asynchronous network callbacks, the location listener and the picture-polling thread. All bound
 * view fields stay null until ButterKnife.bind runs in onCreate.
 */
public class LoginActivity extends BaseActivity {
    @Bind(R.id.et_user_name)
    EditText etUserName;
    @Bind(R.id.et_user_psaaword)
    EditText etUserPsaaword;
    @Bind(R.id.tv_Site_Province)
    TextView tv_Site_Province;
    @Bind(R.id.tv_Site_City)
    TextView tv_Site_City;
    @Bind(R.id.tv_Site_District)
    TextView tv_Site_District;
    @Bind(R.id.tv_SystemName)
    TextView tv_SystemName;
    @Bind(R.id.iv_login_bg_imgnb)
    ImageView iv_login_bg_imgnb;
    /**
     * Set to true by finish and onDestroy. The polling loop, the location listener and SendGps
     * read it to stop working once the screen is closing.
     */
    public boolean m_bClose=false;
    /**
     * Created on the UI thread in onCreate. GetLoginPic runs on worker threads and posts
     * runnableUi through this handler, so the ImageView is touched only on the main thread.
     */
    private Handler handler =null;
    /**
     * Written by GetLoginPic after scaling and read by runnableUi. It holds the last picture
     * fetched for the current user name.
     */
    private Bitmap m_bmpLoginPic=null;
    private User user;
    /**
     * Copied from the input fields when login is tapped. The login replies compare this value with
     * the user name the server returns.
     */
    private String username;
    private String password;
    /**
     * The default province list for the province dialog. A code-5 reply replaces it when the
     * reply's level is the province level with the same-level direction, or the city level with
     * the upper-level direction.
     */
    private String[] m_spProvince={"湖南省","湖北省","广东省","山东省","江苏省","河南省","河北省"
            ,"浙江省","陕西省","福建省","云南省","四川省","广西","安徽省","海南省","江西省","山西省","辽宁省","台湾省"
            ,"黑龙江","内蒙古","贵州省","甘肃省","青海省","新疆","西藏区","吉林省","宁夏","直辖市","特区"};
    /**
     * The starting city list. m_spCity points to it until a code-5 reply swaps in a list from the
     * server.
     */
    private String[] m_spCity_HN={"长沙市","株州市","湘潭市","岳阳市","益阳市","常德市","衡阳市","郴州市","绍阳市","娄底市","永州市","怀化市","吉首市","张家界市"};
    private String[] m_spCity=m_spCity_HN;
    /**
     * The starting district list. m_spDistrict points to it until a code-5 reply for a city or
     * district swaps in a new list.
     */
    private String[] m_spDistrict_CS={"岳麓区","芙蓉区","天心区","开福区","雨花区","长沙县","望城区","浏阳市","宁乡市"};
    private String[] m_spDistrict=m_spDistrict_CS;
    /**
     * Built in postion, which onCreate calls. finish and onDestroy use it directly, so postion
     * must have run before either of them.
     */
    private AMapLocationClient mLocationClient = null;
    /**
     * Shared scratch text for toasts. Callbacks write it and then post a Runnable that reads it
     * later, so a write made in between changes the text that is shown.
     */
    private String sResult="";
    /**
     * Filled from GlobalApp.init(this) and may be null. When it is set, a matching version, or OK
     * in the tip dialog, starts this intent and closes the login screen.
     */
    private Intent m_intentLogin=null;
    /**
     * Used only by startRequestPermission. Request code 321 is also the result code of the
     * all-files-access settings screen opened in init_permission.
     */
    private String[] permissions={ Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private int m_iRequestCode=321;

    /**
     * Called from the positive button of the storage-permission dialog. It uses the Activity
     * method, which exists only from API 23.
     */
    private void startRequestPermission() {
        requestPermissions(permissions, m_iRequestCode);
    }
    /**
     * Sets m_bClose before stopping and destroying the location client, so the polling thread and
     * the listener see the flag and end. Only then does the base finish run.
     */
    @Override
    public  void finish(){
        m_bClose=true;
        mLocationClient.stopLocation();
        mLocationClient.onDestroy();
        super.finish();
    }
    /**
     * Repeats the teardown of finish, so the location client is also released when the system
     * destroys the activity without going through this finish.
     */
    @Override
    protected void onDestroy(){
        m_bClose=true;
        mLocationClient.stopLocation();
        mLocationClient.onDestroy();
        super.onDestroy();
    }

    /**
     * Created afresh in SysUpdate each time the local and server versions differ and a manual or
     * automatic update is asked for.
     */
    private UpdateManager mUpdateManager;
    private Context mContext;

    /**
     * The order matters here: permissions, app label, local version, GlobalApp.init, location
     * start and a version request all run before the layout is set. The view-dependent steps come
     * after setContentView and ButterKnife.bind.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On API 23 and up, the empty argument makes init_permission use its full list of
        // permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            this.init_permission("");

        // On API 26 and up, if the app may not yet install packages, asks for
        // REQUEST_INSTALL_PACKAGES with request code 3.
        if (Build.VERSION.SDK_INT >= 26) {

            //此处是允许本应用来自其他应用安装App
            boolean b = getPackageManager().canRequestPackageInstalls();
            if (!b) {
                ActivityCompat.requestPermissions(this,new String[ ]{Manifest.permission
                        .REQUEST_INSTALL_PACKAGES}, 3);
            }
        }
        // Reads the visible app label into GlobalApp.m_sAppName. Any failure is only printed, and
        // the field keeps whatever value it had before.
        try
        {
            PackageManager pm = getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            GlobalApp.m_sAppName = pm.getApplicationLabel(ai).toString();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        // Fills GlobalApp.m_Ver once from the package version name. SysUpdate and the version
        // reply compare it with the server version.
        GetSystemVer();
        // GlobalApp.init returns the intent that this screen may start in place of a manual login.
        // A null result turns that path off.
        m_intentLogin=GlobalApp.init(this);
        // Starts the location client. Its first successful fix builds the site string and sends
        // the version request.
        postion();
        // Returns at once with an empty string while GlobalApp.m_sLoginSite is still empty, as it
        // is before the first fix. Once a site is known, this sends the version request.
        this.HttpPost_GetVer(4,GlobalApp.m_sLoginSite,false);


        // The cast needs the application object to be the ApplicationContext type; if it is not, a
        // ClassCastException ends onCreate. setObject is called right after storing it, and the
        // login replies repeat the same pair of calls.
        GlobalApp.m_lyPrintContext = (ApplicationContext)getApplicationContext();
        GlobalApp.m_lyPrintContext.setObject();
        GlobalApp.sWeb_URL.equals("");
        // Installs a VM policy built from a default builder, replacing any earlier one. The
        // GlobalApp flag keeps this to one time per process.
        if (!GlobalApp.m_bDetectFileUriExposure){
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            builder.detectFileUriExposure();
            GlobalApp.m_bDetectFileUriExposure=true;
        }
        // The layout must be set before ButterKnife.bind, and initView reads etUserName, so these
        // three calls cannot be reordered.
        setContentView(R.layout.activity_login);
        ButterKnife.bind(this);
        initView();
        // The title shows a fixed welcome prefix, a line break and the system name. The version
        // reply may later replace the name.
        tv_SystemName.setText("欢迎使用\n"+GlobalApp.m_sSystemName);
        // Sends the version request again now that the views are bound, because the reply writes
        // to tv_SystemName.
        this.HttpPost_GetVer(4,GlobalApp.m_sLoginSite,false);

        // Created on the UI thread with no Looper argument, so it runs on the main looper.
        // HttpPost_GetVer sends what 4 and HttpPost sends its own code; only 4 is acted on.
        m_Handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                if (msg.what == 4){
                    doSomething();
                }
                super.handleMessage(msg);
            }
            private void doSomething() {
                // A quiet re-check: with _bListMsg false no toasts appear, and with _bHandUpdate
                // false the update manager starts only if GlobalApp.m_bAutoUpdateVer is set.
                SysUpdate(false,false,GlobalApp.m_bAutoUpdateVer);
            }
        };
        handler = new Handler();
        // Tries the login picture once a second. The loop ends when the screen closes or
        // GlobalApp.sUnitName becomes non-empty, which a successful LoginHttpPost or
        // LoginHttpPost2 sets.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while(!m_bClose && (GlobalApp.sUnitName==null || GlobalApp.sUnitName.length()==0)) {
                    GetLoginPic();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }
    /**
     * On API 30 and up, opens the all-files-access settings page when that access is missing. It
     * then builds the permission list (the full set of ten for an empty argument, otherwise just
     * the one given), drops those already granted, and requests the rest with code 101. Nothing is
     * requested when all of them are already granted.
     */
    private void init_permission(String sOnePermission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                Uri uri = Uri.parse("package:" + getPackageName());
                intent.setData(uri);
                startActivityForResult(intent, m_iRequestCode);
            }
        }
        // This local array hides the permissions field, so startRequestPermission is not affected.
        String[] permissions;
        if (sOnePermission.isEmpty())
            permissions = new String[]{
                    Manifest.permission.REQUEST_INSTALL_PACKAGES,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.CAMERA,
                    Manifest.permission.MANAGE_EXTERNAL_STORAGE};
        else
            permissions = new String[]{
                    sOnePermission};

        List<String> mPermissionList = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permissions[i]);
            }
        }
        // Only permissions still denied are sent, which avoids a system prompt for ones already
        // granted.
        if (!mPermissionList.isEmpty()) {//请求尚未授予的权限
            String[] permissionsArr = mPermissionList.toArray(new String[mPermissionList.size()]);
            ActivityCompat.requestPermissions(this, permissionsArr, 101);

        }
    }

    /**
     * Pre-fills the user name from the user UserUtils saved at the last successful NetPost login.
     * The password field is left empty.
     */
    private void initView() {
        etUserName.setText(UserUtils.getUser(this).getYhm());

    }


    /**
     * Bound to six views. It delegates to onClick_ID so that HttpPost can reopen a site dialog by
     * id without a View.
     */
    @OnClick({R.id.login, R.id.login_forget_pss, R.id.login_register,R.id.tv_Site_City
            ,R.id.tv_Site_District,R.id.tv_Site_Province})
    public void onClick(View view) {
        onClick_ID(view.getId());
    }
    /**
     * Dispatches on a view id. The three site ids are also called from HttpPost after a code-5
     * reply, to show the new list.
     */
    public void onClick_ID(int _iViewID) {
        AlertDialog.Builder builder;
        switch (_iViewID) {
            case R.id.login:
                // Rebuilds the site string from the three views, for example "湖南省^长沙市^岳麓区". It
                // then re-runs the version check with toasts on, before the input is checked.
                GlobalApp.m_sLoginSite=tv_Site_Province.getText()+"^"+tv_Site_City.getText()+"^"+tv_Site_District.getText();
                SysUpdate(true,false,GlobalApp.m_bAutoUpdateVer);
                username = etUserName.getText().toString();
                password = etUserPsaaword.getText().toString();
                // The user name uses TextUtils.isEmpty, so a name of spaces passes, while a
                // password made only of whitespace is rejected because it is trimmed first.
                if (TextUtils.isEmpty(username) || password.trim().length() == 0) {
                    Toast.makeText(this, "用户名或密码不能为空.", Toast.LENGTH_SHORT).show();
                    return;
                }

                // 去Http服务器验证账号密码
                Login();
                break;
            case R.id.login_forget_pss:
                startActivity(new Intent(this, ResetPasswordActivity.class));
                break;
            case R.id.login_register:
                startActivity(new Intent(this, RegisterActivity.class));
                break;
            case R.id.tv_Site_Province:
                // The chosen province replaces the view text. A code-5 request then asks for the
                // lower level, and HttpPost puts the reply into m_spCity and opens the city
                // dialog.
                builder = new AlertDialog.Builder(this);
                builder.setItems(m_spProvince, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        tv_Site_Province.setText(m_spProvince[which]);
                        // Starts with a comma because HttpPost splices it directly after the
                        // password field inside the msg object. jsonString quotes the chosen name,
                        // for example "湖南省" with its double quotes.
                        String sAddParam=",did:'',sbh:'',ssd:''"+",'lb':'省','lbz':"+jsonString(tv_Site_Province.getText())+",'cj':'下级'";
                        HttpPost(5,sAddParam);
                    }
                });
                builder.create().show();
                break;
            case R.id.tv_Site_City:
                // Works like the province dialog, one level down. A reply for the city level with
                // the lower-level direction replaces m_spDistrict and opens the district dialog.
                builder = new AlertDialog.Builder(this);
                builder.setItems(m_spCity, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        tv_Site_City.setText(m_spCity[which]);
                        String sAddParam=",did:'',sbh:'',ssd:''"+",'lb':'市','lbz':"+jsonString(tv_Site_City.getText())+",'cj':'下级'";
                        HttpPost(5,sAddParam);
                    }
                });
                builder.create().show();
                break;
            case R.id.tv_Site_District:
                // Choosing a district sends no code-5 request. It rebuilds the site string and
                // re-runs the version check, so that Login later finds m_VerSite equal to the
                // site.
                builder = new AlertDialog.Builder(this);
                builder.setItems(m_spDistrict, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        tv_Site_District.setText(m_spDistrict[which]);
                        GlobalApp.m_sLoginSite=tv_Site_Province.getText()+"^"+tv_Site_City.getText()+"^"+tv_Site_District.getText();
                        SysUpdate(true,false,GlobalApp.m_bAutoUpdateVer);
                    }
                });
                builder.create().show();
                break;

        }

    }


    /**
     * Assigned in onCreate after the two early HttpPost_GetVer calls. The reply callbacks read it
     * when they arrive.
     */
    private Handler m_Handler;


    /**
     * 请求Http来验证用户
     */
    private void Login() {
        // The login gate. A GPS address must exist, the site string is rebuilt from the views, and
        // the version check must already be answered for that exact site string. Because
        // HttpPost_GetVer is asynchronous and m_VerSite is set only in its reply, a mismatch here
        // ends with the toast; a later tap goes ahead once that reply has arrived.
        if(GlobalApp.m_sGpsSite.equals("")){
            Toast.makeText(getApplicationContext(),"未获取到位置信息，请检察是否已开启GPS定位并重试", Toast.LENGTH_LONG).show();
            return;
        }

        GlobalApp.m_sLoginSite=tv_Site_Province.getText()+"^"+tv_Site_City.getText()+"^"+tv_Site_District.getText();

        if(!GlobalApp.m_VerSite.equals(GlobalApp.m_sLoginSite)){
            SysUpdate(true,false,GlobalApp.m_bAutoUpdateVer);
        }
        if(!GlobalApp.m_VerSite.equals(GlobalApp.m_sLoginSite)){
            Toast.makeText(getApplicationContext(),"系统版本检测未完成，稍后再操作", Toast.LENGTH_LONG).show();
             return;
        }

        // Unit code and unit name are sent empty, and the site string goes as ssd.
        LoginHttpPost2("","", GlobalApp.m_sLoginSite);
    }

    /**
     * Stores the credentials in GlobalApp and posts code 2 with the MD5 password. The reply is
     * parsed both into User and as raw JSON. An empty yhm shows a bad-credentials toast, and a
     * missing yhm key throws JSONException, which leads to an error toast. Otherwise the user is
     * saved, GlobalApp.HttpPost(16) runs, and MainActivity opens.
     */
    private void NetPost(){
        GlobalApp.sUserName=username;
        GlobalApp.sPassWord=password;
        GlobalApp.sPassWord_MW=MD5.md5(password);
        OkHttpUtils.post(GlobalApp.sds_USER_URL)//
                .mediaType(MediaType.parse("application/json; charset=utf-8"))//
                .postJson("{'code':'2','msg':{'yhm':" + jsonString(username)+",'password':"+jsonString(GlobalApp.sPassWord_MW)+"}}")
                .execute(new StringCallback() {
                    @Override
                    public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {
                        sResult=s;
                        Gson gson = new Gson();
                        user = gson.fromJson(s,
                                new TypeToken<User>() {
                                }.getType());
                        Log.v("LoginAc is onResponse:",user.toString());
                        try {
                            JSONObject json = new JSONObject(s);
                            // getString throws JSONException when the key is absent, so a reply
                            // without yhm goes to the catch block instead of the empty check.
                            String jeError = json.getString("yhm");
                            if (jeError.isEmpty()){
                                // The toast is posted to the main looper, so it runs on the UI
                                // thread no matter which thread delivers the callback.
                                Handler hd = new Handler(Looper.getMainLooper());
                                hd.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), "错误的用户名或密码!", Toast.LENGTH_LONG).show();
                                    }
                                });
                                return;
                            }

                            UserUtils.save(LoginActivity.this, user);

                            GlobalApp.HttpPost(16);

                            GlobalApp.m_lyPrintContext = (ApplicationContext)getApplicationContext();
                            GlobalApp.m_lyPrintContext.setObject();

                            startActivity(new Intent(LoginActivity.this, MainActivity.class));
                            finish();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            sResult= e.getMessage();
                            Handler hd = new Handler(Looper.getMainLooper());
                            hd.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), "jeError:" + sResult, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onError(isFromCache, call, response, e);
                        Log.v("LoginActivity is error:",String.valueOf(response));
                        sResult=String.valueOf(response);
                        Handler hd = new Handler(Looper.getMainLooper());
                        hd.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), "系统错误或用户名密码错误", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
    }

    /**
     * 网络验证登陆
     */
    private void LoginHttpPost() {
        // Posts code 11 with the MD5 password. Success needs returncode "1" and a returned YHM
        // equal to the typed name; any exception, such as a missing user object, ends in the Error
        // toast.
        GlobalApp.sUserName=username;
        GlobalApp.sPassWord=password;
        GlobalApp.sPassWord_MW=MD5.md5(password);
        String sCS="{'code':'11','msg':{'yhm':" + jsonString(GlobalApp.sUserName)+",'password':"+jsonString(GlobalApp.sPassWord_MW)+"}}";
        OkHttpUtils.post(GlobalApp.sds_USER_URL)//
                .mediaType(MediaType.parse("application/json; charset=utf-8"))//
                .postJson(sCS)
                .execute(new StringCallback() {
                    @Override
                    public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {
                        try {
                            sResult=s;
                            Gson gson = new Gson();
                            LoginUser logUser = gson.fromJson(s,
                                    new TypeToken<LoginUser>() {
                                    }.getType());
                            Log.v("HttpPost is onResponse:", sResult);

                            // A null user object makes getuser().getYHM() throw, and the catch
                            // block below turns that into an "Error:" toast.
                            if (logUser.getreturncode().equals("1") && username.equals(logUser.getuser().getYHM())) {
                                GlobalApp.m_User=logUser.getuser();

                                GlobalApp.HttpPost(16);

                                GlobalApp.sUnitCode=GlobalApp.m_User.getUNITCODE();
                                GlobalApp.sUnitName=GlobalApp.m_User.getUNITNAME();
                                String sAppBB=GlobalApp.m_User.getAPPBB();
                                // The two pieces build the regex \^, so the caret is matched as a
                                // literal. For example, "v^a^b" gives SetURL("a","") and then
                                // SetURL("","b"), and parts that are empty are skipped.
                                String[] sp = sAppBB.split("\\" + "^");
                                if(sp.length>1 && !sp[1].equals("")){
                                    GlobalApp.SetURL(sp[1], "");
                                }
                                if(sp.length>2&& !sp[2].equals("")) {
                                    GlobalApp.SetURL("",sp[2]);
                                }

                                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                                finish();
                            } else {
                                // Shows the server message when there is one, or a default
                                // wrong-credentials text when the message is empty.
                                if (logUser.getmsg().equals(""))
                                    sResult = "用户名或密码错误";
                                else
                                    sResult = logUser.getmsg();
                                Handler hd = new Handler(Looper.getMainLooper());
                                hd.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), "提示:" + sResult, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            sResult= e.getMessage();
                            Handler hd = new Handler(Looper.getMainLooper());
                            hd.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), "Error:" + sResult, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onError(isFromCache, call, response, e);
                        Log.v("HttpPost error:",String.valueOf(response));
                        sResult=String.valueOf(response);
                        Handler hd = new Handler(Looper.getMainLooper());
                        hd.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), "HP Error" , Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
    }

    /**
     * 网络验证登陆
     */
    private void LoginHttpPost2(String _sUnitCode,String _sUnitName,String _sSSD) {
        // Posts code 2 with the MD5 password, unit code, unit name and site. Each reply, success
        // or not, also starts a thread that fetches the login picture. On success it fills
        // GlobalApp from the returned user and opens either the web form or the main screen.
        GlobalApp.sUserName=username;
        GlobalApp.sPassWord=password;
        GlobalApp.sPassWord_MW=MD5.md5(password);
        String sCS="{'code':'2','msg':{'yhm':" + jsonString(GlobalApp.sUserName)+",'password':"+jsonString(GlobalApp.sPassWord_MW)+",'dwdm':"+jsonString(_sUnitCode)+",'dwmc':"+jsonString(_sUnitName)+",'ssd':"+jsonString(_sSSD)+"}}";
        OkHttpUtils.post(GlobalApp.sds_USER_URL)//
                .mediaType(MediaType.parse("application/json; charset=utf-8"))//
                .postJson(sCS)
                .execute(new StringCallback() {
                    @Override
                    public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {
                        try {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    GetLoginPic();
                                }
                            }).start();
                            sResult=s;
                            Gson gson = new Gson();
                            LoginUser logUser = gson.fromJson(s,
                                    new TypeToken<LoginUser>() {
                                    }.getType());
                            Log.v("HttpPost is onResponse:", sResult);

                            String returncode = logUser.getreturncode();
                            // Null-safe: a missing user object gives a null yhm, and
                            // username.equals(null) is false, so the failure branch runs instead
                            // of an exception.
                            String yhm = logUser.getuser() == null ? null : logUser.getuser().getYHM();
                            if (returncode.equals("1") && username.equals(yhm)) {
                                GlobalApp.m_User=logUser.getuser();

                                GlobalApp.HttpPost(16);

                                GlobalApp.sUnitCode=GlobalApp.m_User.getUNITCODE();
                                GlobalApp.sUnitName=GlobalApp.m_User.getUNITNAME();
                                String sAppBB=GlobalApp.m_User.getAPPBB();
                                String[] sp = sAppBB.split("\\" + "^");
                                // Unlike LoginHttpPost, empty parts are passed on as well. For
                                // example, "v^^b" gives SetURL("","") and then SetURL("","b").
                                if(sp.length>1){
                                    GlobalApp.SetURL(sp[1], "");
                                }
                                if(sp.length>2) {
                                    GlobalApp.SetURL("",sp[2]);
                                }

                                // A non-empty jump url is copied into GlobalApp.sWeb_URL and
                                // wflrActivity is opened. With no jump url, MainActivity opens.
                                if (GlobalApp.sURL_FormCloseJump.isEmpty()){
                                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                                }else{
                                    GlobalApp.sWeb_URL=GlobalApp.sURL_FormCloseJump;
                                    startActivity(new Intent(LoginActivity.this, wflrActivity.class));
                                }
                                finish();
                            } else {
                                // If the server sends a null message, calling equals on it throws,
                                // and the outer catch shows an "Error:" toast instead.
                                if (logUser.getmsg().equals(""))
                                    sResult = "用户名或密码错误";
                                else
                                    sResult = logUser.getmsg();
                                Handler hd = new Handler(Looper.getMainLooper());
                                hd.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), "提示:" + sResult, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            sResult= e.getMessage();
                            Handler hd = new Handler(Looper.getMainLooper());
                            hd.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), "Error:" + sResult, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onError(isFromCache, call, response, e);
                        Log.v("HttpPost error:",String.valueOf(response));
                        sResult=String.valueOf(response);
                        Handler hd = new Handler(Looper.getMainLooper());
                        hd.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), "HP Error" , Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
    }
    /**
     * Decodes standard Base64 and then the image bytes. Invalid Base64 throws inside the try and
     * returns null; bytes that are not an image make decodeByteArray return null.
     */
    public  Bitmap stringtoBitmap(String string) {
        // 将字符串转换成Bitmap类型
        Bitmap bitmap = null;
        try {
            byte[] bitmapArray =Base64.decode(string,Base64.DEFAULT);
            bitmap =BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);


        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }
    /**
     * 将baser64图片编码字节转换成图片格式并存储
     */
    public boolean SaveImage(String _sImgStr, String _sImgFilePath) {
        // 对字节数组字符串进行Base64解码并生成图片
        System.out.print("已经收到了把字节码转化为图片的方法");
        // A null string returns false before any decoding. Otherwise the decoded bytes are written
        // unchanged to the given path, and any exception, such as bad Base64 or an unwritable
        // path, returns false.
        if (_sImgStr == null) // 图像数据为空
            return false;
        try {
            // Base64解码
            byte[] bitmapArray = Base64.decode(_sImgStr,Base64.DEFAULT);
            String imgFilePath = _sImgFilePath;
            // FileOutputStream without the append flag empties an existing file first, so the file
            // is replaced.
            OutputStream out = new FileOutputStream(imgFilePath);
            out.write(bitmapArray);
            out.flush();
            out.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * Reads the package version only while GlobalApp.m_Ver is empty. It returns true only when it
     * has just filled the field, so false can also mean the version was already known.
     */
    public boolean GetSystemVer() {
        if (GlobalApp.m_Ver.equals("")) {
            PackageManager pm = this.getPackageManager();
            PackageInfo pi;
            try {
                pi = pm.getPackageInfo(this.getPackageName(), 0);
                GlobalApp.m_Ver = pi.versionName;

                return true;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns true when the local and server versions match, or when they differ but neither a
     * manual nor an automatic update is wanted. Otherwise it returns false, first starting a
     * version request or the update manager when needed. For example, local "1.2", server "1.3",
     * matching site and both flags false give true.
     */
    public boolean SysUpdate(boolean _bListMsg, boolean _bHandUpdate,boolean _bAutoUpdate){
        GetSystemVer();

        // With no server version yet, this sends a request and carries on. The empty-server check
        // below then returns false, because the reply is asynchronous.
        if(GlobalApp.m_VerServer.equals("")){
            this.HttpPost_GetVer(4,GlobalApp.m_sLoginSite,_bListMsg);
        }else {
            // A server version known for a different site is treated as stale. The request is sent
            // again and false is returned.
            if (!GlobalApp.m_VerSite.equals(GlobalApp.m_sLoginSite)) {
                this.HttpPost_GetVer(4, GlobalApp.m_sLoginSite, _bListMsg);
                if (_bListMsg)
                    Toast.makeText(getApplicationContext(), "正在重新检察版本", Toast.LENGTH_LONG).show();
                return false;
            }
        }
        if(GlobalApp.m_Ver.equals("")){
            if(_bListMsg)
                Toast.makeText(getApplicationContext(), "未获取到系统版本，请重试", Toast.LENGTH_LONG).show();
            return false;
        }
        if(GlobalApp.m_VerServer.equals("") ){
            if(_bListMsg)
                Toast.makeText(getApplicationContext(), "版本检测未完成，请重试", Toast.LENGTH_LONG).show();
            return false;
        }

        // Differing versions start UpdateManager.checkUpdateInfo only for a manual or automatic
        // update. In every other case, a mismatch still returns true.
        if(!GlobalApp.m_Ver.equals(GlobalApp.m_VerServer)){
            if(_bHandUpdate||_bAutoUpdate) {
                mContext = this;
                mUpdateManager = new UpdateManager(mContext);
                mUpdateManager.checkUpdateInfo();
                return false;//显示自动更新状态
            }
        }
        return true;
    }

    /**
     * A dialog that cannot be dismissed by tapping outside. The positive button requests storage
     * permission, and the negative one closes the screen.
     */
    private void showDialogTipUserRequestPermission() {

        new android.app.AlertDialog.Builder(this)
                .setTitle("存储权限不可用")
                .setMessage("由于应用需要获取存储空间，为你存储照片信息；\n否则，您将无法正常使用应用")
                .setPositiveButton("立即开启", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        startRequestPermission();
                    }
                })
                .setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                finish();
                            }
                        }).setCancelable(false).show();

    }

    /**
     * Returns an empty string at once when no login site is known. The body carries
     * GlobalApp.m_sLoginSite, while the _sLoginSite argument is what the reply stores as
     * m_VerSite. The returned value is this local sResult, and results reach callers only through
     * GlobalApp fields set in the reply.
     */
    public String HttpPost_GetVer(int _iCode,String _sLoginSite,boolean _bListMsg) {
        if(GlobalApp.m_sLoginSite.equals("")){
            if(_bListMsg)
                Toast.makeText(getApplicationContext(), "位置信息未获取", Toast.LENGTH_LONG).show();
            return "";
        }

        String sResult="";

        String sCS = "{'code':'"+_iCode+"','msg':{'yhm':" + jsonString(GlobalApp.sUserName)+",'password':"+jsonString(GlobalApp.sPassWord_MW)+",'ssd':"+jsonString(GlobalApp.m_sLoginSite)+",'VerFile':"+jsonString(GlobalApp.m_sVerApk_Name)+"}}";
        OkHttpUtils.post(GlobalApp.sds_USER_URL)//
                .mediaType(MediaType.parse("application/json; charset=utf-8"))//
                .postJson(sCS)
                .execute(new StringCallback() {
                    @Override
                    public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {
                        GlobalApp.m_sMessage=s;
                        Gson gson = new Gson();
                        HttpResult htResult = gson.fromJson(s, new TypeToken<HttpResult>() {}.getType());
                        if (_iCode == 4) {
                            if (htResult.getreturncode().equals("1")) {
                                // The message is caret-separated as version^apkPath^systemName.
                                // For example, "1.3^apk/a.apk^X" sets m_VerServer to "1.3" and
                                // m_sApkUrl to FLIE_URL + "/apk/a.apk"; a path that already starts
                                // with "/" or "\" gets no extra slash.
                                String[] spMsg=htResult.getmsg().split("\\^");
                                GlobalApp.m_VerServer=spMsg[0];
                                String txt;
                                // The apk path and the system name are used only when they are
                                // longer than one character. Shorter values keep the previous url
                                // and name.
                                if(spMsg.length>1 && spMsg[1].length()>1) {
                                    txt = spMsg[1].substring(0, 1);
                                    if (txt.equals("/") || txt.equals("\\")){
                                        GlobalApp.m_sApkUrl = GlobalApp.FLIE_URL +spMsg[1];
                                    }else{
                                        GlobalApp.m_sApkUrl = GlobalApp.FLIE_URL +"/"+spMsg[1];
                                    }

                                }
                                GlobalApp.m_VerSite=_sLoginSite;
                                if(spMsg.length>2 && spMsg[2].length()>1) {
                                    txt=tv_SystemName.getText().toString();
                                    // && binds tighter than ||, so the name is replaced when the
                                    // current title contains neither "随手拍" nor "举报", or when the
                                    // new name lacks "执法".
                                    if(txt.indexOf("随手拍")<0 && txt.indexOf("举报")<0 || spMsg[2].indexOf("执法")<0) {
                                        GlobalApp.m_sSystemName=spMsg[2];
                                        if (!GlobalApp.m_sSystemName.equals("")) {
                                            tv_SystemName.setText("欢迎使用\n" + GlobalApp.m_sSystemName);
                                        }
                                    }
                                }
                                // Sent only for returncode "1". m_Handler then runs a quiet
                                // SysUpdate.
                                m_Handler.sendEmptyMessage(_iCode);
                            }

                            // Runs for every code-4 reply, even when the returncode is not "1".
                            // Matching versions set m_bAppVerCheck and, if m_intentLogin exists,
                            // start it and close this screen.
                            if (GlobalApp.m_Ver.equals(GlobalApp.m_VerServer)) {
                                GlobalApp.m_bAppVerCheck = true;
                                if(m_intentLogin!= null) {
                                    startActivity(m_intentLogin);
                                    finish();
                                }

                            } else {
                                GlobalApp.m_bAppVerCheck = false;
                                Toast.makeText(getApplicationContext(), "发现新版本", Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    // On a failed request the raw response goes to GlobalApp.m_sMessage. The tip
                    // dialog then lets the user go on to m_intentLogin, or quit with Cancel.
                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onError(isFromCache, call, response, e);
                        Log.v("HttpPost error:",String.valueOf(response));
                        GlobalApp.m_sMessage=String.valueOf(response);
                        Toast.makeText(getApplicationContext(), "GetVer Error:"+GlobalApp.m_sMessage, Toast.LENGTH_LONG).show();
                        showDialogTip("提示：","系统版本检查异常，请注意查看最新版本，按取消退出系统");
                    }
                });
        return sResult;
    }

    /**
     * A dialog that cannot be dismissed by tapping outside. OK starts m_intentLogin and finishes
     * only when that intent exists, so with a null intent OK just closes the dialog; Cancel always
     * finishes.
     */
    public void showDialogTip(String _sTitle,String _sMessage){
        new android.app.AlertDialog.Builder(this)
                .setTitle(_sTitle)
                .setMessage(_sMessage)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(m_intentLogin!=null) {
                            startActivity(m_intentLogin);
                            finish();
                        }
                    }
                })
                .setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).setCancelable(false).show();
    }



    /**
     * Produces a double-quoted JSON string with quotes, backslashes and control characters
     * escaped; for example abc"d becomes "abc\"d". A null value becomes the quoted text "null",
     * because String.valueOf turns null into "null" first.
     */
    private static String jsonString(Object value) {
        return JSONObject.quote(String.valueOf(value));
    }

    /**
     * Builds the body with _sAddParam spliced in after the password, so the argument must start
     * with a comma. GlobalApp.m_sMessage holds the request text until the reply or error replaces
     * it. The returned value is this local empty string, because the request is asynchronous.
     */
    public String HttpPost(int _iCode,String _sAddParam) {
        String sResult="";

        String sCS = "{'code':'"+_iCode+"','msg':{'yhm':" + jsonString(GlobalApp.sUserName)+",'password':"+jsonString(GlobalApp.sPassWord_MW)+_sAddParam+"}}";
        GlobalApp.m_sMessage=sCS;
        OkHttpUtils.post(GlobalApp.sds_USER_URL)//
                .mediaType(MediaType.parse("application/json; charset=utf-8"))//
                .postJson(sCS)
                .execute(new StringCallback() {
                    @Override
                    public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {
                        GlobalApp.m_sMessage=s;
                        Gson gson = new Gson();
                        HttpResult_DZ htResult_DZ = gson.fromJson(s, new TypeToken<HttpResult_DZ>() {}.getType());
                        // Every successful reply sends its code to m_Handler, but only 4 triggers
                        // work there. A code-5 reply goes on to the address routing below.
                        if (htResult_DZ.getreturncode().equals("1")) {
                            m_Handler.sendEmptyMessage(_iCode);
                            if (_iCode == 5){
                                String txt=htResult_DZ.getaddress().getlb();
                                String sCJ=htResult_DZ.getaddress().getcj();
                                // dzz holds the place names separated by "、". For example,
                                // "长沙市、株洲市" becomes a two-item list, and the matching dialog then
                                // reopens through onClick_ID with it.
                                String[] sp=htResult_DZ.getaddress().getdzz().split("、");
                                // Routing by level (lb) and direction (cj). For a province: lower
                                // fills cities, same refills provinces. For a city: lower fills
                                // districts, same refills cities, upper fills provinces. For a
                                // district: same refills districts, upper fills cities. Every
                                // other pairing, and the street level, changes nothing.
                                switch (txt)
                                {
                                    case "省":
                                        if(sCJ.equals("下级")){
                                            m_spCity=sp;
                                            onClick_ID(R.id.tv_Site_City);
                                        }else{
                                            if(sCJ.equals("本级")){
                                                m_spProvince=sp;
                                                onClick_ID(R.id.tv_Site_Province);
                                            }else{
                                                if(sCJ.equals("上级")){

                                                }
                                            }
                                        }
                                        break;
                                    case "市":
                                        if(sCJ.equals("下级")){
                                            m_spDistrict=sp;
                                            onClick_ID(R.id.tv_Site_District);
                                        }else{
                                            if(sCJ.equals("本级")){
                                                m_spCity=sp;
                                                onClick_ID(R.id.tv_Site_City);
                                            }else{
                                                if(sCJ.equals("上级")){
                                                    m_spProvince=sp;
                                                    onClick_ID(R.id.tv_Site_Province);
                                                }
                                            }
                                        }
                                        break;
                                    case "区":
                                        if(sCJ.equals("下级")){
                                        }else{
                                            if(sCJ.equals("本级")){
                                                m_spDistrict=sp;
                                                onClick_ID(R.id.tv_Site_District);
                                            }else{
                                                if(sCJ.equals("上级")){
                                                    m_spCity=sp;
                                                    onClick_ID(R.id.tv_Site_City);
                                                }
                                            }
                                        }
                                        break;
                                    case "街道":
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onError(isFromCache, call, response, e);
                        Log.v("HttpPost error:",String.valueOf(response));
                        GlobalApp.m_sMessage=String.valueOf(response);
                    }
                });
        return sResult;
    }


    /**
     * Back clears the cached server version and then calls System.exit(0), which ends the whole
     * process, so the base handler never runs for the back key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            GlobalApp.m_VerServer="";
            System.exit(0);//java方法结束该应用程序
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Shows a toast and then passes the intent to the base class.
     */
    @Override
    protected void onNewIntent(Intent intent) {//第一次不执行  响应任务栈中的activity响应启动模式
        Toast.makeText(getApplicationContext(), "onNewIntent", Toast.LENGTH_LONG).show();
        super.onNewIntent(intent);
    }


    /**
     * Sets up the location client for one high-accuracy fix with active WiFi scanning. It attaches
     * the listener, which fills the site fields and reports the position, and starts the fix at
     * once.
     */
    private void postion() {
        //声明AMapLocationClientOption对象
        AMapLocationClientOption mLocationOption = null;
        //初始化定位参数
        mLocationOption = new AMapLocationClientOption();
        //设置定位模式为Hight_Accuracy高精度模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //获取一次定位结果：
        mLocationOption.setOnceLocation(true);
        //设置定位间隔,单位毫秒
        mLocationOption.setInterval(5000);

        mLocationOption.setWifiActiveScan(true);

        // Runs for each fix the client delivers. When the screen is closing, it releases the
        // client and ignores the fix.
        AMapLocationListener mLocationListener = new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                if (m_bClose) {
                    mLocationClient.stopLocation();
                    mLocationClient.onDestroy();
                    return;
                }

                // An error code of 0 marks success. Any other code is logged and shown as a toast
                // with the library's error info.
                if (aMapLocation.getErrorCode() == 0) {
                    // 定位成功回调信息，设置相关消息
                    if(GlobalApp.m_sGpsSite.isEmpty()) {
                        Toast.makeText(getApplicationContext(),"位置信息已获取", Toast.LENGTH_LONG).show();
                        if (GlobalApp.m_sLoginSite.isEmpty()) {
                            GlobalApp.m_sLoginSite=String.format("%s^%s^%s", aMapLocation.getProvince(), aMapLocation.getCity(), aMapLocation.getDistrict());
                             HttpPost_GetVer(4,GlobalApp.m_sLoginSite,false);
                        }
                    }
                    // The address parts are joined with no separator, for example province, city,
                    // district and street as one run of text. Login only checks that this address
                    // is non-empty.
                    GlobalApp.m_sGpsSite = String.format("%s%s%s%s", aMapLocation.getProvince(), aMapLocation.getCity(), aMapLocation.getDistrict(), aMapLocation.getStreet());
                    GlobalApp.m_dJD = aMapLocation.getLongitude();
                    GlobalApp.m_dWD = aMapLocation.getLatitude();

                    // With no site string the fix fills the views directly. Otherwise the stored
                    // site is split on the caret, and missing parts become blank; for example,
                    // "A^B" gives A, B and an empty district.
                    if(GlobalApp.m_sLoginSite.isEmpty()) {
                        tv_Site_Province.setText(aMapLocation.getProvince());
                        tv_Site_City.setText(aMapLocation.getCity());
                        tv_Site_District.setText(aMapLocation.getDistrict());
                    }else {
                        String[] sp = GlobalApp.m_sLoginSite.split("\\" + "^");
                        tv_Site_Province.setText(sp.length>=1?sp[0]:"");
                        tv_Site_City.setText(sp.length>=2?sp[1]:"");
                        tv_Site_District.setText(sp.length>=3?sp[2]:"");
                    }

                    sResult="SendGps";
                    SendGps(String.valueOf(GlobalApp.m_dJD),String.valueOf(GlobalApp.m_dWD), GlobalApp.m_sGpsSite);
                    sResult=GlobalApp.m_sGpsSite;
                    String txt=  "地址:" + GlobalApp.m_sGpsSite + ",JD:"+ String.valueOf(GlobalApp.m_dJD) + ",WD:" + String.valueOf(GlobalApp.m_dWD);

                    Log.i("lgActivity", txt);
                } else {
                    String txt="location Error, ErrCode:" + aMapLocation.getErrorCode() + ", errInfo:" + aMapLocation.getErrorInfo();
                    Log.e("AmapError", txt);
                    Toast.makeText(getApplicationContext(), txt, Toast.LENGTH_LONG).show();
                }
            }

        };

        // Uses the application context, so the client does not hold this activity. finish and
        // onDestroy release the client.
        mLocationClient = new AMapLocationClient(getApplicationContext());
        mLocationClient.setLocationListener(mLocationListener);
        mLocationClient.setLocationOption(mLocationOption);
        mLocationClient.startLocation();
    }

    /**
     * Does nothing once the screen is closing. Otherwise it posts code 12 with a device id made of
     * "cg" plus the user name, the MD5 password, the longitude, the latitude and the address. The
     * reply is only logged, and a failed request toasts the summary kept in sResult.
     */
    private void SendGps(String sJD, String sWD,String sDZMS) {
        if(m_bClose)
            return;
        try {
            String sDID="cg"+GlobalApp.sUserName;
            String YHM=GlobalApp.sUserName;
            String Psw=GlobalApp.sPassWord_MW;
            // This summary is what the error toast shows. A later write to sResult before the
            // toast runs would change it.
            sResult = "JD：" + sJD + "," + "WD：" + sWD + ",DZMS：" + sDZMS;
            OkHttpUtils.post(GlobalApp.sds_USER_URL)//
                    .mediaType(MediaType.parse("application/json; charset=utf-8"))//
                    .postJson("{'code':'12','msg':{'did':" + jsonString(sDID) + ",'yhm':" + jsonString(YHM) + ",'password':" + jsonString(Psw) + ",'jd':" + jsonString(sJD) + ",'wd':" + jsonString(sWD) + ",'dzms':" + jsonString(sDZMS) + "}}")
                    .execute(new StringCallback() {
                                 @Override
                                 public void onBefore(BaseRequest request) {
                                     Log.v("lgActivity", "正在上传gsp数据");
                                 }

                                 @Override
                                 public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {
                                     Log.v("lgReport ", "onResponse:" + s);
                                 }

                                 @Override
                                 public void onAfter(boolean isFromCache, @Nullable String s, Call call, @Nullable Response response, @Nullable Exception e) {
                                     Log.v("lgActivity", "onAfter:" + s);
                                 }

                                 @Override
                                 public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                                     super.onError(isFromCache, call, response, e);
                                     Log.v("lgActivity", "onError:" + String.valueOf(response));
                                     Log.v("lgActivity", "onError:" + (e == null ? null : e.getMessage()));

                                     Handler hd = new Handler(Looper.getMainLooper());
                                     hd.post(new Runnable() {
                                         @Override
                                         public void run() {
                                             Toast.makeText(getApplicationContext(), "GPS_onError:" + sResult, Toast.LENGTH_LONG).show();
                                         }
                                     });
                                 }

                             }
                    );
        }
        catch (Exception err){
            Toast.makeText(getApplicationContext(), "GPS_Error:"+err.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Posted from GetLoginPic through handler. It clears the old drawable before setting the new
     * bitmap on the main thread.
     */
    Runnable runnableUi=new  Runnable(){
        @Override
        public void run() {
            iv_login_bg_imgnb.setImageDrawable(null);
            iv_login_bg_imgnb.setImageBitmap(m_bmpLoginPic);
        }
    };
    /**
     * Fetches a picture only when the name field holds exactly "1", "2" or "3"; the picture's file
     * name is that digit. It runs on worker threads, blocks on the network, scales the image to
     * the ImageView's current size and posts it to the UI thread. Any failure is only printed.
     */
    private void GetLoginPic(){
        String txt=etUserName.getText().toString();
        if(txt.equals("1")||txt.equals("2")||txt.equals("3")) {
            String sURL = "http://login-pics.example/pic/login/"+txt+".png";
            try {
                URL picUrl = new URL(sURL);
                // The try-with-resources closes the stream even when decoding fails. decodeStream
                // returns null for data that is not an image.
                try (InputStream picStream = picUrl.openStream()) {
                    m_bmpLoginPic = BitmapFactory.decodeStream(picStream);
                }
                // A null bitmap or a zero-sized view, as before layout, makes zoomBitmap throw.
                // The final catch absorbs that, and the picture is left unchanged.
                m_bmpLoginPic = zoomBitmap(m_bmpLoginPic, iv_login_bg_imgnb.getWidth(), iv_login_bg_imgnb.getHeight());
                handler.post(runnableUi);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /***
     * 图片的缩放方法
     *
     * @param bitmap
     *            ：源图片资源
     * @param w
     *            ：缩放后宽度
     * @param h
     *            ：缩放后高度
     */
    public static Bitmap zoomBitmap(Bitmap bitmap, int w, int h) {
        // Scales width and height independently, so the aspect ratio is not kept. For example, a
        // 400x200 source scaled to 200x200 uses factors 0.5 and 1.0 and comes out 200x200, and the
        // true flag filters while scaling.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        float scaleWidht = ((float) w / width);
        float scaleHeight = ((float) h / height);
        matrix.postScale(scaleWidht, scaleHeight);
        Bitmap newBmp = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        return newBmp;
    }

}
