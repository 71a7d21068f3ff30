package ir.welvavan.vpn;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The UI is written in Persian. On a Persian (fa) device t() returns the text unchanged, elsewhere
 * the English entry of the table below; text without an entry comes back unchanged.
 */
public final class Lang {
    private Lang() {}

    private static volatile boolean persian = "fa".equals(Locale.getDefault().getLanguage());

    private static final String[] TABLE = {
            "پلتفرم", "Platform",
            "متصل است", "Connected",
            "متصل", "Connected",
            "قطع است", "Disconnected",
            "قطع", "Off",
            "در حال اتصال…", "Connecting…",
            "خطا در اتصال", "Connection error",
            "قطع اتصال", "Disconnect",
            "اتصال قطع شد.", "Disconnected.",
            "شروع اتصال…", "Connecting…",
            "متصل شد ✅", "Connected ✅",
            "برقراری تونل…", "Opening the tunnel…",
            "خطا: ", "Error: ",
            "خطا در برقراری اتصال. دوباره تلاش کنید.", "Could not connect. Try again.",
            "لینک سرور نامعتبر است.", "Invalid server link.",
            "لینک کانفیگ خالی است.", "The config link is empty.",
            " بایت", " B",
            " کیلوبایت", " KB",
            " مگابایت", " MB",
            " گیگابایت", " GB",
            " • مدت اتصال: ", " • Time: ",
            " • دانلود: ", " • Download: ",
            " • آپلود: ", " • Upload: ",
            " • سرعت: ↓ ", " • Speed: ↓ ",
            "/ث • ↑ ", "/s • ↑ ",
            "/ث", "/s",
            "آبی", "Blue",
            "نارنجی", "Orange",
            "بنفش", "Purple",
            "سبز", "Green",
            "انصراف", "Cancel",
            "اسکن کد QR کانفیگ", "Scan the config QR code",
            "امنیت • پایداری • سرعت", "Security • Stability • Speed",
            "ورود", "Log in",
            "نام کاربری", "Username",
            "رمز عبور", "Password",
            "نام کاربری و رمز عبور را وارد کنید.", "Enter the username and password.",
            "در حال ورود…", "Logging in…",
            "ورود ناموفق بود.", "Login failed.",
            "در حال ورود هستید؛ صبر کنید.", "Logging in; please wait.",
            "حساب کاربری", "Account",
            "سرورهای من", "My servers",
            "رایگان", "Free",
            "دریافت کانفیگ…", "Fetching the config…",
            "خطای سرور: ", "Server error: ",
            "ارتباط با سرور برقرار نشد.", "Could not reach the server.",
            " دقیقه", " min",
            "DNS ضدتبلیغ", "Ad-blocking DNS",
            "VLESS سریع", "Fast VLESS",
            "اتصال دوباره خودکار", "Auto reconnect",
            "اتصال هوشمند", "Smart connect",
            "استخر رایگان خالی است.", "The free pool is empty.",
            "اشتراک با هات‌اسپات (پورت ۲۰۸۰۸)", "Share over hotspot (port 20808)",
            "افزودن", "Add",
            "امروز", "Today",
            "تایمر خاموشی", "Sleep timer",
            "تصویر دوربین آماده نشد.", "The camera preview failed.",
            "تنظیمات", "Settings",
            "تونل جداگانه", "Split tunnel",
            "حذف", "Remove",
            "خالی است.", "Empty.",
            "خاموش", "Off",
            "دوربین باز نشد.", "The camera could not be opened.",
            "دوربینی روی این دستگاه پیدا نشد.", "No camera found on this device.",
            "ذخیرهٔ سرور ممکن نشد.", "The server could not be saved.",
            "رمز اشتراک", "Sharing password",
            "سرور افزوده شد.", "Server added.",
            "سرور رایگان: ", "Free server: ",
            "عبور مستقیم سایت‌های ایرانی", "Bypass Iranian sites",
            "فعلاً سرور رایگانی در دسترس نیست.", "No free server is available right now.",
            "فقط برنامه‌های انتخابی", "Only chosen apps",
            "لغو", "Cancel",
            "لینک یا کانفیگ سرور را اینجا بچسبانید", "Paste a server link or config here",
            "نام کاربری اشتراک", "Sharing username",
            "همه جز برنامه‌های انتخابی", "All but chosen apps",
            "هنوز سروری ذخیره نکرده‌اید.", "You have not saved a server yet.",
            "پاک کردن گزارش‌ها", "Clear logs",
            "پروتکل", "Protocol",
            "پوستهٔ تیره", "Dark theme",
            "کیل‌سوییچ", "Kill switch",
            "گزارش اتصال", "Connection log",
            "گزارش‌ها", "Logs",
            "فقط کانفیگ‌های vless ،trojan ،vmess ،ss، پروکسی‌های http/socks و کانفیگ وایرگارد (WARP) پشتیبانی می‌شوند.", "Only vless, trojan, vmess and ss configs, http/socks proxies and WireGuard (WARP) configs are supported.",
            "کانفیگ وایرگارد ناقص است؛ متن کامل فایل کانفیگ (شامل [Interface] و [Peer]) را بچسبانید.", "The WireGuard config is incomplete; paste the whole config file (with [Interface] and [Peer]).",
            "آدرس سرور (Endpoint) در کانفیگ وایرگارد خوانا نیست.", "The server address (Endpoint) in the WireGuard config cannot be read.",
            "پورت سرور در کانفیگ وایرگارد خوانا نیست.", "The server port in the WireGuard config cannot be read.",
            "لینک کانفیگ مسیر وب‌سوکت (path) ندارد و پشتیبانی نمی‌شود.", "The config link has no WebSocket path and is not supported.",
            "کانفیگ Reality کلید عمومی (pbk) ندارد و پشتیبانی نمی‌شود.", "The Reality config has no public key (pbk) and is not supported.",
            "این کانفیگ از انتقال gRPC استفاده می‌کند و پشتیبانی نمی‌شود.", "This config uses the gRPC transport, which is not supported.",
            "این کانفیگ از انتقال HTTP/2 استفاده می‌کند و پشتیبانی نمی‌شود.", "This config uses the HTTP/2 transport, which is not supported.",
            "این کانفیگ از انتقال QUIC استفاده می‌کند و پشتیبانی نمی‌شود.", "This config uses the QUIC transport, which is not supported.",
            "این کانفیگ از انتقال KCP استفاده می‌کند و پشتیبانی نمی‌شود.", "This config uses the KCP transport, which is not supported.",
            "این کانفیگ از انتقال XHTTP استفاده می‌کند و پشتیبانی نمی‌شود.", "This config uses the XHTTP transport, which is not supported.",
            "این کانفیگ از انتقال «", "This config uses the “",
            "» استفاده می‌کند و پشتیبانی نمی‌شود.", "” transport, which is not supported.",
            "کانفیگ vmess خوانا نیست؛ لینک را کامل بچسبانید.", "The vmess config cannot be read; paste the whole link.",
            "کانفیگ vmess ناقص است (آدرس، پورت یا شناسه ندارد).", "The vmess config is incomplete (no address, port or ID).",
            "نوع انتقال این کانفیگ vmess پشتیبانی نمی‌شود (فقط ws و tcp).", "This vmess config's transport is not supported (only ws and tcp).",
            "کانفیگ‌های ss دارای پلاگین پشتیبانی نمی‌شوند.", "ss configs with a plugin are not supported.",
            "کانفیگ ss خوانا نیست؛ لینک را کامل بچسبانید.", "The ss config cannot be read; paste the whole link.",
            "روش رمزنگاری این کانفیگ ss پشتیبانی نمی‌شود: ", "This ss config's cipher is not supported: ",
            "کد QR کانفیگ را مقابل دوربین نگه دارید؛ به‌محض خوانده‌شدن، خودکار برگردانده می‌شود.", "Hold the config QR code in front of the camera; it is returned as soon as it is read.",
    };
    private static final Map<String, String> EN = new HashMap<>();
    static {
        for (int i = 0; i < TABLE.length; i += 2) EN.put(TABLE[i], TABLE[i + 1]);
    }

    /** Follows the device language; t() already works before this, with the default locale. */
    public static void init(Context c) {
        try {
            persian = "fa".equals(c.getResources().getConfiguration().getLocales().get(0).getLanguage());
        } catch (Throwable ignored) {}
    }

    public static String t(String fa) {
        if (persian || fa == null) return fa;
        String en = EN.get(fa);
        return en == null ? fa : en;
    }
}
