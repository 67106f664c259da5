package com.android.sds.txz.pojo;

/**
 * 版本信息
 */
public class Version {
}
