/*
 * Builds a request through chained calls, first url and then any number of field calls, and sends
 * it with runTask. runTask blocks until the whole reply is read, so HomeFragment calls it from a
 * thread of its own. Both callbacks run on that same thread.
 */
package com.elvarel.mmcurrencyexchange.app;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Runs one request on the calling thread: GET, or POST with the fields form-encoded. The reply
 * body goes to onResponse; an exception, such as the one getInputStream throws for an HTTP error
 * status, goes to onError.
 */
public class MyHttp {
    public enum RequesMethod {GET, POST}

    public interface Response {
        void onResponse(String response);

        void onError(String msg);
    }

    private final RequesMethod method;
    private final Response response;
    private String url;
    /**
     * Holds the form body in the order the fields were added. For example, field("id", "7&8") and
     * then field("a", "b") give id=7%268&a=b. A GET request never sends it.
     */
    private final StringBuilder fields = new StringBuilder();

    public MyHttp(RequesMethod method, Response response) {
        this.method = method;
        this.response = response;
    }

    public MyHttp url(String url) {
        this.url = url;
        return this;
    }

    public MyHttp field(String name, String value) {
        if (fields.length() > 0) fields.append('&');
        fields.append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append('=')
                .append(URLEncoder.encode(value, StandardCharsets.UTF_8));
        return this;
    }

    public void runTask() {
        try {
            // A url that was never set or is not well formed throws here and reaches onError like
            // any other failure.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method.name());
            if (method == RequesMethod.POST) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Try-with-resources closes the stream, so the body is fully sent before the reply
                // is read.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(fields.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            // HttpURLConnection throws from getInputStream for statuses of 400 and up, such as the
            // 404 the test server gives unknown paths. Only bodies of successful replies reach
            // onResponse.
            try (InputStream in = connection.getInputStream()) {
                response.onResponse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            // Exceptions thrown inside onResponse are caught here too, so they are reported
            // through onError as well.
            response.onError(e.toString());
        }
    }
}
