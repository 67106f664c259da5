package com.android.sds.txz.pojo;

/**
 * 登录接口返回
 */
public class LoginUser {
    private String returncode = "";
    private String msg = "";
    private User user;

    public String getreturncode() {
        return returncode;
    }

    public String getmsg() {
        return msg;
    }

    public User getuser() {
        return user;
    }
}
