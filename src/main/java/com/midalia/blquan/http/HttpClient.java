/*
 * Sends POST requests with HttpURLConnection and returns the reply body as a string. Both post
 * methods open the connection through open, set a fixed length and write the whole body, then hand
 * over to readResponse, and always disconnect in finally. The body is empty, a url-encoded form,
 * or a multipart body built fully in memory so its length is known before sending. readResponse
 * decodes the reply with the charset named in its Content-Type.
 */
package com.midalia.blquan.http;

import com.midalia.blquan.http.multipart.MultipartRequestParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Blocking HTTP POSTs; run them off the main thread. A reply status of 400 or more throws an
 * IOException.
 */
public class HttpClient {

    private static final String CHARSET = "UTF-8";
    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final int READ_TIMEOUT = 60 * 1000;

    /**
     * POST with an empty body; the parameters are already in the url.
     */
    public static String post(String url) throws IOException {
        HttpURLConnection conn = open(url);
        try {
            // Fixed-length mode must be set before the output stream is opened. With length 0 and
            // the stream closed at once, the request goes out with an empty body.
            conn.setFixedLengthStreamingMode(0);
            conn.getOutputStream().close();
            return readResponse(conn);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * multipart/form-data when params carry files (each under params.getFileField()), else a
     * url-encoded form.
     */
    public static String post(String url, MultipartRequestParams params) throws IOException {
        HttpURLConnection conn = open(url);
        try {
            byte[] body;
            if (params.hasFiles()) {
                // The timestamp makes the boundary differ between requests. The same string must
                // go into the header and into every part delimiter of the body.
                String boundary = "----blquan" + System.currentTimeMillis();
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                body = multipartBody(params, boundary);
            } else {
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
                body = formBody(params.getStringParams());
            }
            // The body is built in full before this point because fixed-length mode needs the
            // exact byte count before anything is written.
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
            return readResponse(conn);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Only configures the connection; nothing is sent until the output stream or the response is
     * requested, so callers can still set headers afterwards.
     */
    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setRequestProperty("Accept-Charset", CHARSET);
        return conn;
    }

    private static byte[] formBody(Map<String, String> fields) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // URLEncoder turns spaces into '+' and reserved characters into %XX. For example, key
            // "a b" with value "x&y" becomes "a+b=x%26y". Pairs follow the map's order, which for
            // MultipartRequestParams is insertion order.
            sb.append(URLEncoder.encode(entry.getKey(), CHARSET)).append('=')
                    .append(URLEncoder.encode(entry.getValue(), CHARSET));
        }
        return sb.toString().getBytes(CHARSET);
    }

    private static byte[] multipartBody(MultipartRequestParams params, String boundary) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, String> entry : params.getStringParams().entrySet()) {
            out.write(("--" + boundary + "\r\n").getBytes(CHARSET));
            out.write(("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n").getBytes(CHARSET));
            out.write(("Content-Type: text/plain; charset=" + CHARSET + "\r\n\r\n").getBytes(CHARSET));
            out.write(entry.getValue().getBytes(CHARSET));
            out.write("\r\n".getBytes(CHARSET));
        }
        // The map keys are not sent; every file goes under the one name from getFileField. copy
        // closes each file's stream once it is read, so those streams cannot be read again for a
        // second post.
        for (MultipartRequestParams.FileWrapper file : params.getFileParams().values()) {
            out.write(("--" + boundary + "\r\n").getBytes(CHARSET));
            out.write(("Content-Disposition: form-data; name=\"" + params.getFileField()
                    + "\"; filename=\"" + file.fileName + "\"\r\n").getBytes(CHARSET));
            out.write("Content-Type: application/octet-stream\r\n\r\n".getBytes(CHARSET));
            copy(file.inputStream, out);
            out.write("\r\n".getBytes(CHARSET));
        }
        // The closing delimiter has two extra dashes after the boundary.
        out.write(("--" + boundary + "--\r\n").getBytes(CHARSET));
        return out.toByteArray();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            in.close();
        }
    }

    private static String readResponse(HttpURLConnection conn) throws IOException {
        int code = conn.getResponseCode();
        // A status of 400 or above throws before the body is read, with the status and the URL in
        // the message, so an error body is never returned.
        if (code >= 400) {
            throw new IOException("HTTP " + code + " " + conn.getURL());
        }
        InputStream in = conn.getInputStream();
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            // Decodes with the reply's own charset; for example, "text/html; charset=GBK" gives
            // GBK.
            return baos.toString(charsetOf(conn.getContentType()));
        } finally {
            in.close();
        }
    }

    /**
     * The reply's charset, UTF-8 when it names none.
     */
    private static String charsetOf(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.toLowerCase().startsWith("charset=")) {
                    // The match ignores case and quotes are stripped, so ' Charset="utf-8"' yields
                    // utf-8.
                    return part.substring("charset=".length()).replace("\"", "");
                }
            }
        }
        return CHARSET;
    }
}
