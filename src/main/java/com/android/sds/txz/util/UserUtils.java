/*
 * Keeps one User as Gson JSON in the private preferences file "user", under a key of the same
 * name, so each save overwrites the last one. getUser parses it back and returns a new User with
 * all fields null whenever parsing yields null, so callers never receive null.
 */
package com.android.sds.txz.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.sds.txz.pojo.User;
import com.google.gson.Gson;

/**
 * 保存和读取上次登录的用户
 */
public class UserUtils {
    private static final String PREFS = "user";

    public static void save(Context context, User user) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        sp.edit().putString(PREFS, new Gson().toJson(user)).apply();
    }

    public static User getUser(Context context) {
        String json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PREFS, "");
        User user = new Gson().fromJson(json, User.class);
        return user != null ? user : new User();
    }
}
