// Stand-in for the phone's camera, for the host (Robolectric) only: tests use it, main code never
// does. It puts one back camera with a single YUV_420_888 size in Robolectric's CameraManager, and
// hands a frame's luminance to an ImageReader: Robolectric's SurfaceImage has no planes (its
// nativeCreatePlanes has no shadow), so this shadow makes them, Y from the frame and U and V grey.
package ir.welvavan.vpn.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.ImageReader;
import android.util.Size;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.Arrays;

public final class HostCamera {
    private HostCamera() {}

    /** The luminance, one byte a pixel, that the next frame's Y plane holds. */
    private static volatile byte[] nextLuma;

    /** Puts a back camera with one YUV_420_888 output size in place, as camera "0". */
    public static void install(Context c, int width, int height) {
        // Only lens facing and one output size are set, so other keys such as SENSOR_ORIENTATION
        // read as null here, unlike real devices, which report them.
        CameraCharacteristics ch = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics sch = shadowOf(ch);
        sch.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        sch.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(width, height)).build());
        shadowOf((CameraManager) c.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", ch);
    }

    /** Sends one frame with this luminance (width * height bytes) to the reader. */
    public static void frame(ImageReader reader, byte[] luma) {
        nextLuma = luma;
        Surface s = reader.getSurface();
        Canvas canvas = s.lockCanvas(null);
        s.unlockCanvasAndPost(canvas);
    }

    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class Frame extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject private Object image;

        @Implementation protected Object nativeCreatePlanes(int numPlanes, int readerFormat, long usage) throws Exception {
            int w = getWidth(), h = getHeight();
            Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            Constructor<?> plane = planeClass.getDeclaredConstructor(
                    planeClass.getDeclaringClass(), int.class, int.class, ByteBuffer.class);
            plane.setAccessible(true);
            Object planes = Array.newInstance(planeClass, numPlanes);
            // nextLuma is never cleared, so later images repeat the last luminance sent, and
            // before any frame Y is all zero; a real camera fills each image from its sensor.
            byte[] luma = nextLuma != null ? nextLuma : new byte[w * h];
            Array.set(planes, 0, plane.newInstance(image, w, 1, ByteBuffer.wrap(luma.clone())));
            byte[] grey = new byte[(w / 2) * (h / 2)];
            Arrays.fill(grey, (byte) 128);
            for (int i = 1; i < numPlanes; i++)
                Array.set(planes, i, plane.newInstance(image, w / 2, 1, ByteBuffer.wrap(grey.clone())));
            return planes;
        }
    }
}
