/*
 * Joins an operation name and caller-supplied parameters into a query string, appends it to the
 * configured log endpoint, and sends it through OkHttp on a background thread. The static method
 * keeps no state between calls.
 */
package com.alpha.mpsen.android;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AsyncHttpClient {
    /**
     * Sends one GET to CLIENT_LOG_URL and returns before it completes; only failures are logged,
     * and no result reaches the caller. The response is closed unread.
     */
    public static void ReportToBI(String operation, String[] params) throws Exception {
        String url;

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("?");
        stringBuilder.append("operation=");
        stringBuilder.append(operation);
        // Each param is appended as given, so it must already be in key=value form. For example,
        // "login" with {"a=1","b=2"} yields "?operation=login&a=1&b=2". A null array throws
        // NullPointerException here.
        for (String param : params) {
            stringBuilder.append("&");
            stringBuilder.append(param);
        }

        url = BuildConfig.CLIENT_LOG_URL + stringBuilder.toString();
        Log.d("BI", "ReportToBI: url > " + url);

        // A new client is built on every call, so no connection pool is shared between reports.
        OkHttpClient client = new OkHttpClient();
        Request.Builder builder = new Request.Builder().url(url).get();
        Request request = builder.build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("BI", "ReportToBI.onFailure: ");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                response.close();
            }
        });
    }
}
