package ir.welvavan.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServersTest extends AppRun {

    private static ViewGroup column(MainActivity a) {
        return (ViewGroup) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    /** Types text into the paste field and presses add. */
    private static void paste(MainActivity a, String text) {
        ViewGroup col = column(a);
        int n = col.getChildCount();
        ((EditText) col.getChildAt(n - 4)).setText(text);
        col.getChildAt(n - 3).performClick();
    }

    private static ViewGroup row(MainActivity a, int i) { return (ViewGroup) column(a).getChildAt(1 + i); }

    @Test public void addChooseConnectAndRemove() throws Exception {
        MainActivity a = launch();
        a.chooseSource("personal");
        assertEquals("servers", a.screen);
        paste(a, VLESS);
        paste(a, TROJAN);
        assertEquals(Arrays.asList(VLESS, TROJAN), LinkVault.getPersonalList(app));
        row(a, 0).getChildAt(0).performClick();
        assertEquals(0, LinkVault.getPersonalActiveIndex(app));
        row(a, 1).getChildAt(0).performClick();
        String shown = screenText(a);
        assertTrue(shown, shown.contains("✓ trojan vpn.example.com:443"));
        assertTrue(shown.contains("vless vpn.example.com:443"));
        assertTrue(!shown.contains("demopass"));

        a.onBackPressed();
        a.pulse.performClick();
        Intent start = shadowOf(app).peekNextStartedService();
        assertEquals(TROJAN, start.getStringExtra(PlatformVpnService.EXTRA_LINK));
        runStartedService();
        awaitState(PlatformVpnService.STATE_ON);

        a.chooseSource("personal");
        ((Button) row(a, 0).getChildAt(1)).performClick();
        assertEquals(Arrays.asList(TROJAN), LinkVault.getPersonalList(app));
        assertEquals(TROJAN, LinkVault.getPersonalLink(app));
    }

    @Test public void rejectedPasteAndQrResults() {
        MainActivity a = launch();
        a.chooseSource("personal");
        paste(a, "vless://11111111-2222-3333-4444-555555555555@h.example.com:443?security=tls&type=grpc");
        assertEquals(Lang.t("این کانفیگ از انتقال gRPC استفاده می‌کند و پشتیبانی نمی‌شود."), a.serversMsg.getText().toString());
        paste(a, "");
        assertEquals(Lang.t("لینک کانفیگ خالی است."), a.serversMsg.getText().toString());
        assertTrue(LinkVault.getPersonalList(app).isEmpty());

        ViewGroup col = column(a);
        col.getChildAt(col.getChildCount() - 2).performClick();
        Intent scan = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(QrScanActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(QrScanActivity.EXTRA_TEXT, VLESS));
        assertEquals(Arrays.asList(VLESS), LinkVault.getPersonalList(app));

        col = column(a);
        col.getChildAt(col.getChildCount() - 2).performClick();
        scan = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(scan, Activity.RESULT_CANCELED, new Intent().putExtra(QrScanActivity.EXTRA_ERROR, "nocamera"));
        assertEquals(Lang.t("دوربینی روی این دستگاه پیدا نشد."), a.serversMsg.getText().toString());
    }
}
