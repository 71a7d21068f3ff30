package ir.welvavan.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraManager;
import android.media.ImageReader;
import android.os.Looper;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import ir.welvavan.vpn.host.HostCamera;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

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

    @Test public void rejectedPasteAndQrResults() throws Exception {
        MainActivity a = launch();
        a.chooseSource("personal");
        paste(a, "vless://11111111-2222-3333-4444-555555555555@h.example.com:443?security=tls&type=grpc");
        assertEquals(Lang.t("این کانفیگ از انتقال gRPC استفاده می‌کند و پشتیبانی نمی‌شود."), a.serversMsg.getText().toString());
        paste(a, "");
        assertEquals(Lang.t("لینک کانفیگ خالی است."), a.serversMsg.getText().toString());
        assertTrue(LinkVault.getPersonalList(app).isEmpty());

        Intent request = pressQr(a);
        HostCamera.install(app, 640, 480);
        QrScanActivity scan = startScan(request);
        BitMatrix qr = new QRCodeWriter().encode(VLESS, BarcodeFormat.QR_CODE, 640, 480);
        byte[] luma = new byte[640 * 480];
        for (int y = 0; y < 480; y++)
            for (int x = 0; x < 640; x++) luma[y * 640 + x] = qr.get(x, y) ? 0 : (byte) 255;
        Field reader = QrScanActivity.class.getDeclaredField("reader");
        reader.setAccessible(true);
        HostCamera.frame((ImageReader) reader.get(scan), luma);
        idleScanThread();
        returnResult(a, scan, request);
        assertEquals(Arrays.asList(VLESS), LinkVault.getPersonalList(app));

        // With no camera in place, the scanner answers nocamera.
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).removeCamera("0");
        request = pressQr(a);
        returnResult(a, startScan(request), request);
        assertEquals(Lang.t("دوربینی روی این دستگاه پیدا نشد."), a.serversMsg.getText().toString());
    }

    /** Presses the servers screen's QR button and returns the intent it starts the scanner with. */
    private static Intent pressQr(MainActivity a) {
        ViewGroup col = column(a);
        col.getChildAt(col.getChildCount() - 2).performClick();
        Intent scan = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(QrScanActivity.class.getName(), scan.getComponent().getClassName());
        return scan;
    }

    /** Starts the scanner from that intent with CAMERA granted, and makes its preview available. */
    private QrScanActivity startScan(Intent request) {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        QrScanActivity scan = Robolectric.buildActivity(QrScanActivity.class, request).setup().get();
        TextureView preview = (TextureView) ((ViewGroup) ((ViewGroup) scan.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        SurfaceTexture texture = new SurfaceTexture(0);
        preview.setSurfaceTexture(texture);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 640, 480);
        idleScanThread();
        return scan;
    }

    /** Runs what the scanner's camera thread has queued: the camera's callbacks and the frames. */
    private static void idleScanThread() {
        for (Looper l : ShadowLooper.getAllLoopers())
            if ("qr-cam".equals(l.getThread().getName()) && l.getThread().isAlive()) shadowOf(l).idle();
    }

    /** Hands the scanner's own result back to MainActivity, as the system does when it finishes. */
    private static void returnResult(MainActivity a, QrScanActivity scan, Intent request) throws InterruptedException {
        waitFor("the scanner to finish", scan::isFinishing);
        shadowOf(a).receiveResult(request, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
    }
}
