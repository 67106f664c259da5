/*
 * Common reply plus a user object, which is null when the reply carries none.
 */
package com.android.sds.txz.pojo;

/**
 * 登录接口返回
 */
public class LoginUser extends HttpResult {
    private User user;

    public User getuser() {
        return user;
    }
}
