/*
 * Shows a full-screen preview from a back-facing camera and runs ZXing's QR reader on its frames,
 * returning the first non-empty decoded text (or a short error code) as the activity result.
 * onResume starts a background handler thread and opens the camera once the TextureView surface
 * exists. The open callback builds a capture session that feeds both the preview surface and an
 * ImageReader, whose frames go to onFrame on that thread. The atomic done flag lets only one of
 * succeed or fail set the result and finish. onPause detaches the frame listener, stops the
 * thread, then closes every camera object.
 */
package ir.welvavan.vpn;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/** QR scanner on camera2 + ZXing core. */
public final class QrScanActivity extends Activity {

    /**
     * Result keys: EXTRA_TEXT carries the decoded text with RESULT_OK; EXTRA_ERROR carries
     * "permission", "nocamera", "open" or "session" with RESULT_CANCELED, and is absent when the
     * user taps cancel.
     */
    public static final String EXTRA_TEXT = "qr_text";
    public static final String EXTRA_ERROR = "qr_error";

    private TextureView preview;
    private CameraDevice camera;
    private CameraCaptureSession session;
    private ImageReader reader;
    private Surface previewSurface;
    private HandlerThread bgThread;
    private Handler bgHandler;
    /**
     * Flipped once by whichever of succeed or fail wins compareAndSet; after that onFrame drops
     * every frame without decoding.
     */
    private final AtomicBoolean done = new AtomicBoolean(false);
    private final Reader qrReader = new QRCodeReader();
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    /**
     * Time of the last decoded frame, read and written by onFrame for its 200 ms throttle.
     */
    private volatile long lastDecodeMs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hints map is built once here and passed to every decode call, limiting the reader to
        // QR codes in its slower, more thorough mode.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(BarcodeFormat.QR_CODE));

        FrameLayout root = new FrameLayout(this);
        preview = new TextureView(this);
        root.addView(preview, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.VERTICAL);
        top.setBackgroundColor(0xB3000000);
        top.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
        top.addView(Ui.text(this, Lang.t("اسکن کد QR کانفیگ"), 16, 0xFFFFFFFF, true));
        top.addView(Ui.text(this, Lang.t("کد QR کانفیگ را مقابل دوربین نگه دارید؛ به‌محض خوانده‌شدن، خودکار برگردانده می‌شود."), 12.5f, 0xFFD8DEE9, false));
        root.addView(top, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button cancel = Ui.button(this, Lang.t("انصراف"), false);
        cancel.setOnClickListener(v -> fail(null));
        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        clp.bottomMargin = Ui.dp(this, 28);
        root.addView(cancel, clp);
        setContentView(root);

        // The permission is only checked, not requested; without it the activity ends straight
        // away with code "permission".
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            fail("permission");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh thread on every resume, because onPause quits and clears it. Capture session
        // callbacks and frame decoding run on it.
        bgThread = new HandlerThread("qr-cam");
        bgThread.start();
        bgHandler = new Handler(bgThread.getLooper());
        // On a resume after a pause the surface usually still exists, so the camera opens at once;
        // on first start it waits for the listener.
        if (preview.isAvailable()) openCamera();
        else preview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override public void onSurfaceTextureAvailable(SurfaceTexture s, int w, int h) { openCamera(); }
            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture s, int w, int h) { configureTransform(w, h); }
            // Returning true lets the TextureView release the SurfaceTexture itself.
            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture s) { return true; }
            @Override public void onSurfaceTextureUpdated(SurfaceTexture s) { }
        });
    }

    @Override
    protected void onPause() {
        // Frames stop before the thread quits. quitSafely lets already queued messages run, and
        // join blocks until the thread has ended, so no frame handler still reads an image when
        // the camera and reader close.
        if (reader != null) reader.setOnImageAvailableListener(null, null);
        if (bgThread != null) {
            bgThread.quitSafely();
            try { bgThread.join(); } catch (InterruptedException ignored) { }
            bgThread = null;
            bgHandler = null;
        }
        closeCamera();
        super.onPause();
    }

    /**
     * Takes the first camera that reports LENS_FACING_BACK, has a stream map and a non-empty
     * YUV_420_888 size list; the reader gets that size so decoded frames match the preview buffer.
     */
    private void openCamera() {
        try {
            CameraManager cm = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            if (cm == null) { fail("nocamera"); return; }
            String chosen = null;
            Size largest = null;
            for (String id : cm.getCameraIdList()) {
                CameraCharacteristics ch = cm.getCameraCharacteristics(id);
                Integer facing = ch.get(CameraCharacteristics.LENS_FACING);
                if (facing == null || facing != CameraCharacteristics.LENS_FACING_BACK) continue;
                StreamConfigurationMap map = ch.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map == null) continue;
                Size s = chooseSize(map.getOutputSizes(ImageFormat.YUV_420_888));
                if (s != null) { chosen = id; largest = s; break; }
            }
            if (chosen == null || largest == null) { fail("nocamera"); return; }
            // Up to two images, so acquireLatestImage in onFrame can drop an older frame and keep
            // the newest.
            reader = ImageReader.newInstance(largest.getWidth(), largest.getHeight(), ImageFormat.YUV_420_888, 2);
            reader.setOnImageAvailableListener(this::onFrame, bgHandler);
            final Size previewSize = largest;
            // The device's callbacks come on the main thread, so the preview is set up there and a
            // device that opens after onPause is still closed.
            cm.openCamera(chosen, new CameraDevice.StateCallback() {
                @Override public void onOpened(CameraDevice d) {
                    // A null handler means onPause ran before the device opened, so the device is
                    // closed instead of used.
                    if (bgHandler == null) { d.close(); return; }
                    camera = d; startSession(previewSize);
                }
                @Override public void onDisconnected(CameraDevice d) { d.close(); camera = null; }
                // A device error ends the scan with code "open"; a disconnect only clears the
                // field.
                @Override public void onError(CameraDevice d, int e) { d.close(); camera = null; fail("open"); }
            }, null);
        } catch (Throwable t) { fail("open"); }
    }

    /**
     * Example: {3840x2160, 1920x1080, 1280x720} gives 1920x1080, since its area 2,073,600 beats
     * 921,600; a list holding only 4000x3000 falls back to 4000x3000. Areas are multiplied as long
     * so large sizes cannot overflow int.
     */
    private static Size chooseSize(Size[] sizes) {
        if (sizes == null || sizes.length == 0) return null;
        // Prefer the largest size no bigger than 1920x1080; otherwise fall back to the first one.
        Size best = null;
        for (Size s : sizes) {
            if (s.getWidth() <= 1920 && s.getHeight() <= 1080) {
                if (best == null || (long) s.getWidth() * s.getHeight() > (long) best.getWidth() * best.getHeight()) best = s;
            }
        }
        if (best != null) return best;
        return sizes[0];
    }

    private void startSession(final Size previewSize) {
        try {
            // Returns quietly if the device or the preview surface went away between open and this
            // call.
            if (camera == null || preview == null || !preview.isAvailable()) return;
            SurfaceTexture st = preview.getSurfaceTexture();
            // The preview buffer takes the reader's size so both session outputs share one
            // resolution.
            st.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            configureTransform(preview.getWidth(), preview.getHeight());
            previewSurface = new Surface(st);
            List<Surface> outs = new ArrayList<>();
            outs.add(previewSurface);
            outs.add(reader.getSurface());
            final CaptureRequest.Builder b = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            b.addTarget(previewSurface);
            b.addTarget(reader.getSurface());
            b.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            // Session state callbacks and the repeating request run on bgHandler;
            // continuous-picture autofocus keeps a near code sharp.
            camera.createCaptureSession(outs, new CameraCaptureSession.StateCallback() {
                @Override public void onConfigured(CameraCaptureSession s) {
                    session = s;
                    try { s.setRepeatingRequest(b.build(), null, bgHandler); }
                    catch (Throwable t) { fail("session"); }
                }
                @Override public void onConfigureFailed(CameraCaptureSession s) { fail("session"); }
            }, bgHandler);
        } catch (Throwable t) { fail("session"); }
    }

    /** Center-crop style scaling of the preview to the camera buffer size. */
    private void configureTransform(int vw, int vh) {
        // Skips until a view size is known and the reader exists, because the buffer size comes
        // from the reader.
        if (preview == null || vw == 0 || vh == 0 || reader == null) return;
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        Matrix m = new Matrix();
        RectF viewRect = new RectF(0, 0, vw, vh);
        // Swap the buffer dimensions when the display is rotated by 90/270 degrees.
        int bufW = reader.getWidth(), bufH = reader.getHeight();
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            int t = bufW; bufW = bufH; bufH = t;
        }
        RectF bufRect = new RectF(0, 0, bufW, bufH);
        float cx = viewRect.centerX(), cy = viewRect.centerY();
        bufRect.offset(cx - bufRect.centerX(), cy - bufRect.centerY());
        m.setRectToRect(viewRect, bufRect, Matrix.ScaleToFit.FILL);
        // The larger ratio fills the view and crops the overflow; e.g. a 1080x2160 view with a
        // 1920x1080 buffer at ROTATION_0 gives max(2160/1080, 1080/1920) = 2.
        float scale = Math.max((float) vh / bufH, (float) vw / bufW);
        m.postScale(scale, scale, cx, cy);
        // The rotation is the opposite of the display rotation: 270 degrees for ROTATION_90, 90
        // for ROTATION_270.
        if (rotation == Surface.ROTATION_90) m.postRotate(270, cx, cy);
        else if (rotation == Surface.ROTATION_270) m.postRotate(90, cx, cy);
        else if (rotation == Surface.ROTATION_180) m.postRotate(180, cx, cy);
        preview.setTransform(m);
    }

    /**
     * Closes the session before the device and the device before the reader and surface; each step
     * has its own catch so one failure doesn't skip the rest, and the nulled fields make a second
     * call do nothing.
     */
    private void closeCamera() {
        try { if (session != null) session.close(); } catch (Throwable e) { }
        session = null;
        try { if (camera != null) camera.close(); } catch (Throwable e) { }
        camera = null;
        try { if (reader != null) reader.close(); } catch (Throwable e) { }
        reader = null;
        try { if (previewSurface != null) previewSurface.release(); } catch (Throwable e) { }
        previewSurface = null;
    }

    /**
     * Copies only the Y (luma) plane into a tightly packed w*h array, which is all the luminance
     * source needs.
     */
    private void onFrame(ImageReader r) {
        Image img = null;
        try {
            img = r.acquireLatestImage();
            if (img == null || done.get()) return;
            long now = System.currentTimeMillis();
            // At 30 frames per second this decodes about every sixth frame; skipped frames are
            // still closed in finally.
            if (now - lastDecodeMs < 200) return; // throttle decode work
            lastDecodeMs = now;
            Image.Plane yPlane = img.getPlanes()[0];
            ByteBuffer buf = yPlane.getBuffer();
            int w = img.getWidth(), h = img.getHeight();
            int rowStride = yPlane.getRowStride();
            int pixStride = yPlane.getPixelStride();
            byte[] data = new byte[w * h];
            // Fast path: rows are packed with no padding, so the plane copies in one call.
            if (rowStride == w && pixStride == 1) {
                buf.get(data, 0, Math.min(w * h, buf.remaining()));
            } else {
                // Otherwise each row is read from offset y*rowStride and its first w samples are
                // kept; e.g. w=1920, rowStride=1984 skips 64 padding bytes per row. The cast to
                // Buffer calls position on that base type.
                byte[] row = new byte[rowStride];
                for (int y = 0; y < h; y++) {
                    ((Buffer) buf).position(y * rowStride);
                    buf.get(row, 0, Math.min(rowStride, buf.remaining()));
                    if (pixStride == 1) {
                        System.arraycopy(row, 0, data, y * w, w);
                    } else {
                        for (int x = 0; x < w; x++) data[y * w + x] = row[x * pixStride];
                    }
                }
            }
            // The crop is the whole frame, and false means no horizontal mirroring.
            PlanarYUVLuminanceSource src = new PlanarYUVLuminanceSource(data, w, h, 0, 0, w, h, false);
            BinaryBitmap bmp = new BinaryBitmap(new HybridBinarizer(src));
            Result res = qrReader.decode(bmp, hints);
            if (res != null && res.getText() != null && !res.getText().isEmpty()) succeed(res.getText());
        } catch (Throwable ignored) {
            // frames without a QR in view throw NotFoundException — expected; keep scanning.
        } finally {
            // Closing returns the buffer to the reader; with only two slots, a missed close would
            // stop new frames arriving.
            try { if (img != null) img.close(); } catch (Throwable e) { }
        }
    }

    /**
     * Called from the background thread, so the result is set and the activity finished on the UI
     * thread.
     */
    private void succeed(final String text) {
        if (!done.compareAndSet(false, true)) return;
        runOnUiThread(() -> {
            Intent data = new Intent();
            data.putExtra(EXTRA_TEXT, text);
            setResult(RESULT_OK, data);
            finish();
        });
    }

    private void fail(final String code) {
        // Skips once the activity is already finishing, e.g. a cancel tap after a result was set.
        if (isFinishing()) return;
        if (!done.compareAndSet(false, true)) return;
        runOnUiThread(() -> {
            Intent data = new Intent();
            if (code != null) data.putExtra(EXTRA_ERROR, code);
            setResult(RESULT_CANCELED, data);
            finish();
        });
    }
}
