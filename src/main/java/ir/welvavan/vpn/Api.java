package ir.welvavan.vpn;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** JSON calls to the panel at Config.BASE_URL, or at the address the user set in the settings. */
public final class Api {
    private Api() {}

    private static volatile String base = Config.BASE_URL;

    public static final class Result {
        public final int status;
        /** The body as JSON, or null when it isn't JSON. */
        public final JSONObject json;
        Result(int status, JSONObject json) { this.status = status; this.json = json; }
    }

    /** A non-empty value replaces Config.BASE_URL; empty or null restores it. */
    public static void setBaseOverride(String url) {
        String u = url == null ? "" : url.trim();
        while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
        base = u.isEmpty() ? Config.BASE_URL : u;
    }

    public static Result get(String path, String token) throws Exception {
        return call("GET", path, token, null);
    }

    public static Result post(String path, JSONObject body) throws Exception {
        return call("POST", path, null, body);
    }

    private static Result call(String method, String path, String token, JSONObject body) throws Exception {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
            c.setRequestMethod(method);
            c.setConnectTimeout(15000);
            c.setReadTimeout(20000);
            c.setRequestProperty("Accept", "application/json");
            if (token != null && !token.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream o = c.getOutputStream()) { o.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            }
            int status = c.getResponseCode();
            InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
            String text = "";
            if (in != null) {
                try (InputStream s = in) {
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    byte[] b = new byte[8192];
                    int n;
                    while ((n = s.read(b)) > 0) buf.write(b, 0, n);
                    text = buf.toString("UTF-8");
                }
            }
            c.disconnect();
            JSONObject json = null;
            try { json = new JSONObject(text); } catch (Exception ignored) {}
            return new Result(status, json);
        } catch (Exception e) {
            CrashLog.failMarkAuto("api " + method + " " + path, e);
            throw e;
        }
    }
}
