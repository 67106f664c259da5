/*
 * Runs an in-app update. checkUpdateInfo shows GlobalApp.m_Ver against m_VerServer, and choosing
 * download starts downloadApk. downloadApk streams GlobalApp.m_sApkUrl into the app's external
 * files directory on a background thread. Progress and the outcome are posted back to the main
 * looper through mHandler, because the dialog and toasts must be touched there. On success
 * installApk hands the file to the package installer through a FileProvider Uri.
 */
package com.android.sds.txz;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 版本更新：提示发现新版本，下载安装包（显示进度），下载完成后打开安装界面
 */
public class UpdateManager {
    private final Context mContext;
    /**
     * Bound to the main looper, so runnables posted from the download thread run on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Created anew for each download; the posted runnables read this field when they run.
     */
    private ProgressDialog mProgressDialog;

    public UpdateManager(Context context) {
        mContext = context;
    }

    public void checkUpdateInfo() {
        new AlertDialog.Builder(mContext)
                .setTitle("发现新版本")
                .setMessage("当前版本：" + GlobalApp.m_Ver + "，最新版本：" + GlobalApp.m_VerServer)
                .setPositiveButton("下载", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        downloadApk();
                    }
                })
                .setNegativeButton("以后再说", null)
                .show();
    }

    private void downloadApk() {
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setTitle("正在下载新版本");
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        final String sUrl = GlobalApp.m_sApkUrl;
        // Uses FLIE_Name if set, otherwise the last path segment of the URL, e.g. a URL ending in
        // /app-2.apk gives "app-2.apk"; a null segment falls back to "update.apk".
        String sName = GlobalApp.FLIE_Name.isEmpty() ? Uri.parse(sUrl).getLastPathSegment() : GlobalApp.FLIE_Name;
        final File apkFile = new File(mContext.getExternalFilesDir(null), sName == null ? "update.apk" : sName);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(sUrl).openConnection();
                    // Any status other than 200 throws, reaching the catch that dismisses the
                    // dialog and shows the reason.
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new java.io.IOException("HTTP " + conn.getResponseCode());
                    }
                    // getContentLength is -1 when the length is unknown, and the progress then
                    // stays at 0.
                    final int iTotal = conn.getContentLength();
                    InputStream in = conn.getInputStream();
                    OutputStream out = new FileOutputStream(apkFile);
                    byte[] buffer = new byte[8192];
                    int iRead, iDone = 0;
                    while ((iRead = in.read(buffer)) != -1) {
                        out.write(buffer, 0, iRead);
                        iDone += iRead;
                        // Example: 3,000,000 bytes done of 12,000,000 gives 25.
                        final int iProgress = iTotal > 0 ? iDone * 100 / iTotal : 0;
                        // Each chunk read posts one progress update.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mProgressDialog.setProgress(iProgress);
                            }
                        });
                    }
                    out.close();
                    in.close();
                    // Installation starts only after the whole file is written and closed, and
                    // runs on the main thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mProgressDialog.dismiss();
                            installApk(apkFile);
                        }
                    });
                } catch (final Exception e) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mProgressDialog.dismiss();
                            Toast.makeText(mContext, "下载失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }

    private void installApk(File apkFile) {
        // The authority must match a FileProvider declared for this app that covers the external
        // files directory.
        Uri uri = FileProvider.getUriForFile(mContext, "com.android.sds.txz.fileprovider", apkFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content Uri; NEW_TASK allows starting from a
        // context that may not be an activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
}
