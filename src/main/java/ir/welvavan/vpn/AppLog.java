package ir.welvavan.vpn;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The connection log the user sees: time-stamped lines in app storage, the newest MAX_LINES kept. */
public final class AppLog {
    private AppLog() {}

    private static final String FILE = "app-log.txt";
    private static final int MAX_LINES = 300;
    private static final Object LOCK = new Object();

    public static void add(Context c, String msg) {
        synchronized (LOCK) {
            List<String> lines = new ArrayList<>(read(c));
            lines.add(new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()) + " " + CrashLog.scrub(msg));
            if (lines.size() > MAX_LINES) lines = lines.subList(lines.size() - MAX_LINES, lines.size());
            try { Files.write(file(c).toPath(), lines, StandardCharsets.UTF_8); } catch (Throwable ignored) {}
        }
    }

    /** The lines, oldest first; empty when there is no log. */
    public static List<String> read(Context c) {
        synchronized (LOCK) {
            try {
                String s = new String(Files.readAllBytes(file(c).toPath()), StandardCharsets.UTF_8);
                return s.isEmpty() ? new ArrayList<>() : Arrays.asList(s.split("\n"));
            } catch (Throwable t) { return new ArrayList<>(); }
        }
    }

    public static void clear(Context c) {
        synchronized (LOCK) { file(c).delete(); }
    }

    private static File file(Context c) { return new File(c.getFilesDir(), FILE); }
}
