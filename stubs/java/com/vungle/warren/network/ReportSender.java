// Stand-in for the Vungle ad SDK's report sender: POSTs a report's JSON to the URL in the system property vungle.report.url.
package com.vungle.warren.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class ReportSender {

    public static final String URL_PROPERTY = "vungle.report.url";

    public static final class Response {
        private final int code;

        Response(int code) {
            this.code = code;
        }

        public int code() {
            return code;
        }
    }

    private final String payload;

    private ReportSender(String payload) {
        this.payload = payload;
    }

    public static ReportSender send(String payload) {
        return new ReportSender(payload);
    }

    public Response execute() throws IOException {
        String url = System.getProperty(URL_PROPERTY);
        if (url == null) throw new IOException("no report URL set (" + URL_PROPERTY + ")");
        byte[] body = payload.getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) in.close();
            return new Response(code);
        } finally {
            connection.disconnect();
        }
    }
}
