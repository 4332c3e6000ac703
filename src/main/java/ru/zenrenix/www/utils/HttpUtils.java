/*
 * One private call method serves GET, DELETE and POST. It opens an HttpURLConnection, applies the
 * shared timeout and the headers, and writes a JSON body if one is given. It then reads the status
 * code and the body, taken from the error stream for codes 400 and above. The connection is
 * disconnected in finally whether the call returns or throws.
 */
package ru.zenrenix.www.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

/**
 * Blocking HTTP(S) requests (HttpURLConnection); called from HTTPSender's thread pool
 */
public class HttpUtils {
    /**
     * In seconds; static, so setRequestTimeout changes every later request.
     */
    private static int requestTimeout = 10;

    /**
     * Response: HTTP code and body (a string; null if there is no body)
     */
    public static class ResponseResult {
        public int statusCode;
        /**
         * Only a String, or null, is stored here.
         */
        public Object response;
    }

    /**
     * Connect and read timeout, seconds
     */
    public static void setRequestTimeout(int seconds) {
        requestTimeout = seconds;
    }

    public static ResponseResult callExternalGet(URI uri) throws IOException {
        // Sent without extra headers.
        return call("GET", uri, null, null);
    }

    public static ResponseResult callGet(URI uri, Map<String, String> headers) throws IOException {
        return call("GET", uri, headers, null);
    }

    public static ResponseResult callDelete(URI uri, Map<String, String> headers) throws IOException {
        return call("DELETE", uri, headers, null);
    }

    public static ResponseResult callPost(URI uri, Map<String, String> headers, JSONObject body) throws IOException {
        // A null body becomes an empty string, so a POST always sends a Content-Type and a body,
        // possibly of zero length.
        return call("POST", uri, headers, body == null ? "" : body.toString());
    }

    private static ResponseResult call(String method, URI uri, Map<String, String> headers, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        try {
            connection.setRequestMethod(method);
            // Seconds to milliseconds: 10 gives 10000 for both connecting and reading.
            connection.setConnectTimeout(requestTimeout * 1000);
            connection.setReadTimeout(requestTimeout * 1000);
            if (headers != null)
                for (Map.Entry<String, String> header : headers.entrySet())
                    connection.setRequestProperty(header.getKey(), header.getValue());
            // GET and DELETE pass null, so nothing is written for them.
            if (body != null) {
                connection.setDoOutput(true);
                // Set after the caller's headers, so it replaces any Content-Type among them.
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            ResponseResult result = new ResponseResult();
            result.statusCode = connection.getResponseCode();
            // Codes 400 and above are read from the error stream, which can be null; then response
            // stays null.
            InputStream in = result.statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                try (InputStream is = in) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    // Reading stops when read returns -1 at the end of the stream.
                    for (int n; (n = is.read(buffer)) > 0; )
                        bytes.write(buffer, 0, n);
                    result.response = bytes.toString("UTF-8");
                }
            }
            return result;
        } finally {
            // Runs on success and on any exception.
            connection.disconnect();
        }
    }
}
