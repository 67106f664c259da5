/*
 * Holds the logged-in user as Gson reads it: YHM accepts either the "YHM" or the "yhm" key, while
 * the other four fields map only by their exact uppercase names. getYhm and getYHM return the same
 * field, and toString prints all five values.
 */
package com.android.sds.txz.pojo;

import com.google.gson.annotations.SerializedName;

/**
 * 登录用户：用户名、单位代码、单位名称、版本信息（版本^页面地址^接口地址）、昵称
 */
public class User {
    @SerializedName(value = "YHM", alternate = {"yhm"})
    private String YHM;
    private String UNITCODE;
    private String UNITNAME;
    private String APPBB;
    private String MONIKER;

    public String getYhm() {
        return YHM;
    }

    public String getYHM() {
        return YHM;
    }

    public String getUNITCODE() {
        return UNITCODE;
    }

    public String getUNITNAME() {
        return UNITNAME;
    }

    public String getAPPBB() {
        return APPBB;
    }

    public String getMONIKER() {
        return MONIKER;
    }

    @Override
    public String toString() {
        return "User{YHM=" + YHM + ", UNITCODE=" + UNITCODE + ", UNITNAME=" + UNITNAME
                + ", APPBB=" + APPBB + ", MONIKER=" + MONIKER + "}";
    }
}
