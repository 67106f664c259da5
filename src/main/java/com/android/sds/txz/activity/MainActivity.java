/*
 * Home screen after login: it shows a title, a live date and clock line with cached weather, a
 * three-column grid of entries, up to three announcement rows and a side drawer. onCreate sets the
 * layout and binds views before initView, because initView and every later step use the bound
 * fields. A background TimeThread sends a message every second to mHandler, which rebuilds the
 * clock text on the main thread from tvDateHome and GlobalApp.m_sWeather. gg_HttpPost fetches
 * announcements and passes each parsed entry to gg_SetValue, which fills one row. State is shared
 * through static GlobalApp fields, and both the back-key exit and drawer logout end by killing the
 * process.
 */
package com.android.sds.txz.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.android.sds.txz.GlobalApp;
import com.android.sds.txz.R;
import com.android.sds.txz.adapter.HomeRecyclerAdapter;
import com.android.sds.txz.base.BaseActivity;
import com.android.sds.txz.pojo.DataWeather;
import com.android.sds.txz.pojo.HttpResult;
import com.android.sds.txz.pojo.User;
import com.android.sds.txz.util.UserUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;
import com.lzy.okhttputils.request.PostRequest;

import java.util.Calendar;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class MainActivity extends BaseActivity{
    @Bind(R.id.rv_content_home)
    RecyclerView mRecyclerView;
    @Bind(R.id.drawer_layout)
    DrawerLayout drawerLayout;
    @Bind(R.id.nv_view)
    NavigationView navView;
    @Bind(R.id.iv_mine_home)
    ImageView ivMineHome;
    @Bind(R.id.tv_time_home)
    TextView tvTimeHome;
    @Bind(R.id.tv_date_home)
    TextView tvDateHome;
    @Bind(R.id.tv_weather_home)
    TextView tvWeatherHome;
    @Bind(R.id.tv_air_home)
    TextView tvAirHome;

    /**
     * Message code TimeThread sends and mHandler matches to trigger a clock refresh.
     */
    private final static int msgKey1 = 1;
    String sRsult;
    View v_gg_row;
    TimeThread tt;
    @Bind(R.id.tv_id)
    TextView tv_gg_lx;
    @Bind(R.id.tv_gg_bt)
    TextView tv_gg_bt;
    @Bind(R.id.tv_WFSJ)
    TextView tv_gg_sj;
    @Bind(R.id.tv_title_home)
    TextView tv_title_home;

    @Bind(R.id.tv_SystemName)
    TextView tv_SystemName;


    /**
     * Created in a field initializer with no Looper argument, so it is tied to the looper of the
     * thread constructing the activity, the main thread. That lets handleMessage update TextViews
     * for messages sent from TimeThread.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            try {
                switch (msg.what)
                {
                    case msgKey1:
                        long sysTime = System.currentTimeMillis();//获取系统时间
                        CharSequence sysTimeStr = DateFormat.format("HH:mm:ss", sysTime);//时间显示格式
                        // The line is built from the date label set once in initView, four spaces
                        // and the current HH:mm:ss, with the cached weather appended when it is
                        // non-empty.
                        String txt=tvDateHome.getText()+"    "+sysTimeStr;//更新时间
                        // Copies the cached weather into its own view only while that view is
                        // still empty, so a value that arrives later still shows there on the next
                        // tick.
                        if(tvWeatherHome.getText().equals("") && !GlobalApp.m_sWeather.equals(""))tvWeatherHome.setText(GlobalApp.m_sWeather);
                        if(!GlobalApp.m_sWeather.equals(""))
                            txt=txt+"    "+GlobalApp.m_sWeather;
                        tvTimeHome.setText(txt);
                        break;

                }
            }catch (Exception err)
            {
            }
        }
    };
    /**
     * Any exception during setup, including a missing view, is shown as a long toast instead of
     * being rethrown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_main);
            ButterKnife.bind(this);
            // Shows the user name when the unit name contains the marker text "举报"; otherwise it
            // shows the unit name.
            if(GlobalApp.sUnitName.indexOf("举报")>=0) tv_title_home.setText(GlobalApp.sUserName);
            else
                tv_title_home.setText(GlobalApp.sUnitName);
            initView();
            if(!GlobalApp.m_sSystemName.isEmpty()) tv_SystemName.setText(GlobalApp.m_sSystemName);
            GlobalApp.HttpPost(1,false,"");
            GlobalApp.HttpPost(21,true,"");
            // Index 0 blanks all three announcement rows, so rows the server does not fill stay
            // empty.
            gg_SetValue(0,"","","","");
            gg_HttpPost();
        } catch (Exception err) {
            Toast.makeText(getApplicationContext(),err.getMessage(),Toast.LENGTH_LONG).show();
        }


    }
    //设置值。_iIndex:0-3个全部
    private void gg_SetValue(int _iIndex, String _sLx,String _sBt,String _sNR,String _sSj)
    {
        // Index 0 expands to the range 1..3; any other index handles that single row. For example,
        // 2 gives iBegin = iEnd = 2, and 5 reaches the default case and is skipped.
        int iBegin=_iIndex,iEnd=_iIndex;
        if(_iIndex==0) {iBegin=1;iEnd=3;}
        for(int i=iBegin;i<=iEnd;i++)
        {
            switch (i)//加载指定的行
            {
                case 1:v_gg_row = findViewById(R.id.gg_row1);break;
                case 2:v_gg_row = findViewById(R.id.gg_row2);break;
                case 3:v_gg_row = findViewById(R.id.gg_row3);break;
                default:v_gg_row = null;break;
            }
            // Each row is an included layout with its own tv_id, tv_gg_bt and tv_WFSJ children, so
            // the ids are looked up inside the row view instead of the activity.
            if(v_gg_row!=null)
            {
                //设置指定行的值
                tv_gg_bt=(TextView)v_gg_row.findViewById(R.id.tv_id);
                tv_gg_bt.setText(_sBt);
                // The tv_gg_bt field serves as a scratch reference here, so after the loop it
                // points at the time view of the last row handled, not the bound view.
                tv_gg_bt=(TextView)v_gg_row.findViewById(R.id.tv_gg_bt);
                tv_gg_bt.setText(_sNR);
                tv_gg_bt=(TextView)v_gg_row.findViewById(R.id.tv_WFSJ);
                tv_gg_bt.setText(_sSj);
            }

        }
    }
    private void initView() {

        //侧边栏
        if (navView != null) {
            setNavView(navView);
        }
        //我的
        ivMineHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(Gravity.START);
            }
        });

        //启动线程，实时刷新时间
        tt = new TimeThread();//时间线程
        // The thread runs until onDestroy interrupts it.
        tt.start();
        //日期
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int week = c.get(Calendar.DAY_OF_WEEK);
        int day = c.get(Calendar.DAY_OF_MONTH);

        String strWeek="";

        if(week==Calendar.SUNDAY) strWeek="日";
        if(week==Calendar.MONDAY) strWeek="一";
        if(week==Calendar.TUESDAY) strWeek="二";
        if(week==Calendar.WEDNESDAY) strWeek="三";
        if(week==Calendar.THURSDAY) strWeek="四";
        if(week==Calendar.FRIDAY) strWeek="五";
        if(week==Calendar.SATURDAY) strWeek="六";

        // Calendar.MONTH counts from 0, so 1 is added; for example, MONTH 0 prints as month 1. The
        // weekday character comes from the DAY_OF_WEEK checks above.
        String date=String.format("%d年%d月%d日 星期%s", year,(month+1),day,strWeek);
        tvDateHome.setText(date);

        //设置GridLayoutManager 的列数
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        // Three columns, stacked vertically, for the entries supplied by HomeRecyclerAdapter.
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        //设置适配器
        mRecyclerView.setAdapter(new HomeRecyclerAdapter(this));

    }
    //获取公告数据
    private void gg_HttpPost() {
        // Request code 20 carries the user name and password. JSONObject.quote escapes each value
        // and adds the surrounding double quotes, so quotes or backslashes in them cannot break
        // the JSON text.
        String sCS="{'code':'20','msg':{'yhm':"+JSONObject.quote(GlobalApp.sUserName)+",'password':"+JSONObject.quote(GlobalApp.sPassWord_MW)+"}}";
        OkHttpUtils.post(GlobalApp.USER_URL)//
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .postJson(sCS)
                .execute(new StringCallback() {
                    @Override
                    public void onResponse(boolean isFromCache, String body, Request request, @Nullable Response response) {
                        sRsult=body;
                        Gson gson = new Gson();
                        // The reply is parsed into HttpResult; only a return code of "1" is
                        // treated as announcement data.
                        HttpResult htResult= gson.fromJson(body, new TypeToken<HttpResult>() {}.getType());
                        Log.v("HttpPost is onResponse:", sRsult);

                        //如果返回的信息是有效数据
                        if(htResult.getreturncode().equals("1"))
                        {
                            // Entries are separated by "^" and the fields within an entry by "~".
                            // For "A~T1~C1~S1^B~T2~C2", entry 1 has four fields and fills row 1,
                            // while entry 2 has only three, so row 2 keeps the blanks from
                            // onCreate. Entries past the third map to no row in gg_SetValue and
                            // are dropped.
                            String[] sp=htResult.getmsg().split("\\^");
                            int item=0;
                            int iCount=sp.length;
                            for(int i=0;i<iCount;i++)
                            {
                                item=i+1;
                                //0:类型 1：标题 2：内容 3:时间 必须有4个
                                String[] spSub=sp[i].split("~");
                                if(spSub.length>=4)
                                {
                                    gg_SetValue(item,spSub[0],spSub[1],spSub[2],spSub[3]);
                                }
                            }

                        }

                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onError(isFromCache, call, response, e);
                        Log.v("HttpPost error:", String.valueOf(response));

                        sRsult=String.valueOf(response);
                        // The toast is posted through a main-looper Handler so it can be shown
                        // whichever thread runs this callback.
                        Handler hd= new Handler(Looper.getMainLooper());
                        hd.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(),"HttpPost Error",Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
    }

    /**
     * 侧边栏
     *
     * @param navView
     */
    private void setNavView(NavigationView navView) {
        // The drawer's first header view holds the avatar, user name and menu rows wired below.
        View view = navView.getHeaderView(0);
        ImageView imgView = (ImageView) view.findViewById(R.id.image_view);
        TextView tvUsername = (TextView) view.findViewById(R.id.tv_username);
        RelativeLayout rlInquireNh = (RelativeLayout) view.findViewById(R.id.rl_inquire_nh);
        RelativeLayout rlCheckUpdateNh = (RelativeLayout) view.findViewById(R.id.rl_checkupdate_nh);
        RelativeLayout rlLoginOutNh = (RelativeLayout) view.findViewById(R.id.rl_loginout_nh);
        RelativeLayout rlModifyUser = (RelativeLayout) view.findViewById(R.id.rl_modify_user);//修改密码


        imgView.setImageResource(R.mipmap.ic_launcher);
        // The display name comes from the logged-in user held in GlobalApp.m_User.
        tvUsername.setText(GlobalApp.m_User.getMONIKER());

        imgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle("显示文字");
                builder.setMessage("点击修改");
                builder.create().show();
            }
        });

        rlInquireNh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setClass(MainActivity.this, PrintActivity.class);
                startActivity(intent);
            }
        });

        rlModifyUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each value is passed through Uri.encode before it goes into the query string.
                // The full address is stored in GlobalApp.sWeb_URL before wflrActivity starts.
                String sTJ="?user="+Uri.encode(GlobalApp.sUserName)+"&unit="+Uri.encode(GlobalApp.sUnitCode)+"&pwd="+Uri.encode(GlobalApp.sPassWord_MW);
                GlobalApp.sWeb_URL=GlobalApp.XGMM_web+sTJ;
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setClass(MainActivity.this, wflrActivity.class);
                startActivity(intent);
            }
        });

        rlCheckUpdateNh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                    Intent intent = new Intent();
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setClass(MainActivity.this, VersionActivity.class);
                    startActivity(intent);
            }
        });
        rlLoginOutNh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //清空登录用户信息
                UserUtils.save(MainActivity.this, new User());
                // The login screen is started before the process is killed. The User just saved
                // replaces the stored login through UserUtils.
                startActivity(new Intent(MainActivity.this, LoginActivity.class));
                // Killing the process also stops TimeThread and clears every static GlobalApp
                // value.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        });

        //最后关闭一下侧边栏
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    public void getWeather() {
        try {
            String sTxt="长沙";
            String[] sp= GlobalApp.m_sLoginSite.split("\\^");
            // Uses the second "^" field of the login site only when there are exactly three fields
            // and that field is non-empty. For example, "a^B^c" gives "B", while "a^B" or "a^^c"
            // keeps the default city.
            if(sp.length==3 && !sp[1].equals("")) sTxt=sp[1];

            PostRequest r = (PostRequest) OkHttpUtils.post("http://op.juhe.cn/onebox/weather/query")//
                    .params("cityname", sTxt)
                    .params("key", "YOUR_JUHE_API_KEY")
                    .params("dtype", "json");
            r.execute(new StringCallback() {
                @Override
                public void onResponse(boolean isFromCache, String body, Request request, @Nullable Response response) {
                    try {
                        Gson gson = new Gson();
                        DataWeather dataWeather = gson.fromJson(body, DataWeather.class);

                        // The result reads as weather description, a space, then the temperature
                        // with "℃". Any missing level in the parsed tree throws and is caught
                        // below, leaving the previous values in place.
                        String txt=dataWeather.getResult().getData().getRealtime().getWeather().getInfo()+" "
                                +dataWeather.getResult().getData().getRealtime().getWeather().getTemperature()+"℃";
                        // Caching the text in GlobalApp lets mHandler's clock tick show it and
                        // fill tvWeatherHome if it is empty.
                        GlobalApp.m_sWeather=txt;
                        tvWeatherHome.setText(txt);
                        Log.d("MainActivity", dataWeather.getResult().getData().getDate());
                    } catch (Exception err){
                        Log.d("MActivity", "Weather err:" +err.getMessage());
                    }

                }
                @Override
                public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                    Log.e("MainActivity", "error："+e);
                    super.onError(isFromCache, call, response, e);
                }
            });
        } catch (Exception err) {
            Toast.makeText(getApplicationContext(),"Weather Err:"+err.getMessage(),Toast.LENGTH_LONG).show();
        }
    }
    @Override
    protected void onDestroy () {
             // Interrupting wakes TimeThread from Thread.sleep with InterruptedException so its
             // loop returns. Without this it would keep posting messages after the activity is
             // gone.
             if (tt != null) tt.interrupt();//停止时间线程
             super.onDestroy();
    }

    /**
     * 返回键弹出退出确认
     *
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key never reaches super, so the activity is not finished here; leaving happens
        // only through the dialog's confirm button, which kills the process. Cancel has no
        // listener and just dismisses the dialog.
        if ((keyCode == KeyEvent.KEYCODE_BACK))//监控/拦截/屏蔽返回键
        {
            new AlertDialog.Builder(this).setTitle("提示").setIconAttribute(android.R.attr.alertDialogIcon).setMessage("是否确认退出系统?")
                    .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            android.os.Process.killProcess(android.os.Process.myPid());
                            System.exit(0);
                        }
                    }).setNegativeButton("取消", null).create().show();
                return false;
            }
        // The menu key only shows a short toast and is also kept from super.
        if (keyCode == KeyEvent.KEYCODE_MENU)//监控/拦截菜单键
        {
            Toast.makeText(this, "Menu", Toast.LENGTH_SHORT).show();
            return false;
        }
        return super.onKeyDown(keyCode, event);

    }

    //时间线程
    public class TimeThread extends Thread
    {
        /**
         * As an inner class, the thread reaches the activity's mHandler directly. It sends a new
         * Message with what = msgKey1 after each one-second sleep.
         */
        @Override
        public void run() {

            while(true)
            {

                try
                {
                    Thread.sleep(1000); // sleep 1000ms
                    Message msg = new Message();
                    msg.what = msgKey1;
                    mHandler.sendMessage(msg);
                }
                catch (InterruptedException e) {
                    // Interruption during the sleep ends the loop; it comes from onDestroy.
                    return;//界面已关闭
                }
            }
        }
    }
}
