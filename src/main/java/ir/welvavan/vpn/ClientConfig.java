/*
 * Turns one node's outbound JSON, plus an Opts of user choices, into a complete sing-box client
 * config string built by hand with StringBuilder rather than a JSON library. build() writes the
 * log, dns, inbounds, endpoints/outbounds and route sections in that order. It relies on the given
 * JSON carrying the tag proxy, which the remote DNS detour and route final both name.
 * splitPackageList() decides both the TUN package filter and whether find_process is on, so those
 * two always agree. serverHostOf() and isDomainName() add a DNS rule for the proxy's own host, and
 * jsonEscape() quotes user strings.
 */
package ir.welvavan.vpn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Builds the sing-box client config from the outbound JSON that ProxyLink makes of a node's link.
 *
 * route.default_domain_resolver "bootstrap" makes domain names resolve via
 * the bootstrap server instead of the proxy.
 */
public final class ClientConfig {
    private ClientConfig() {}

    public static final String GEOIP_IR_FILE   = "geoip-ir.srs";
    public static final String GEOSITE_IR_FILE = "geosite-ir.srs";

    public static final String DNS_DEFAULT  = "1.1.1.1";
    public static final String DNS_ADBLOCK  = "dns.adguard-dns.com"; // blocks ads

    /**
     * Mutable bag of build() inputs with usable defaults; build() substitutes a fresh Opts when
     * given null.
     */
    public static final class Opts {
        public String tunIp          = "10.10.0.1";
        public int    tunMtu         = 1400;
        public String iranDir        = null;
        public boolean iranBypass    = false;
        public boolean adblockDns    = false;
        /** 1=off 2=include 3=exclude */
        public int     splitMode     = 1;
        /** Raw package names; sorted+filtered below. */
        public Set<String> splitPkgs;
        public String  ownPackage    = "";
        /** Local mixed inbound on 0.0.0.0; only added when a password is set. */
        public boolean shareInbound  = false;
        public int     sharePort     = 0;
        public String  shareUser     = "";
        public String  sharePass     = "";
    }

    /** Enabled per-app packages sorted, excluding own app (loop guard). */
    public static List<String> splitPackageList(Opts o) {
        // Returns an empty, still mutable list for null opts, mode 1 or any other value, or no
        // packages, so callers never need a null check.
        List<String> out = new ArrayList<>();
        if (o == null || (o.splitMode != 2 && o.splitMode != 3)
                || o.splitPkgs == null || o.splitPkgs.isEmpty()) return out;
        for (String p : o.splitPkgs) {
            if (p == null || p.isEmpty()) continue;
            if (p.equals(o.ownPackage)) continue;
            out.add(p);
        }
        // Sorting makes the emitted package array the same for the same set regardless of the
        // Set's iteration order.
        Collections.sort(out);
        return out;
    }

    /** include_package/exclude_package part for the TUN inbound. */
    private static String splitPart(Opts o) {
        // An empty list yields an empty string, so the TUN inbound then carries no package filter
        // at all.
        List<String> list = splitPackageList(o);
        if (list.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        // Starts with a comma because it is appended straight after the stack field; mode 2 gives
        // include_package and mode 3 gives exclude_package, e.g. mode 3 with {b, a} gives
        // ,"exclude_package":["a","b"].
        sb.append(",\"").append(o.splitMode == 2 ? "include_package" : "exclude_package").append("\":[");
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append('"').append(jsonEscape(list.get(i))).append('"');
        }
        sb.append(']');
        return sb.toString();
    }

    /**
     * Returns the whole config as one JSON object string; a null outboundJson is not rejected
     * here.
     */
    public static String build(String outboundJson, Opts opts) {
        if (opts == null) opts = new Opts();
        // Bypass needs both the flag and a non-empty iranDir, because the rule sets are loaded
        // from files in that directory.
        final boolean iranBypass = opts.iranBypass && opts.iranDir != null && !opts.iranDir.isEmpty();
        final String dnsAddress  = opts.adblockDns ? DNS_ADBLOCK : DNS_DEFAULT;
        // A domain DNS server gets its address resolved through the bootstrap.
        final boolean dnsIsDomain = opts.adblockDns;

        StringBuilder out = new StringBuilder();
        out.append('{');
        out.append("\"log\":{\"level\":\"warn\",\"timestamp\":true},");

        // --- DNS ---
        out.append("\"dns\":{\"servers\":[");
        // The remote DoH server is reached through the proxy outbound, so ordinary lookups leave
        // via the tunnel.
        out.append("{\"type\":\"https\",\"tag\":\"remote\",\"server\":\"")
           .append(dnsAddress).append("\",\"server_port\":443,\"path\":\"/dns-query\",")
           .append("\"detour\":\"proxy\"");
        // Only the adblock address is a host name, so only then does the remote server need
        // bootstrap to resolve its own address.
        if (dnsIsDomain) out.append(",\"domain_resolver\":\"bootstrap\"");
        out.append("},");
        // The bootstrap server has a literal IP and no detour, so it needs no prior lookup.
        out.append("{\"type\":\"udp\",\"tag\":\"bootstrap\",\"server\":\"8.8.8.8\",\"server_port\":53}]");

        // The proxy server's own host name is resolved by the bootstrap server.
        String serverHost = serverHostOf(outboundJson);
        // An IP literal needs no lookup, so the rule is written only for a host name such as
        // example.com and skipped for 1.2.3.4.
        if (isDomainName(serverHost)) {
            out.append(",\"rules\":[{\"domain\":[\"")
               .append(jsonEscape(serverHost)).append("\"],\"server\":\"bootstrap\"}]");
        }

        // Lookups matching no rule go to remote; only IPv4 answers are requested.
        out.append(",\"final\":\"remote\",\"strategy\":\"ipv4_only\"},");

        // --- inbounds ---
        out.append("\"inbounds\":[{");
        out.append("\"type\":\"tun\",\"tag\":\"tun-in\",");
        // IPv4-only TUN (mirrors strategy=ipv4_only).
        out.append("\"address\":[\"").append(opts.tunIp).append("/30\"],");
        out.append("\"mtu\":").append(opts.tunMtu).append(',');
        // strict_route with auto_route sends all device traffic into the TUN unless the package
        // filter leaves it out.
        out.append("\"auto_route\":true,\"strict_route\":true,");
        out.append("\"stack\":\"gvisor\"");
        // Empty when no per-app split applies.
        out.append(splitPart(opts));
        out.append('}');
        // Shared local inbound; only emitted with a password.
        if (opts.shareInbound && opts.sharePass != null && !opts.sharePass.isEmpty()) {
            // Listens on all interfaces so other devices can use this tunnel through the given
            // user and password.
            out.append(",{\"type\":\"mixed\",\"tag\":\"share-in\",");
            // A sharePort of zero or less falls back to 20808; a null shareUser is written as an
            // empty user name.
            out.append("\"listen\":\"0.0.0.0\",\"listen_port\":")
               .append(opts.sharePort > 0 ? opts.sharePort : 20808);
            out.append(",\"users\":[{\"username\":\"")
               .append(jsonEscape(opts.shareUser == null ? "" : opts.shareUser))
               .append("\",\"password\":\"").append(jsonEscape(opts.sharePass)).append("\"}]}");
        }
        out.append("],");

        // --- outbounds + endpoints (WireGuard is an endpoint, not an outbound
        // -> `proxy` lives in the `endpoints` array) ---
        final boolean wg = outboundJson != null
                && outboundJson.contains("\"type\":\"wireguard\"");
        // A WireGuard node is detected by plain substring search for its type field in the JSON
        // text.
        StringBuilder outbounds = new StringBuilder();
        // For WireGuard the node JSON goes only to endpoints, so outbounds then starts with direct
        // or block.
        if (!wg) outbounds.append(outboundJson);
        if (iranBypass) {
            if (outbounds.length() > 0) outbounds.append(',');
            outbounds.append("{\"type\":\"direct\",\"tag\":\"direct\"}");
        }
        // `block` outbound, always last.
        if (outbounds.length() > 0) outbounds.append(',');
        outbounds.append("{\"type\":\"block\",\"tag\":\"block\"}");
        // top-level "endpoints" (only for wireguard)
        if (wg) out.append("\"endpoints\":[").append(outboundJson).append("],");
        // The commas were placed only between items, so the array never holds an empty element.
        out.append("\"outbounds\":[").append(outbounds).append("],");

        // --- route ---
        out.append("\"route\":{\"auto_detect_interface\":true,");
        // find_process only when split actually excludes/includes packages.
        boolean split = !splitPackageList(opts).isEmpty();
        // Process lookup is enabled only when at least one package is actually filtered.
        out.append("\"find_process\":").append(split).append(',');
        // domain names resolve via bootstrap, not via the proxy.
        out.append("\"default_domain_resolver\":\"bootstrap\",");
        if (iranBypass) {
            // Local rule sets from the .srs files in iranDir.
            String dir = opts.iranDir.endsWith("/") ? opts.iranDir : opts.iranDir + "/";
            // The rule sets are declared here so the direct rule below can refer to them by tag.
            out.append("\"rule_set\":[");
            out.append("{\"type\":\"local\",\"tag\":\"geoip-ir\",\"format\":\"binary\",\"path\":\"")
               .append(jsonEscape(dir + GEOIP_IR_FILE)).append("\"},");
            out.append("{\"type\":\"local\",\"tag\":\"geosite-ir\",\"format\":\"binary\",\"path\":\"")
               .append(jsonEscape(dir + GEOSITE_IR_FILE)).append("\"}],");
        }
        // Rules run in order: sniff first so protocol and domain are known, then DNS hijack, then
        // resolve, then the optional direct rule, then the QUIC reject.
        out.append("\"rules\":[{\"action\":\"sniff\"},");
        // DNS protocol traffic or anything on port 53 is hijacked.
        out.append("{\"type\":\"logical\",\"mode\":\"or\",");
        out.append("\"rules\":[{\"protocol\":\"dns\"},");
        out.append("{\"network\":[\"udp\",\"tcp\"],\"port\":[53]}],");
        out.append("\"action\":\"hijack-dns\"},");
        // Resolving before the rule-set match lets the IP-based set apply to connections that
        // began with a domain.
        out.append("{\"action\":\"resolve\"},");
        if (iranBypass) {
            // Domestic traffic goes direct before the QUIC reject.
            out.append("{\"rule_set\":[\"geoip-ir\",\"geosite-ir\"],\"outbound\":\"direct\"},");
        }
        // Reject QUIC (UDP/443) with no_drop.
        out.append("{\"network\":\"udp\",\"port\":[443],\"action\":\"reject\",\"no_drop\":true}],");
        // "final":"proxy" for both WireGuard (endpoint tag) and the rest (outbound).
        out.append("\"final\":\"proxy\"}");

        // Closes the top-level object opened at the start.
        out.append('}');
        return out.toString();
    }

    /**
     * Takes the value after the first "server":" in the text, e.g.
     * {"server":"a.b","server_port":1} gives a.b; it returns "" when the key or the closing quote
     * is missing.
     */
    static String serverHostOf(String outboundJson) {
        if (outboundJson == null) return "";
        String key = "\"server\":\"";
        int i = outboundJson.indexOf(key);
        if (i < 0) return "";
        int start = i + key.length();
        int end = outboundJson.indexOf('"', start);
        if (end < 0) return "";
        return outboundJson.substring(start, end);
    }

    static boolean isDomainName(String s) {
        if (s == null || s.isEmpty() || s.length() > 253) return false;
        boolean dot = false, letter = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '.') dot = true;
            else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) letter = true;
            else if (!((c >= '0' && c <= '9') || c == '-')) return false;
        }
        return dot && letter;
    }

    /**
     * Backslashes are doubled before quotes are escaped, so a"b becomes a\"b and the added
     * backslash is not doubled again.
     */
    static String jsonEscape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
