// Stand-in for the Facebook SDK's Graph request: an HTTP call of path, parameters and token against the Graph base URL (System property facebook.graph.url), answered on the main looper.
package com.facebook;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken token;
    private final String path;
    private final Bundle params;
    private final HttpMethod method;
    private final Callback callback;

    public GraphRequest(AccessToken token, String path, Bundle params, HttpMethod method, Callback callback) {
        this.token = token;
        this.path = path;
        this.params = params == null ? new Bundle() : params;
        this.method = method;
        this.callback = callback;
    }

    public void executeAsync() {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            final GraphResponse response = execute();
            if (callback != null) main.post(() -> callback.onCompleted(response));
        }, "GraphRequest").start();
    }

    private GraphResponse execute() {
        // The base URL comes from the facebook.graph.url property and carries no API version,
        // while the SDK adds one to each path.
        Uri.Builder uri = Uri.parse(System.getProperty("facebook.graph.url", "https://graph.facebook.com") + path).buildUpon();
        // Parameters always go in the query string, even for POST, where the SDK sends them in the
        // request body.
        for (String key : params.keySet()) uri.appendQueryParameter(key, String.valueOf(params.get(key)));
        if (token != null) uri.appendQueryParameter("access_token", token.getToken());
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
            connection.setRequestMethod(method.name());
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int code = connection.getResponseCode();
            String body;
            try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                body = in == null ? "{}" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } finally {
                connection.disconnect();
            }
            JSONObject json = new JSONObject(body);
            JSONObject error = json.optJSONObject("error");
            if (error != null || code >= 400) {
                return new GraphResponse(null, new FacebookException(error != null ? error.optString("message") : "HTTP " + code));
            }
            return new GraphResponse(json, null);
        } catch (Exception e) {
            return new GraphResponse(null, new FacebookException(e.toString()));
        }
    }
}
