package com.quavatia.ituranbaseproj.network;

import com.quavatia.ituranbaseproj.utils.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Opens the connections of every server call. A POST sends its name/value pairs as a form body;
 * the caller reads the answer from the returned connection and closes it with closeConn.
 */
public class NetworkWorker {

    /**
     * Callers pass the user name and password through this before sending them.
     */
    public static String encodeVariables(String value) {
        // A null value becomes "", so it is sent as an empty field.
        if (value == null) return "";
        try {
            // Form-encodes the value. For example, "a b&c" becomes "a+b%26c", so an "&" can't
            // split the body.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java must support UTF-8, so this branch isn't expected to run.
            return value;
        }
    }

    /**
     * Pairs are name, value, name, value...; values are sent as given, since the callers have
     * already encoded the credentials.
     */
    public static HttpURLConnection sendPost(String url, String... pairs) throws IOException {
        StringBuilder body = new StringBuilder();
        // With an odd count the last name has no value and is dropped. For example, ("u", "x",
        // "p") sends "u=x".
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (body.length() > 0) body.append('&');
            // Names go out unencoded, and a null value is sent as "name=".
            body.append(pairs[i]).append('=').append(pairs[i + 1] == null ? "" : pairs[i + 1]);
        }
        return post(url, body.toString());
    }

    /**
     * The map holds raw values, so each name and value is encoded here.
     */
    public static HttpURLConnection sendPost(String url, Map<String, String> pairs) throws IOException {
        StringBuilder body = new StringBuilder();
        // Pairs go out in the map's iteration order.
        for (Map.Entry<String, String> pair : pairs.entrySet()) {
            if (body.length() > 0) body.append('&');
            body.append(encodeVariables(pair.getKey())).append('=').append(encodeVariables(pair.getValue()));
        }
        return post(url, body.toString());
    }

    public static HttpURLConnection sendGet(String url) throws IOException {
        // Not connected yet; the caller's first read of the response sends the request.
        HttpURLConnection conn = open(url);
        conn.setRequestMethod("GET");
        return conn;
    }

    /**
     * Either argument may be null.
     */
    public static void closeConn(HttpURLConnection conn, InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException ignored) {
            }
        }
        if (conn != null) {
            conn.disconnect();
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // The same limit applies to connecting and to each read, in milliseconds.
        conn.setConnectTimeout(Constants.TIME_OUT);
        conn.setReadTimeout(Constants.TIME_OUT);
        conn.setRequestProperty("User-Agent", Constants.UserAgent);
        return conn;
    }

    private static HttpURLConnection post(String url, String body) throws IOException {
        HttpURLConnection conn = open(url);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        byte[] bytes = body.getBytes("UTF-8");
        // The length is in bytes, not characters, so "é" counts as 2. It must be set before
        // getOutputStream.
        conn.setFixedLengthStreamingMode(bytes.length);
        OutputStream out = conn.getOutputStream();
        out.write(bytes);
        // Only the body is written here; reading the response is left to the caller.
        out.close();
        return conn;
    }
}
