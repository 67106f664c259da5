/*
 * Both fields start as empty strings rather than null, so subclasses inherit non-null defaults.
 */
package com.android.sds.txz.pojo;

/**
 * 接口返回：returncode 为 "1" 成功，msg 为返回内容或错误说明
 */
public class HttpResult {
    private String returncode = "";
    private String msg = "";

    public String getreturncode() {
        return returncode;
    }

    public String getmsg() {
        return msg;
    }
}
