/*
 * Downloads a file from a given URL on the IntentService worker thread and writes it over
 * update.apk in internal storage. It then opens a package-install view for that file through a
 * FileProvider content URI. startDownloadApk is the entry point and passes the URL in an intent
 * extra. A non-success HTTP reply or an IOException stops the work without starting the install.
 */
package com.midelio.xifei.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * 下载新版本安装包，完成后交给系统安装
 */
public class LoadingService extends IntentService {

    private static final String EXTRA_URL = "url";

    public LoadingService() {
        super("LoadingService");
    }

    /**
     * Starts the service; the work itself happens later in onHandleIntent.
     */
    public static void startDownloadApk(Context context, String url) {
        Intent intent = new Intent(context, LoadingService.class);
        intent.putExtra(EXTRA_URL, url);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // The synchronous execute() is acceptable here because onHandleIntent runs on the
            // service's own background thread.
            Response response = new OkHttpClient().newCall(new Request.Builder().url(intent.getStringExtra(EXTRA_URL)).build()).execute();
            if (!response.isSuccessful()) {
                return;
            }
            // Uses a fixed file name, so each download replaces the previous one.
            File apk = new File(getFilesDir(), "update.apk");
            BufferedSink sink = Okio.buffer(Okio.sink(apk));
            sink.writeAll(response.body().source());
            sink.close();

            // The FileProvider authority is the package name plus ".fileprovider"; the provider
            // must be registered under that authority for the call to succeed.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apk);
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(uri, "application/vnd.android.package-archive");
            // NEW_TASK is required to start an activity from a service. The read grant lets the
            // installer open the content URI.
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(install);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
