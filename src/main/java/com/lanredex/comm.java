/*
 * Gathers static helpers that the rest of the SDK calls without an instance. Network calls start
 * one new thread per request, do the blocking HttpURLConnection work there, then hand the result
 * to the main-thread Handler, so callbacks may touch the UI. readAll is shared by the HTTP path
 * and the assets reader. The package-manager helpers fall back to 0, "" or false when the lookup
 * fails.
 */
package com.lanredex;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Map;

/**
 * SDK helpers: database name, HTTP off the main thread with the answer on it, app and device
 * facts, browsers and assets.
 */
public class comm {
    /**
     * Bound to the main looper when the class loads, so posts from any thread run on the UI thread
     * in the order they were posted.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The context is not used; every caller gets the same database file name.
     */
    public static String getSqliteDBName(Context context) {
        return "gmsdk.db";
    }

    public static void postMainThread(final GMInterface.MainTheardCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.run();
            }
        });
    }

    /**
     * Seconds since 1970 (UTC).
     */
    public static long getUTCTimeStamp() {
        // Integer division drops the milliseconds, e.g. 12345678 ms gives 12345.
        return System.currentTimeMillis() / 1000;
    }

    public static void Http_GET(String url, GMInterface.HttpCallback callback) {
        // A null form makes Http send a GET with no body.
        Http(url, null, callback);
    }

    /**
     * Sends the params as a form; the callback runs on the main thread with false when there is no
     * answer or its status is not 200.
     */
    public static void Http_POST(String url, Map<String, String> params, GMInterface.HttpCallback callback) {
        Http(url, UrlEncode(params), callback);
    }

    /**
     * The params as "key=value&…", URL-encoded in UTF-8 (a null value as empty), for a form or a
     * query.
     */
    public static String UrlEncode(Map<String, String> params) {
        StringBuilder form = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                // The ampersand goes before each pair but the first, e.g. {a: 1, b: null} gives
                // "a=1&b=".
                if (form.length() > 0) form.append('&');
                form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
            }
        } catch (Exception e) {
            // Any exception stops the loop and returns what was built so far; a null map throws at
            // once and gives "".
            Log.e("comm", "GMLog: form error " + e.getMessage());
        }
        return form.toString();
    }

    private static void Http(final String url, final String form, final GMInterface.HttpCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // ok stays false unless the status reads as 200, and body then stays "".
                boolean ok = false;
                String body = "";
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(15000);
                    // Any non-null form, even "", turns the request into a POST.
                    if (form != null) {
                        conn.setRequestMethod("POST");
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                        OutputStream out = conn.getOutputStream();
                        out.write(form.getBytes("UTF-8"));
                        out.close();
                    }
                    // For a non-200 status the body is not read, so the callback gets false and
                    // "".
                    ok = conn.getResponseCode() == HttpURLConnection.HTTP_OK;
                    if (ok) body = readAll(conn.getInputStream());
                    conn.disconnect();
                } catch (Exception e) {
                    // On failure the callback gets false and the exception's text in place of a
                    // body.
                    body = e.toString();
                    Log.e("comm", "GMLog: http " + url + " " + body);
                }
                // Final copies so the anonymous main-thread callback can capture them.
                final boolean result = ok;
                final String response = body;
                postMainThread(new GMInterface.MainTheardCallback() {
                    @Override
                    public void run() {
                        callback.Result(result, response);
                    }
                });
            }
        }).start();
    }

    /**
     * Collects the whole stream in memory and decodes it as UTF-8 in one go, so a character split
     * across two reads stays whole; the stream is closed after the read.
     */
    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        in.close();
        return out.toString("UTF-8");
    }

    public static int getAppVersionCode(Context context) {
        try {
            // The package's versionCode, or 0 when the lookup fails.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Base64 of the SHA-1 of the app's first signature (the form Facebook asks for), or "".
     */
    public static String getKeyHash(Context context) {
        try {
            // GET_SIGNATURES asks the package manager to fill in the signing certificates.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                // "SHA" selects SHA-1. The return inside the loop means only the first signature
                // is hashed, and an empty array falls through to "".
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
            }
        } catch (Exception e) {
            Log.e("comm", "GMLog: getKeyHash " + e.getMessage());
        }
        return "";
    }

    /**
     * True when the package is installed.
     */
    public static boolean checkApk(Context context, String packageName) {
        // A null or empty name gives false without asking the package manager.
        if (packageName == null || packageName.length() == 0) return false;
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void OpenDefaultBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets the activity start from a context that is not an Activity, such as the
        // application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Lets the user choose the browser that opens the url.
     */
    public static void OpenMethodBrowser(Context context, String url) {
        // A null title leaves the chooser with its default title.
        Intent chooser = Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), null);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /**
     * The text of an assets file, or "" when it cannot be read.
     */
    public static String getAssetsFile(Context context, String path) {
        try {
            // readAll closes the asset stream once it has read it.
            return readAll(context.getAssets().open(path));
        } catch (Exception e) {
            Log.e("comm", "GMLog: getAssetsFile " + path + " " + e.getMessage());
            return "";
        }
    }

    /**
     * The device's ANDROID_ID, or "" when it has none.
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * The advertising id stands for the device id here; it is handed over on the main thread.
     */
    public static void getAdID(final Context context, final GMInterface.AdIdCallback callback) {
        // The id is read on the calling thread; only the delivery is posted, so the callback runs
        // on the main thread after the current message, even when this is called from the main
        // thread.
        final String id = getDeviceId(context);
        postMainThread(new GMInterface.MainTheardCallback() {
            @Override
            public void run() {
                callback.onResult(id);
            }
        });
    }
}
