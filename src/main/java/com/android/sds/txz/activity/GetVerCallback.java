/*
 * Handles replies to a version request made for wflrActivity. A reply with returncode "1" notifies
 * wflrActivity.m_Handler with the request code. For code 4 it also stores the server version, the
 * full package URL and the requested site in GlobalApp. The raw reply or the error text goes to
 * GlobalApp.m_sMessage, and parse or network failures appear as a toast.
 */
package com.android.sds.txz.activity;

import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.android.sds.txz.GlobalApp;
import com.android.sds.txz.pojo.HttpResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lzy.okhttputils.callback.StringCallback;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

class GetVerCallback extends StringCallback {

    final wflrActivity activity;
    /**
     * The request code is both the handler message's what value and the switch key below.
     */
    final int _iCode;
    final String _sLoginSite;

    GetVerCallback(wflrActivity activity,int iCode,String sLoginSite) {
        this.activity = activity;
        this._iCode=iCode;
        this._sLoginSite=sLoginSite;
    }

    /**************************************************************************
     **getVersion   数据返回
     * @param s
     * @param request
     * @param response
     */
    @Override
    public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {
        try {
            GlobalApp.m_sMessage=s;
            Gson gson = new Gson();
            HttpResult htResult = gson.fromJson(s, new TypeToken<HttpResult>() {}.getType());
            if (htResult.getreturncode ().equals("1")) {
                // The message is queued before the switch below updates GlobalApp.
                if (null != wflrActivity.m_Handler) {
                    wflrActivity.m_Handler.sendEmptyMessage(this._iCode);
                }
                switch (this._iCode) {

                    case 4:
                        // msg has the form "version^path". With base B, "2.1^/apk/a.apk" and
                        // "2.1^apk/a.apk" both give B/apk/a.apk, because a slash is added only
                        // when missing. A missing path or one of a single character leaves
                        // m_sApkUrl unchanged.
                        String[] spMsg = htResult.getmsg().split("\\^");
                        GlobalApp.m_VerServer = spMsg[0];
                        if (spMsg.length > 1) {
                            if (spMsg[1].length() > 1) {
                                String txt = spMsg[1].substring(0,1);
                                if (txt.equals("/") || txt.equals("\\")) {
                                    GlobalApp.m_sApkUrl = GlobalApp.FLIE_URL + spMsg[1];
                                } else {
                                    GlobalApp.m_sApkUrl = GlobalApp.FLIE_URL + "/" + spMsg[1];
                                }
                            }
                        }
                        // Records which site this server version belongs to.
                        GlobalApp.m_VerSite = this._sLoginSite;
                        break;

                }
            }
        } catch (Exception err) {
            // Any failure while reading the reply, such as text that is not valid JSON, ends up
            // here.
            GlobalApp.m_sMessage = err.getMessage ();

            Toast.makeText(activity.getApplicationContext(), "ResponseVerError:" + GlobalApp.m_sMessage, Toast.LENGTH_LONG).show();

        }
    }
    /**
     * 网络错误回调方法
     * @param call
     * @param response
     * @param e
     */
    @Override
    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
        super.onError ( isFromCache, call, response, e );
        // Uses the response description when there is a response, otherwise the exception's text.
        String sError = response != null ? response.toString () : String.valueOf ( e );
        Log.v ( "HttpPost error:", sError );
        GlobalApp.m_sMessage= sError;
        Toast.makeText(activity.getApplicationContext(), "GetVer Error:" + GlobalApp.m_sMessage, Toast.LENGTH_LONG).show();
    }
}
