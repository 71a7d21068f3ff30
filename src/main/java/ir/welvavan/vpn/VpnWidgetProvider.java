/*
 * Builds the home-screen widget's views: a status line plus a tap target that opens MainActivity
 * with CLEAR_TOP. The system drives onUpdate, while refresh lets app code push the current status
 * to every placed instance. The status comes from PlatformVpnService's live state, or from the
 * persisted running flag when that state matches none of the cases.
 */
package ir.welvavan.vpn;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

// Home-screen widget showing the connection status. Tapping it opens the app.
public class VpnWidgetProvider extends AppWidgetProvider {

    @Override public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        // Builds a fresh RemoteViews for each id, whereas refresh shares one instance.
        for (int id : ids) mgr.updateAppWidget(id, buildViews(ctx));
    }

    public static void refresh(Context ctx) {
        // Every failure is swallowed, so callers need no error handling.
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
            if (mgr == null) return;
            int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, VpnWidgetProvider.class));
            // With no widgets placed, no views are built.
            if (ids == null || ids.length == 0) return;
            RemoteViews views = buildViews(ctx);
            for (int id : ids) mgr.updateAppWidget(id, views);
        } catch (Throwable ignored) {}
    }

    private static RemoteViews buildViews(Context ctx) {
        RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.widget_vpn);
        views.setTextViewText(R.id.widget_status, statusText(ctx));

        Intent open = new Intent(ctx, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds; recent
        // Android versions require a mutability flag.
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_root, pi);
        return views;
    }

    private static String statusText(Context ctx) {
        // Live states are checked in order: on, connecting, error; any other value falls through
        // to the flag.
        int st = PlatformVpnService.state;
        if (st == PlatformVpnService.STATE_ON) return Lang.t("متصل است");
        if (st == PlatformVpnService.STATE_WORKING) return Lang.t("در حال اتصال…");
        if (st == PlatformVpnService.STATE_ERROR) return Lang.t("خطا در اتصال");
        // Fall back to the persisted flag in case the process restarted.
        try {
            // Reads the same key in the same preferences file that VpnTileService clears on
            // disconnect.
            if (ctx.getSharedPreferences("platformvpn", Context.MODE_PRIVATE).getBoolean("vpn_running", false))
                return Lang.t("متصل است");
        } catch (Throwable ignored) {}
        // Reached when the flag is unset or reading it threw.
        return Lang.t("قطع است");
    }
}
