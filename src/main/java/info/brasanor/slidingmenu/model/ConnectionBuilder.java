/*
 * Blocking HTTP helpers that return the response body as a UTF-8 string, or null on any exception
 * or non-200 status, which callers treat as a server error. Both requests use 15-second connect
 * and read timeouts. Android forbids network calls on the main thread, so they run inside
 * background tasks such as the fragments' AsyncTasks.
 */
package info.brasanor.slidingmenu.model;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class ConnectionBuilder {

    public String methodGet(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            return read(conn);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String methodPost(String url, HashMap<String, String> params) {
        try {
            StringBuilder body = new StringBuilder();
            // Builds an application/x-www-form-urlencoded body: pairs are joined by '&', keys and
            // values are URL-encoded, and null values are sent empty. For example, note=null and
            // qty="2 5" give "note=&qty=2+5", in HashMap order.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (body.length() > 0) body.append('&');
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            return read(conn);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private String read(HttpURLConnection conn) throws Exception {
        // Any status other than 200, including other 2xx codes, is reported as null, just like a
        // failure.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            return null;
        }
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) != -1) buf.write(b, 0, n);
        in.close();
        conn.disconnect();
        return buf.toString("UTF-8");
    }
}
