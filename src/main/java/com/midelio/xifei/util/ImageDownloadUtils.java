/*
 * Fetches an image with a blocking OkHttp call, decodes it to a Bitmap and inserts it into the
 * media store's image collection. The title is img_ followed by the current time in seconds.
 */
package com.midelio.xifei.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ImageDownloadUtils {

    /**
     * 下载图片并保存到相册，需在子线程调用
     */
    public static void downloadImg(Context context, String url) {
        try {
            // execute() blocks, which is why callers must run this off the main thread.
            Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
            if (!response.isSuccessful()) {
                return;
            }
            Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
            // decodeStream returns null for data that is not an image, and in that case nothing is
            // saved.
            if (bitmap != null) {
                MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, "img_" + GenTimeStampUtil.genTimeStamp(), null);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
