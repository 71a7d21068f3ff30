// The start, for the host (Robolectric) that stands in for a phone here: `mvn -B -q test -Dtest=Start`.
// It starts the panel stand-in with the sample data, points the app at it, launches MainActivity
// through the splash and writes a picture of the screen; with -Dstart.connect=true it also logs in
// with the sample account, connects, passes a few packets through the TUN and pictures that too.
package ir.welvavan.vpn;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppRun {

    @Override String panelData() {
        try { return Files.readString(Paths.get("stubs/panel/sample-data.txt")); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    @Test public void start() throws Exception {
        System.out.println("panel stand-in at " + panel.baseUrl());
        MainActivity a = launch();
        picture(a, "start-main.png");
        if (!Boolean.getBoolean("start.connect")) return;
        logInOnScreen(a, "demo", "demo1234");
        a.pulse.performClick();
        runStartedService();
        awaitState(PlatformVpnService.STATE_ON);
        awaitUsageBaseline();
        for (int i = 0; i < 20; i++) sendPacket(1400);
        waitFor("traffic", () -> Usage.dayTotals(prefs, 0)[0] >= 20 * 1400);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        picture(a, "start-connected.png");
    }

    private static void picture(MainActivity a, String name) throws Exception {
        View root = a.getWindow().getDecorView();
        int w = 1080, h = 1920;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File("target", name).getAbsoluteFile();
        try (FileOutputStream o = new FileOutputStream(out)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, o); }
        System.out.println("screen: " + out);
    }
}
