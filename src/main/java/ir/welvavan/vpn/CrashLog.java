/*
 * Records crashes and connect-phase markers into two append-only files in the app's files
 * directory, masking proxy links and UUIDs before anything reaches logcat or disk. install() hooks
 * the default uncaught-exception handler once and saves the application context for
 * failMarkAuto(). mark() and failMark() also echo to logcat. All file access shares one lock, so
 * append, read and clear never interleave. Every I/O failure is swallowed, so logging can never
 * throw into the caller.
 */
package ir.welvavan.vpn;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Two plain-text files in app-private storage, appended line by line:
 *   crash.txt    uncaught crashes in the process with the stack
 *   last-run.txt marks and failures of connect phases
 *
 * Writes are synced to disk so a line survives a following crash.
 * Every line passes through scrub() (vless:// trojan:// vmess:// ss:// links
 * and UUIDs are masked).
 */
public final class CrashLog {
    private CrashLog() {}

    private static final String TAG = "PlatformVPN";
    /**
     * Set by install() on every call and read without the lock by failMarkAuto() from any thread.
     */
    private static volatile Context appCtx;
    private static final Object LOCK = new Object();
    /**
     * Guarded by LOCK so the handler is chained only once even if install() runs repeatedly.
     */
    private static boolean installed;

    /**
     * \S+ eats the rest of the link up to whitespace, so the whole link is masked, not only its
     * user part.
     */
    private static final Pattern LINK_PAT =
            Pattern.compile(
                    "(?i)(vless|trojan|vmess|ss)://\\S+");
    private static final Pattern UUID_PAT =
            Pattern.compile(
                    "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-"
                    + "[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

    public static void install(Context context) {
        final Context app = appCtx = context.getApplicationContext();
        synchronized (LOCK) {
            // The context is updated before this check, so a repeat call still refreshes appCtx
            // but does not wrap the handler again.
            if (installed) return;
            installed = true;
        }
        final Thread.UncaughtExceptionHandler prev =
                Thread.getDefaultUncaughtExceptionHandler();
        // The lambda holds the application context captured at install time, not the later appCtx.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            try {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                append(app, "crash.txt", "=== UNCAUGHT in thread "
                        + t.getName() + " ===\n" + sw.toString());
            } catch (Throwable ignore) { }
            // Passing on to the earlier handler keeps the platform's normal crash handling after
            // the line is written.
            if (prev != null) prev.uncaughtException(t, e);
        });
    }

    /** Logs a marker and appends it to last-run.txt. */
    public static void mark(Context context, String message) {
        Log.i(TAG, "[mark] " + scrub(message));
        append(context, "last-run.txt", message);
    }

    /**
     * The raw message is passed to append(), which scrubs it itself before writing.
     */
    public static void failMark(Context context, String where, Throwable t) {
        String msg = "FAIL: " + where + (t != null
                ? " | " + t.getClass().getName() + ": " + t.getMessage() : "");
        Log.e(TAG, scrub(msg));
        append(context, "last-run.txt", msg);
    }

    /** failMark with the context saved by install(); only logs if there is none. */
    public static void failMarkAuto(String where, Throwable t) {
        // Reads the volatile once so the null check and the call use the same context.
        Context c = appCtx;
        if (c != null) failMark(c, where, t);
        else Log.e(TAG, scrub("FAIL: " + where
                + (t != null ? " | " + t.getClass().getName() + ": " + t.getMessage() : "")));
    }

    /** Link redaction (uuid + full link). */
    static String scrub(String s) {
        if (s == null) return "";
        s = LINK_PAT.matcher(s).replaceAll("$1:link:***");
        s = UUID_PAT.matcher(s).replaceAll("***");
        return s;
    }

    /**
     * Holds LOCK for the whole write so lines from different threads never mix; any failure drops
     * the line silently.
     */
    private static void append(Context context, String fileName, String line) {
        synchronized (LOCK) {
            try {
                File f = new File(context.getFilesDir(), fileName);
                // Only time of day is stamped, with Locale.US digits.
                String ts = new SimpleDateFormat(
                        "HH:mm:ss.SSS", Locale.US)
                        .format(new Date());
                byte[] out = (ts + " " + scrub(line) + "\n").getBytes(
                        StandardCharsets.UTF_8);
                // Opened in append mode; sync forces the bytes to storage before the lock is
                // released.
                try (FileOutputStream fos = new FileOutputStream(f, true)) {
                    fos.write(out);
                    fos.getFD().sync(); // fatal write survives
                }
            } catch (Throwable ignore) { }
        }
    }

    /**
     * Returns "" when the file is missing, empty or unreadable.
     */
    public static String read(Context context, String fileName) {
        synchronized (LOCK) {
            try {
                File f = new File(context.getFilesDir(), fileName);
                if (!f.exists() || f.length() == 0) return "";
                // At most the first 64 KiB is read, and a single read() call may return fewer
                // bytes than the buffer holds.
                byte[] buf = new byte[(int) Math.min(f.length(), 64 * 1024)];
                try (FileInputStream in = new FileInputStream(f)) {
                    int n = in.read(buf);
                    return n > 0 ? new String(buf, 0, n,
                            StandardCharsets.UTF_8) : "";
                }
            } catch (Throwable ignore) { return ""; }
        }
    }

    /**
     * Deletes both files under the lock, so no append can run at the same time.
     */
    public static void clear(Context context) {
        synchronized (LOCK) {
            try { new File(context.getFilesDir(), "crash.txt").delete(); }
            catch (Throwable ignore) { }
            try { new File(context.getFilesDir(), "last-run.txt").delete(); }
            catch (Throwable ignore) { }
        }
    }
}
