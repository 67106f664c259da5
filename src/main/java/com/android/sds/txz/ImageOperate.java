/*
 * Turns images into byte arrays. decodeBitmap downsamples large files and re-encodes them as JPEG
 * at quality 80. Bitmap2Bytes encodes an in-memory bitmap as lossless PNG. getRealFilePath passes
 * Uri-to-path resolution to GetPathFromUri4kitkat.
 */
package com.android.sds.txz;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;

/**
 * 图片读取与转换
 */
public class ImageOperate {
    /* 图片的最长边超过此值时按比例缩小 */
    private static final int MAX_SIDE = 1280;

    /* 读取图片文件，较大时缩小，返回JPEG字节 */
    public static byte[] decodeBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the dimensions, allocating no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // Doubles the sample size until the longest side divided by it is at most 1280; for
        // 4000x3000: 4000, then 2000, then 1000, giving inSampleSize 4.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
        return baos.toByteArray();
    }

    public static byte[] Bitmap2Bytes(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    public static String getRealFilePath(Context context, Uri uri) {
        return GetPathFromUri4kitkat.getPath(context, uri);
    }
}
