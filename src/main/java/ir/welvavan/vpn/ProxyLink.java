/*
 * Turns one pasted proxy link, or the full text of a WireGuard config, into a single outbound JSON
 * object tagged "proxy", or throws IllegalArgumentException with a readable message. schemeOf
 * classifies the input, mostly by prefix, and outboundJson sends it to the builder for that
 * scheme; validate runs the same conversion only to catch its error. hostOf and portOf reuse the
 * vmess and ss parsers for quick target lookups but swallow every failure into "" or -1. All JSON
 * is assembled as text through esc, and withWsEarlyData edits that text afterwards by string
 * search. Everything is static, with no shared mutable state.
 */
package ir.welvavan.vpn;

import android.net.Uri;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

/**
 * یک لینک یا کانفیگ پروکسی (vless / trojan / vmess / ss / http / socks / WireGuard)
 * را به یک outbound مربوط به sing-box تبدیل می‌کند.
 */
public final class ProxyLink {

    /**
     * Resolved once when the class loads; used for an unknown scheme, a missing host or user, and
     * as the fallback when a builder's exception has no message.
     */
    public static final String ERR_INVALID = Lang.t(
            "لینک سرور نامعتبر است.");

    private ProxyLink() {}

    /** نوع لینک: "vless", "trojan", "vmess", "ss", "wireguard", "http", "https", "socks5", "socks" یا null. */
    public static String schemeOf(String link) {
        if (link == null) return null;
        link = link.trim();
        if (link.startsWith("vless://")) return "vless";
        if (link.startsWith("trojan://")) return "trojan";
        if (link.startsWith("vmess://")) return "vmess";
        if (link.startsWith("ss://")) return "ss";
        // کانفیگ WireGuard بصورت مستقیم (متن فایل .conf)
        if (isWireguardConf(link)) return "wireguard";
        if (link.startsWith("http://")) return "http";
        if (link.startsWith("https://")) return "https";
        if (link.startsWith("socks5://")) return "socks5";
        if (link.startsWith("socks://")) return "socks";
        return null;
    }

    /** میزبان مقصد لینک — بدون decode سنگین. رشتهٔ خالی اگر نامعلوم. */
    public static String hostOf(String link) {
        try {
            // schemeOf(null) returns null here, so a null link gives "" without reaching the
            // catch.
            String s = schemeOf(link);
            if (s == null) return "";
            switch (s) {
                case "vless":
                case "trojan":
                    String h = Uri.parse(link.trim()).getHost();
                    return h == null ? "" : h;
                case "vmess": {
                    JSONObject o = vmessJson(link);
                    return o == null ? "" : o.optString("add", "");
                }
                case "ss": {
                    SsParts p = parseSs(link);
                    return p == null ? "" : p.host;
                }
                case "wireguard": {
                    // Scans every line for a key starting with "endpoint", whatever the section,
                    // and drops the port after the last colon and any brackets: "Endpoint =
                    // [2001:db8::1]:2408" gives "2001:db8::1". A config with no such line is
                    // labelled "WARP" instead of "".
                    String[] ls = link.split("\\r?\\n");
                    for (String l : ls) {
                        l = l.trim();
                        if (l.toLowerCase(Locale.US).startsWith("endpoint")) {
                            int eq = l.indexOf('=');
                            if (eq >= 0) {
                                String ep = l.substring(eq + 1).trim();
                                int colon = ep.lastIndexOf(':');
                                return colon > 0 ? ep.substring(0, colon).replace("[", "").replace("]", "") : ep;
                            }
                        }
                    }
                    return "WARP";
                }
                default: return "";
            }
        } catch (Throwable t) {
            return "";
        }
    }

    /** پورت مقصد لینک؛ در نبود پورت صریح، بسته به TLS/پروتکل ۴۴۳ یا ۸۰ برمی‌گرداند. -۱ اگر نامعلوم. */
    public static int portOf(String link) {
        try {
            String s = schemeOf(link);
            if (s == null) return -1;
            switch (s) {
                case "vless":
                case "trojan": {
                    Uri u = Uri.parse(link.trim());
                    int p = u.getPort();
                    if (p > 0) return p;
                    boolean ws = "ws".equals(u.getQueryParameter("type"));
                    String sec = u.getQueryParameter("security");
                    boolean tls = "reality".equals(sec) || "tls".equals(sec)
                            || "xtls".equals(sec) || (ws && !"none".equals(sec));
                    return tls ? 443 : 80;
                }
                case "vmess": {
                    JSONObject o = vmessJson(link);
                    if (o == null) return -1;
                    // The JSON port may be a number or a numeric string; unlike vless and trojan,
                    // a missing or zero port gets no default and yields -1.
                    int p = optInt(o, "port", 0);
                    return p > 0 ? p : -1;
                }
                case "ss": {
                    SsParts p = parseSs(link);
                    // parseSs only returns parts with a port in 1..65535, so this is either a
                    // valid port or -1.
                    return p == null ? -1 : p.port;
                }
                // http, https, socks and wireguard inputs land here and report -1, even though
                // their outbound builders do pick default ports.
                default: return -1;
            }
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * بررسی می‌کند اسکیم لینک معتبر باشد و بدون خطای parse به outbound تبدیل شود.
     * برمی‌گرداند null اگر معتبر باشد، وگرنه پیام خطا.
     */
    public static String validate(String link) {
        // Blank input is caught first so it gets its own message rather than the
        // unsupported-scheme one.
        if (link == null || link.trim().isEmpty()) return Lang.t("لینک کانفیگ خالی است.");
        if (schemeOf(link) == null) {
            return Lang.t("فقط کانفیگ‌های vless ،trojan ،vmess ،ss، پروکسی‌های http/socks و کانفیگ وایرگارد (WARP) پشتیبانی می‌شوند.");
        }
        try {
            // The built JSON is discarded; the call runs only so its IllegalArgumentException can
            // be turned into a message. Other exception types are not caught here.
            outboundJson(link);
            return null;
        } catch (IllegalArgumentException e) {
            return e.getMessage() == null ? ERR_INVALID : e.getMessage();
        }
    }

    /**
     * برگرداندن JSON یک outbound حاوی تگ "proxy". IllegalArgumentException در خطا.
     */
    public static String outboundJson(String link) {
        String scheme = schemeOf(link);
        if (scheme == null) throw new IllegalArgumentException(ERR_INVALID);
        // Each builder returns one complete JSON object with tag "proxy"; the wireguard branch
        // returns a wireguard-typed object built from the config text rather than a URI.
        switch (scheme) {
            case "vless":
            case "trojan": return vtOutbound(link, scheme);
            case "ss": return ssOutbound(link);
            case "vmess": return vmessOutbound(link);
            case "http":
            case "https":
                return httpProxyOutbound(link, "https".equals(scheme));
            case "socks5":
            case "socks":
                return socksOutbound(link);
            case "wireguard": return wgEndpointJson(link);
            default: throw new IllegalArgumentException(ERR_INVALID);
        }
    }

    /** لینک پروکسی صحیح https://[user:pass@]host:port یا http://... → outbound به همان سرور. */
    private static String httpProxyOutbound(String link, boolean tls) {
        Uri u = Uri.parse(link.trim());
        String host = u.getHost();
        if (host == null || host.isEmpty()) throw new IllegalArgumentException(ERR_INVALID);
        int port = u.getPort();
        if (port <= 0) port = tls ? 443 : 80;
        StringBuilder sb = new StringBuilder();
        sb.append("{\"type\":\"http\",\"tag\":\"proxy\",");
        sb.append("\"server\":\"").append(esc(host)).append("\",");
        sb.append("\"server_port\":").append(port);
        appendProxyAuth(sb, u.getUserInfo());
        if (tls) sb.append(",\"tls\":{\"enabled\":true,\"server_name\":\"").append(esc(host)).append("\"}");
        sb.append('}');
        return sb.toString();
    }

    /** لینک socks صحیح → outbound {"type":"socks","version":"5"}. */
    private static String socksOutbound(String link) {
        Uri u = Uri.parse(link.trim());
        String host = u.getHost();
        if (host == null || host.isEmpty()) throw new IllegalArgumentException(ERR_INVALID);
        int port = u.getPort();
        if (port <= 0) port = 1080;
        StringBuilder sb = new StringBuilder();
        sb.append("{\"type\":\"socks\",\"tag\":\"proxy\",");
        sb.append("\"server\":\"").append(esc(host)).append("\",");
        sb.append("\"server_port\":").append(port);
        sb.append(",\"version\":\"5\"");
        appendProxyAuth(sb, u.getUserInfo());
        sb.append('}');
        return sb.toString();
    }

    /** افزودن username/password از userinfo (پس از decode جداگانه هر بخش). */
    private static void appendProxyAuth(StringBuilder sb, String userinfo) {
        if (userinfo == null || userinfo.isEmpty()) return;
        // Splits at the first colon, so the password may itself contain colons; each half is
        // percent-decoded only after the split, so an encoded %3A in the username cannot move it.
        // A username is always written, even when empty as in ":pass", but an empty password is
        // left out.
        int c = userinfo.indexOf(':');
        String user = c >= 0 ? userinfo.substring(0, c) : userinfo;
        String pass = c >= 0 ? userinfo.substring(c + 1) : "";
        sb.append(",\"username\":\"").append(esc(Uri.decode(user))).append('"');
        if (!pass.isEmpty()) sb.append(",\"password\":\"").append(esc(Uri.decode(pass))).append('"');
    }

    // ── WireGuard (متن کانفیگ مستقیم) ────────────────────────────────────────

    /** تشخیص محتوای فایل کانفیگ WireGuard (INI با بخش‌های Interface/Peer). */
    public static boolean isWireguardConf(String s) {
        if (s == null) return false;
        String t = s.trim();
        // All three markers must appear somewhere in the text, in any order; no line structure is
        // checked here.
        return t.contains("[Interface]") && t.contains("[Peer]") && t.contains("PrivateKey");
    }

    /**
     * متن کانفیگ WireGuard → JSON یک outbound از نوع wireguard.
     * @throws IllegalArgumentException اگر فیلد ضروری نباشد.
     */
    private static String wgEndpointJson(String conf) {
        String privateKey = null, address = null;
        String pubKey = null, endpoint = null, allowedIps = null;
        int mtu = 0, keepalive = 0;
        // section is "i" after [Interface] and "p" after [Peer]; key lines before either header
        // match neither and are ignored.
        String section = "";
        for (String raw : conf.split("\\r?\\n")) {
            String line = raw.trim();
            if (line.equals("[Interface]")) { section = "i"; continue; }
            if (line.equals("[Peer]")) { section = "p"; continue; }
            // Splitting at the first '=' keeps base64 padding in the value: "PrivateKey = abc="
            // gives key "PrivateKey" and value "abc=".
            int eq = line.indexOf('=');
            if (eq < 0) continue;
            String key = line.substring(0, eq).trim();
            String val = line.substring(eq + 1).trim();
            if ("i".equals(section)) {
                // A repeated key overwrites the earlier value; an MTU or keepalive that does not
                // parse stays 0 and is later omitted from the JSON.
                if (key.equalsIgnoreCase("PrivateKey")) privateKey = val;
                else if (key.equalsIgnoreCase("Address")) address = val;
                else if (key.equalsIgnoreCase("MTU")) { try { mtu = Integer.parseInt(val); } catch (Exception ignore) {} }
            } else if ("p".equals(section)) {
                if (key.equalsIgnoreCase("PublicKey")) pubKey = val;
                else if (key.equalsIgnoreCase("Endpoint")) endpoint = val;
                else if (key.equalsIgnoreCase("AllowedIPs")) allowedIps = val;
                else if (key.equalsIgnoreCase("PersistentKeepalive")) { try { keepalive = Integer.parseInt(val); } catch (Exception ignore) {} }
            }
        }
        // Only these four fields are required; AllowedIPs, MTU and PersistentKeepalive are
        // optional.
        if (privateKey == null || pubKey == null || endpoint == null || address == null) {
            throw new IllegalArgumentException(Lang.t(
                    "کانفیگ وایرگارد ناقص است؛ متن کامل فایل کانفیگ (شامل [Interface] و [Peer]) را بچسبانید."));
        }
        // Endpoint: host:port (پشتیبانی IPv6 با براکت)
        String ephost, epport;
        // The last colon is used so IPv6 colons stay in the host; a colon at index 0 means no host
        // and is rejected. "[2001:db8::1]:2408" gives host "2001:db8::1" and port "2408".
        int colon = endpoint.lastIndexOf(':');
        if (colon <= 0) throw new IllegalArgumentException(Lang.t("آدرس سرور (Endpoint) در کانفیگ وایرگارد خوانا نیست."));
        ephost = endpoint.substring(0, colon).replace("[", "").replace("]", "");
        try { epport = Integer.parseInt(endpoint.substring(colon + 1)) + ""; }
        catch (Exception e) { throw new IllegalArgumentException(Lang.t("پورت سرور در کانفیگ وایرگارد خوانا نیست.")); }

        StringBuilder sb = new StringBuilder();
        sb.append("{\"type\":\"wireguard\",\"tag\":\"proxy\",");
        sb.append("\"address\":[");
        String[] addrs = address.split(",");
        for (int i = 0; i < addrs.length; i++) {
            if (i > 0) sb.append(',');
            sb.append('"').append(esc(addrs[i].trim())).append('"');
        }
        sb.append("],\"private_key\":\"").append(esc(privateKey)).append('"');
        if (mtu > 0) sb.append(",\"mtu\":").append(mtu);
        sb.append(",\"peers\":[{\"address\":\"").append(esc(ephost)).append("\",\"port\":").append(epport);
        sb.append(",\"public_key\":\"").append(esc(pubKey)).append('"');
        sb.append(",\"allowed_ips\":[");
        // Without AllowedIPs the peer is given every IPv4 and IPv6 address.
        String aips = allowedIps == null || allowedIps.isEmpty() ? "0.0.0.0/0,::/0" : allowedIps;
        String[] ai = aips.split(",");
        for (int i = 0; i < ai.length; i++) {
            if (i > 0) sb.append(',');
            sb.append('"').append(esc(ai[i].trim())).append('"');
        }
        sb.append(']');
        if (keepalive > 0) sb.append(",\"persistent_keepalive_interval\":").append(keepalive);
        // Closes, in order, the peer object, the peers array and the outer object.
        sb.append("}]}");
        return sb.toString();
    }
    // ── VLESS / Trojan (مشترک) ───────────────────────────────────────────────

    private static String vtOutbound(String link, String scheme) {
        Uri u = Uri.parse(link.trim());
        String user = u.getUserInfo();      // uuid یا password
        String host = u.getHost();
        // An IPv6 host comes with its URI brackets, which the server address must not keep.
        if (host != null) host = host.replace("[", "").replace("]", "");
        // Both user and host are required; the userinfo is a UUID for vless and a password for
        // trojan.
        if (user == null || user.isEmpty() || host == null || host.isEmpty()) {
            throw new IllegalArgumentException(ERR_INVALID);
        }
        // A missing or empty type means tcp; tcp and ws are the only transports accepted, and any
        // other gets a specific error from transportError.
        String typ = qp(u, "type", null);
        if (typ == null || typ.isEmpty()) typ = "tcp";
        boolean ws = "ws".equals(typ);
        if (!ws && !"tcp".equals(typ)) throw new IllegalArgumentException(transportError(typ));

        String path = null;
        if (ws) {
            // Only an absent path is rejected; "path=" with an empty value is accepted and emitted
            // as "".
            path = qp(u, "path", null);
            if (path == null) throw new IllegalArgumentException(Lang.t("لینک کانفیگ مسیر وب‌سوکت (path) ندارد و پشتیبانی نمی‌شود."));
        }

        String sec = qp(u, "security", null);
        boolean reality = "reality".equals(sec);
        // ws بدون security صریح "none" به‌صورت TLS در نظر گرفته می‌شود
        boolean tls = reality || "tls".equals(sec) || "xtls".equals(sec)
                || (ws && !"none".equals(sec));
        // Worked defaults: security=reality makes tls true and gives 443; type=tcp with no
        // security gives 80.
        int port = u.getPort();
        if (port <= 0) port = tls ? 443 : 80;
        String sni = qp(u, "sni", null);
        // The TLS server name falls back to the server host when sni is absent or empty.
        if (sni == null || sni.isEmpty()) sni = host;
        String fp = qp(u, "fp", null);

        StringBuilder sb = new StringBuilder();
        // Every field written from here on ends with a comma, so the builder always ends in ','
        // before the transport or closing step; the non-ws branch later trims that comma. The
        // scheme is written directly as the type.
        sb.append("{\"type\":\"").append(scheme).append("\",\"tag\":\"proxy\",");
        sb.append("\"server\":\"").append(esc(host)).append("\",");
        sb.append("\"server_port\":").append(port).append(',');
        // Trojan carries the userinfo as password; vless carries it as uuid plus an optional flow.
        if ("trojan".equals(scheme)) sb.append("\"password\":\"").append(esc(user)).append("\",");
        else {
            sb.append("\"uuid\":\"").append(esc(user)).append("\",");
            String flow = qp(u, "flow", null);
            if (flow != null && !flow.isEmpty())
                sb.append("\"flow\":\"").append(esc(flow)).append("\",");
        }

        // Reality needs pbk and always gets a utls block, with chrome when fp is absent. short_id
        // is written whenever sid is present, even if empty.
        if (reality) {
            String pbk = qp(u, "pbk", null);
            if (pbk == null || pbk.isEmpty()) {
                throw new IllegalArgumentException(Lang.t("کانفیگ Reality کلید عمومی (pbk) ندارد و پشتیبانی نمی‌شود."));
            }
            sb.append("\"tls\":{\"enabled\":true,\"server_name\":\"").append(esc(sni)).append('"');
            appendUtls(sb, fp, true);
            sb.append(",\"reality\":{\"enabled\":true,\"public_key\":\"").append(esc(pbk)).append('"');
            String sid = qp(u, "sid", null);
            if (sid != null) sb.append(",\"short_id\":\"").append(esc(sid)).append('"');
            sb.append("}},");
        } else if (tls) {
            sb.append("\"tls\":{\"enabled\":true,\"server_name\":\"").append(esc(sni)).append('"');
            appendUtls(sb, fp, false);
            sb.append("},");
        }

        // transport is the last field, so this branch closes headers, transport and the outer
        // object in one append and needs no comma trim. The Host header falls back to the server
        // host.
        if (ws) {
            String hh = qp(u, "host", null);
            String hostHdr = (hh == null || hh.isEmpty()) ? host : hh;
            sb.append("\"transport\":{\"type\":\"ws\",\"path\":\"").append(esc(path));
            sb.append("\",\"headers\":{\"Host\":\"").append(esc(hostHdr)).append("\"}}}");
        } else {
            // حذف کاما پایانی قبل از بستن آبجکت
            sb.setLength(sb.length() - 1);
            sb.append('}');
        }
        return sb.toString();
    }

    /**
     * افزودن early data به انتقال وبسوکت در JSON ساخته‌شده، با جایگزینی رشته‌ای
     * درست پس از شروع آبجکت transport از نوع ws.
     */
    public static String withWsEarlyData(String configJson) {
        // The needle matches the transport prefix emitted both here and by vmessOutbound, so both
        // gain early data; only the first match is edited, and text without the exact compact form
        // is returned unchanged. "...{\"type\":\"ws\",\"path\":\"/x\"..." becomes
        // "...{\"type\":\"ws\",\"max_early_data\":2048,\"early_data_header_name\":\"Sec-WebSocket-Protocol\",\"path\":\"/x\"...".
        if (configJson == null) return null;
        String needle = "\"transport\":{\"type\":\"ws\",";
        int i = configJson.indexOf(needle);
        if (i < 0) return configJson;
        int at = i + needle.length();
        return configJson.substring(0, at)
                + "\"max_early_data\":2048,"
                + "\"early_data_header_name\":\"Sec-WebSocket-Protocol\","
                + configJson.substring(at);
    }

    /**
     * fp is trimmed; empty, or "unsafe" in any case, counts as no fingerprint. forceIfEmpty is
     * true only for Reality, which then gets chrome. Any other value is passed through escaped,
     * without checking it against a list.
     */
    private static void appendUtls(StringBuilder sb, String fp, boolean forceIfEmpty) {
        String f = fp == null ? "" : fp.trim();
        if (f.isEmpty() || "unsafe".equalsIgnoreCase(f)) {
            if (forceIfEmpty) sb.append(",\"utls\":{\"enabled\":true,\"fingerprint\":\"chrome\"}");
            // برای TLS معمولی بدون fp، utls اضافه نمی‌شود
            return;
        }
        sb.append(",\"utls\":{\"enabled\":true,\"fingerprint\":\"").append(esc(f)).append("\"}");
    }

    /**
     * Known transport names get their own message, with "h2" and "http" sharing one; an unknown
     * name is spliced between two localized fragments.
     */
    private static String transportError(String typ) {
        switch (typ) {
            case "grpc": return Lang.t("این کانفیگ از انتقال gRPC استفاده می‌کند و پشتیبانی نمی‌شود.");
            case "h2":
            case "http": return Lang.t("این کانفیگ از انتقال HTTP/2 استفاده می‌کند و پشتیبانی نمی‌شود.");
            case "quic": return Lang.t("این کانفیگ از انتقال QUIC استفاده می‌کند و پشتیبانی نمی‌شود.");
            case "kcp": return Lang.t("این کانفیگ از انتقال KCP استفاده می‌کند و پشتیبانی نمی‌شود.");
            case "xhttp": return Lang.t("این کانفیگ از انتقال XHTTP استفاده می‌کند و پشتیبانی نمی‌شود.");
            default: return Lang.t("این کانفیگ از انتقال «") + typ + Lang.t("» استفاده می‌کند و پشتیبانی نمی‌شود.");
        }
    }

    /**
     * Returns the first value for the key as Uri decodes it, or def when the key is absent.
     */
    private static String qp(Uri u, String key, String def) {
        String v = u.getQueryParameter(key);
        return v == null ? def : v;
    }

    // ── VMess ────────────────────────────────────────────────────────────────

    static JSONObject vmessJson(String link) {
        try {
            String b = link.trim().substring("vmess://".length());
            int h = b.indexOf('#');
            if (h >= 0) b = b.substring(0, h);
            byte[] raw = b64Decode(b);
            if (raw == null) return null;
            return new JSONObject(new String(raw, StandardCharsets.UTF_8));
        } catch (Throwable t) {
            return null;
        }
    }

    private static String vmessOutbound(String link) {
        JSONObject o = vmessJson(link);
        // null means the payload could not be decoded or parsed, as opposed to decoded but missing
        // fields.
        if (o == null) throw new IllegalArgumentException(Lang.t("کانفیگ vmess خوانا نیست؛ لینک را کامل بچسبانید."));
        String host = o.optString("add", "");
        String id = o.optString("id", "");
        // port and aid may arrive as JSON numbers or numeric strings; alter_id defaults to 0.
        int port = optInt(o, "port", 0);
        int alterId = optInt(o, "aid", 0);
        if (host.isEmpty() || id.isEmpty() || port <= 0) {
            throw new IllegalArgumentException(Lang.t("کانفیگ vmess ناقص است (آدرس، پورت یا شناسه ندارد)."));
        }
        String net = o.optString("net", "tcp");
        String type = o.optString("type", "none");
        String hh = o.optString("host", "");
        String path = o.optString("path", "");
        String tls = o.optString("tls", "");
        String sni = o.optString("sni", "");
        // scy wins over security, which wins over "auto"; a present but empty scy is not replaced
        // by security but becomes "auto" on the next line.
        String scy = o.optString("scy", o.optString("security", "auto"));
        if (scy == null || scy.isEmpty()) scy = "auto";

        StringBuilder sb = new StringBuilder();
        sb.append("{\"type\":\"vmess\",\"tag\":\"proxy\",");
        sb.append("\"server\":\"").append(esc(host)).append("\",");
        sb.append("\"server_port\":").append(port).append(',');
        sb.append("\"uuid\":\"").append(esc(id)).append("\",");
        sb.append("\"alter_id\":").append(alterId).append(',');
        sb.append("\"security\":\"").append(esc(scy)).append('"');
        // TLS is added only when tls is exactly "tls"; its server name is sni, else the host
        // header, else the address.
        if ("tls".equals(tls)) {
            String snm = !sni.isEmpty() ? sni : (!hh.isEmpty() ? hh : host);
            sb.append(",\"tls\":{\"enabled\":true,\"server_name\":\"").append(esc(snm)).append("\"}");
        }
        // A missing net counts as tcp. ws gets a path that defaults to "/"; tcp with type "http"
        // gets an http transport with a one-item host list; plain tcp adds no transport; any other
        // net is rejected.
        if ("ws".equals(net)) {
            sb.append(",\"transport\":{\"type\":\"ws\",\"path\":\"").append(esc(path.isEmpty() ? "/" : path)).append('"');
            if (!hh.isEmpty()) sb.append(",\"headers\":{\"Host\":\"").append(esc(hh)).append("\"}");
            sb.append('}');
        } else if ("tcp".equals(net)) {
            if ("http".equals(type)) {
                sb.append(",\"transport\":{\"type\":\"http\",\"path\":\"").append(esc(path.isEmpty() ? "/" : path)).append('"');
                if (!hh.isEmpty()) sb.append(",\"host\":[\"").append(esc(hh)).append("\"]");
                sb.append('}');
            }
        } else {
            throw new IllegalArgumentException(Lang.t("نوع انتقال این کانفیگ vmess پشتیبانی نمی‌شود (فقط ws و tcp)."));
        }
        // Each optional field here starts with a leading comma, so unlike vtOutbound no trailing
        // comma needs trimming.
        sb.append('}');
        return sb.toString();
    }

    /**
     * Numbers are truncated with intValue (443.0 gives 443); other values are trimmed and parsed.
     * JSON null reads as the text "null", fails to parse and returns def, as does any other
     * failure.
     */
    private static int optInt(JSONObject o, String k, int def) {
        try {
            Object v = o.opt(k);
            if (v == null) return def;
            if (v instanceof Number) return ((Number) v).intValue();
            return Integer.parseInt(String.valueOf(v).trim());
        } catch (Throwable t) { return def; }
    }

    // ── Shadowsocks ──────────────────────────────────────────────────────────

    /** روش‌های رمزنگاری ss پذیرفته‌شده (AEAD/stream/2022). */
    private static final String[] SS_METHODS = {
            "aes-128-gcm", "aes-192-gcm", "aes-256-gcm", "chacha20-ietf-poly1305",
            "xchacha20-ietf-poly1305", "2022-blake3-aes-128-gcm", "2022-blake3-aes-256-gcm",
            "2022-blake3-chacha20-poly1305", "chacha20-ietf", "aes-128-ctr", "aes-192-ctr",
            "aes-256-ctr", "aes-128-cfb", "aes-192-cfb", "aes-256-cfb"
    };

    /**
     * Plain holder filled by parseSs, which returns it only with every field non-empty and the
     * port in 1..65535.
     */
    static final class SsParts { String method, password, host; int port; }

    /** تجزیهٔ لینک ss:// (SIP002 با userinfo base64 یا legacy کل-base64). null در ناموفق/پلاگین. */
    static SsParts parseSs(String link) {
        // Strips any #fragment, refuses any query containing plugin=, drops the rest of the query
        // and one trailing slash; every exception, including a bad port number, returns null.
        try {
            String body = link.trim().substring("ss://".length());
            int frag = body.indexOf('#');
            if (frag >= 0) body = body.substring(0, frag);
            int q = body.indexOf('?');
            if (q >= 0) {
                String query = body.substring(q + 1);
                if (query.contains("plugin=")) return null; // پشتیبانی‌نشده
                body = body.substring(0, q);
            }
            // SIP002 allows a "/" after the port.
            if (body.endsWith("/")) body = body.substring(0, body.length() - 1);
            String userinfo, hostport;
            // The last '@' separates userinfo from host, so a plain-text password may contain '@'.
            // Userinfo without ':' is read as base64 of "method:password".
            int at = body.lastIndexOf('@');
            if (at >= 0) {
                userinfo = body.substring(0, at);
                hostport = body.substring(at + 1);
                if (!userinfo.contains(":")) {
                    byte[] d = b64Decode(userinfo);
                    if (d == null) return null;
                    userinfo = new String(d, StandardCharsets.UTF_8);
                }
            } else {
                // Legacy form: the whole body is base64 of "method:password@host:port", split
                // again at its last '@'.
                byte[] d = b64Decode(body);
                if (d == null) return null;
                String all = new String(d, StandardCharsets.UTF_8);
                int a2 = all.lastIndexOf('@');
                if (a2 < 0) return null;
                userinfo = all.substring(0, a2);
                hostport = all.substring(a2 + 1);
            }
            // The first colon separates method from password, so the password may contain colons;
            // both halves are percent-decoded.
            int colon = userinfo.indexOf(':');
            if (colon < 0) return null;
            SsParts p = new SsParts();
            p.method = Uri.decode(userinfo.substring(0, colon));
            p.password = Uri.decode(userinfo.substring(colon + 1));
            // Bracketed IPv6 needs "]:" right after the address: "[2001:db8::1]:8388" gives host
            // "2001:db8::1" and port 8388.
            if (hostport.startsWith("[")) {
                int rb = hostport.indexOf(']');
                if (rb < 0 || rb + 1 >= hostport.length() || hostport.charAt(rb + 1) != ':') return null;
                p.host = hostport.substring(1, rb);
                p.port = Integer.parseInt(hostport.substring(rb + 2));
            } else {
                // An unbracketed host is split at the last colon.
                int pc = hostport.lastIndexOf(':');
                if (pc < 0) return null;
                p.host = hostport.substring(0, pc);
                p.port = Integer.parseInt(hostport.substring(pc + 1));
            }
            if (p.method == null || p.method.isEmpty() || p.password == null || p.password.isEmpty()
                    || p.host == null || p.host.isEmpty() || p.port <= 0 || p.port > 65535) return null;
            return p;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The plugin check is repeated up front because parseSs returns null for plugins too, which
     * would otherwise surface as the generic unreadable message.
     */
    private static String ssOutbound(String link) {
        // جدا کردن پلاگین/خطاهای دقیق قبل از parse عمومی
        String rest = link.trim().substring("ss://".length());
        int frag = rest.indexOf('#');
        if (frag >= 0) rest = rest.substring(0, frag);
        int q = rest.indexOf('?');
        if (q >= 0 && rest.substring(q + 1).contains("plugin=")) {
            throw new IllegalArgumentException(Lang.t("کانفیگ‌های ss دارای پلاگین پشتیبانی نمی‌شوند."));
        }
        SsParts p = parseSs(link);
        if (p == null) throw new IllegalArgumentException(Lang.t("کانفیگ ss خوانا نیست؛ لینک را کامل بچسبانید."));
        boolean supported = false;
        // The method must match an entry of SS_METHODS exactly, case included.
        for (String m : SS_METHODS) if (m.equals(p.method)) { supported = true; break; }
        if (!supported) {
            throw new IllegalArgumentException(Lang.t("روش رمزنگاری این کانفیگ ss پشتیبانی نمی‌شود: ") + p.method);
        }
        return "{\"type\":\"shadowsocks\",\"tag\":\"proxy\",\"server\":\"" + esc(p.host)
                + "\",\"server_port\":" + p.port + ",\"method\":\"" + esc(p.method)
                + "\",\"password\":\"" + esc(p.password) + "\"}";
    }

    // ── base64 تحمل‌پذیر ─────────────────────────────────────────────────────

    static byte[] b64Decode(String s) {
        if (s == null) return null;
        String t = s.trim().replaceAll("\\s", "");
        // base64url → base64 استاندارد، سپس تکمیل padding
        t = t.replace('-', '+').replace('_', '/');
        int r = t.length() % 4;
        if (r == 1) return null;                // طول غیرمجاز قطعاً نامعتبر
        if (r > 0) t = t + "===".substring(r - 1);
        try {
            return Base64.decode(t, Base64.DEFAULT);
        } catch (Throwable e) {
            try { return Base64.decode(s.trim(), Base64.URL_SAFE); }
            catch (Throwable e2) { return null; }
        }
    }

    /** فرار ساده برای مقدار داخل رشته JSON (فقط \ و ") — uuid/password/fqdn معمولاً امن‌اند. */
    private static String esc(String v) {
        StringBuilder out = new StringBuilder(v.length() + 8);
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            if (c == '\\' || c == '"') out.append('\\');
            out.append(c);
        }
        return out.toString();
    }
}
