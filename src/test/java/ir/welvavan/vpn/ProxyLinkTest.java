package ir.welvavan.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import static ir.welvavan.vpn.ProxyLink.validate;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProxyLinkTest {
    static final String U = "vless://11111111-2222-3333-4444-555555555555@v.example.com";
    static final String WG = "[Interface]\nPrivateKey = PRIV\nAddress = 172.16.0.2/32\n[Peer]\nPublicKey = PUB\n";

    private static String b64(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject out(String link) throws Exception { return new JSONObject(ProxyLink.outboundJson(link)); }

    @Test public void vlessAndTrojanTakeTcpOrWsWithAPath() throws Exception {
        assertEquals(Lang.t("لینک کانفیگ مسیر وب‌سوکت (path) ندارد و پشتیبانی نمی‌شود."), validate(U + "?type=ws&security=tls"));
        assertNull(validate(U + "?type=ws&path="));
        assertNull(validate(U + "?type="));
        assertEquals(Lang.t("این کانفیگ از انتقال gRPC استفاده می‌کند و پشتیبانی نمی‌شود."), validate(U + "?type=grpc"));
        assertEquals(Lang.t("این کانفیگ از انتقال HTTP/2 استفاده می‌کند و پشتیبانی نمی‌شود."), validate(U + "?type=h2"));
        assertEquals(Lang.t("این کانفیگ از انتقال «") + "foo" + Lang.t("» استفاده می‌کند و پشتیبانی نمی‌شود."),
                validate(U + "?type=foo"));
        assertEquals(ProxyLink.ERR_INVALID, validate("trojan://t.example.com:443"));
        assertEquals("2001:db8::1", new JSONObject(ProxyLink.outboundJson("trojan://pw@[2001:db8::1]:443?security=tls")).getString("server"));
    }

    @Test public void realityNeedsAPublicKeyAndAlwaysGetsAFingerprint() throws Exception {
        assertEquals(Lang.t("کانفیگ Reality کلید عمومی (pbk) ندارد و پشتیبانی نمی‌شود."), validate(U + "?security=reality&sid=ab"));
        JSONObject tls = out(U + "?security=reality&pbk=KEY&sid=&fp=unsafe").getJSONObject("tls");
        assertEquals("v.example.com", tls.getString("server_name"));
        assertEquals("chrome", tls.getJSONObject("utls").getString("fingerprint"));
        assertEquals("KEY", tls.getJSONObject("reality").getString("public_key"));
        assertEquals("", tls.getJSONObject("reality").getString("short_id"));
        assertFalse(out(U + "?security=tls").getJSONObject("tls").has("utls"));
    }

    @Test public void defaultPortFollowsTheTlsRule() throws Exception {
        String[][] cases = {{"", "80"}, {"?security=tls", "443"}, {"?security=reality&pbk=K", "443"},
                {"?type=ws&path=/", "443"}, {"?type=ws&path=/&security=none", "80"}};
        for (String[] t : cases) {
            int port = Integer.parseInt(t[1]);
            assertEquals(t[0], port, ProxyLink.portOf(U + t[0]));
            assertEquals(t[0], port, out(U + t[0]).getInt("server_port"));
            assertEquals(t[0], port == 443, out(U + t[0]).has("tls"));
        }
        assertEquals(8443, ProxyLink.portOf("trojan://p@t.example.com:8443"));
    }

    @Test public void vmessReadsBase64JsonAndTakesWsOrTcp() throws Exception {
        String ws = "vmess://" + b64("{\"add\":\"m.example.com\",\"port\":\"443\",\"id\":\"u\",\"net\":\"ws\",\"host\":\"h.example.com\",\"tls\":\"tls\"}");
        assertEquals("m.example.com", ProxyLink.hostOf(ws + "#name"));
        assertEquals(443, ProxyLink.portOf(ws));
        JSONObject o = out(ws);
        assertEquals("/", o.getJSONObject("transport").getString("path"));
        assertEquals("h.example.com", o.getJSONObject("tls").getString("server_name"));

        String base = "{\"add\":\"m\",\"port\":8080,\"id\":\"u\",";
        assertEquals("http", out("vmess://" + b64(base + "\"type\":\"http\"}")).getJSONObject("transport").getString("type"));
        assertFalse(out("vmess://" + b64(base + "\"net\":\"tcp\"}")).has("transport"));
        assertEquals(Lang.t("نوع انتقال این کانفیگ vmess پشتیبانی نمی‌شود (فقط ws و tcp)."), validate("vmess://" + b64(base + "\"net\":\"grpc\"}")));
        assertEquals(Lang.t("کانفیگ vmess ناقص است (آدرس، پورت یا شناسه ندارد)."), validate("vmess://" + b64("{\"add\":\"m\",\"port\":443}")));
        assertEquals(Lang.t("کانفیگ vmess خوانا نیست؛ لینک را کامل بچسبانید."), validate("vmess://not-json!"));
        assertEquals(-1, ProxyLink.portOf("vmess://not-json!"));
    }

    @Test public void ssReadsBothSip002FormsAndTheLegacyOne() throws Exception {
        JSONObject a = out("ss://" + b64("aes-256-gcm:pa:ss") + "@s.example.com:8388#n");
        assertEquals("aes-256-gcm", a.getString("method"));
        assertEquals("pa:ss", a.getString("password"));
        assertEquals(8388, a.getInt("server_port"));
        assertEquals(8388, ProxyLink.portOf("ss://" + b64("aes-256-gcm:pw") + "@s.example.com:8388/#n"));
        JSONObject b = out("ss://chacha20-ietf-poly1305:p%40ss@[2001:db8::1]:8389");
        assertEquals("p@ss", b.getString("password"));
        assertEquals("2001:db8::1", b.getString("server"));
        String legacy = "ss://" + b64("aes-128-gcm:pw@l.example.com:1234");
        assertEquals("l.example.com", ProxyLink.hostOf(legacy));
        assertEquals(1234, ProxyLink.portOf(legacy));
    }

    @Test public void ssRejectsPluginsAndUnknownMethods() {
        String plugin = "ss://" + b64("aes-128-gcm:pw") + "@s.example.com:8388?plugin=obfs-local#n";
        assertEquals(Lang.t("کانفیگ‌های ss دارای پلاگین پشتیبانی نمی‌شوند."), validate(plugin));
        assertEquals(Lang.t("روش رمزنگاری این کانفیگ ss پشتیبانی نمی‌شود: ") + "rc4-md5", validate("ss://rc4-md5:pw@s.example.com:8388"));
        assertEquals(Lang.t("کانفیگ ss خوانا نیست؛ لینک را کامل بچسبانید."), validate("ss://aes-128-gcm:pw@s.example.com"));
    }

    @Test public void httpAndSocksProxiesNeedAHost() throws Exception {
        assertEquals(ProxyLink.ERR_INVALID, validate("http://:8080"));
        assertEquals(ProxyLink.ERR_INVALID, validate("socks5://"));
        JSONObject https = out("https://u:p%3Aw@p.example.com");
        assertEquals(443, https.getInt("server_port"));
        assertEquals("p.example.com", https.getJSONObject("tls").getString("server_name"));
        assertEquals("p:w", https.getString("password"));
        JSONObject socks = out("socks://p.example.com");
        assertEquals(1080, socks.getInt("server_port"));
        assertFalse(socks.has("username"));
    }

    @Test public void wireguardConfNamesItsEndpointOrWarp() throws Exception {
        assertEquals("WARP", ProxyLink.hostOf(WG));
        assertEquals(Lang.t("کانفیگ وایرگارد ناقص است؛ متن کامل فایل کانفیگ (شامل [Interface] و [Peer]) را بچسبانید."), validate(WG));
        assertEquals("w.example.com", ProxyLink.hostOf(WG + "Endpoint = w.example.com:2408"));
        String v6 = WG + "endpoint = [2606:4700:d0::a29f:c001]:2408\n";
        assertEquals("2606:4700:d0::a29f:c001", ProxyLink.hostOf(v6));
        JSONObject peer = out(v6).getJSONArray("peers").getJSONObject(0);
        assertEquals("2606:4700:d0::a29f:c001", peer.getString("address"));
        assertEquals(2408, peer.getInt("port"));
        assertEquals(2, peer.getJSONArray("allowed_ips").length());
        assertEquals(Lang.t("آدرس سرور (Endpoint) در کانفیگ وایرگارد خوانا نیست."), validate(WG + "Endpoint = w.example.com"));
        assertEquals(Lang.t("پورت سرور در کانفیگ وایرگارد خوانا نیست."), validate(WG + "Endpoint = w.example.com:x"));
    }

    @Test public void validateReportsEmptyAndUnknownLinks() {
        assertEquals(Lang.t("لینک کانفیگ خالی است."), validate(" "));
        assertEquals(Lang.t("فقط کانفیگ‌های vless ،trojan ،vmess ،ss، پروکسی‌های http/socks و کانفیگ وایرگارد (WARP) پشتیبانی می‌شوند."),
                validate("ftp://f.example.com"));
        assertNull(validate(AppRun.VLESS));
    }

    @Test public void earlyDataGoesIntoTheWsTransportOnly() throws Exception {
        JSONObject t = new JSONObject(ProxyLink.withWsEarlyData(ProxyLink.outboundJson(AppRun.VLESS))).getJSONObject("transport");
        assertEquals(2048, t.getInt("max_early_data"));
        assertEquals("Sec-WebSocket-Protocol", t.getString("early_data_header_name"));
        assertEquals("/ws", t.getString("path"));
        String tcp = ProxyLink.outboundJson(AppRun.TROJAN);
        assertEquals(tcp, ProxyLink.withWsEarlyData(tcp));
        assertNull(ProxyLink.withWsEarlyData(null));
    }
}
