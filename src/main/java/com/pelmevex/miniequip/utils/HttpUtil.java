package com.pelmevex.miniequip.utils;

import android.util.Log;

import com.pelmevex.miniequip.MyApplication;
import com.pelmevex.miniequip.R;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Posts JSON to the record server off the main thread.
 */
public class HttpUtil {
    private static final String TAG = "HttpUtil";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * The record server's address (host, or host:port): the setting server_address, which a run
     * may override with the system property miniequip.server.
     */
    public static String server() {
        return System.getProperty("miniequip.server",
                MyApplication.getContext().getString(R.string.server_address));
    }

    /** Sends the JSON to the url's path on the record server. */
    public static void post(String url, String json) {
        String target = url.replaceFirst("^(https?://)[^/]+", "$1" + server());
        Request request = new Request.Builder().url(target).post(RequestBody.create(JSON, json)).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "post failed: " + call.request().url(), e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                Log.i(TAG, "post " + call.request().url() + ": " + response.code());
                response.close();
            }
        });
    }
}
