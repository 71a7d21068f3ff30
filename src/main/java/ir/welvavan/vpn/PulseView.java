/*
 * Draws a circular power button whose colours and motion show whether the connection is idle,
 * connecting or connected. It redraws itself continuously: attaching to a window schedules a frame
 * 40 ms later, and each onDraw schedules the next, so the animation runs at about 25 frames per
 * second and is timed by the uptime clock. Each frame paints a halo, two expanding rings, a
 * gradient core, a rim and highlight, and then the power symbol, all sized from the shorter side.
 */
package ir.welvavan.vpn;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public final class PulseView extends View {
    /**
     * setState takes these raw values. Any other value gets the idle colours but the brighter ring
     * alpha.
     */
    private static final int IDLE = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;

    private int state = IDLE;
    /**
     * Shared by all drawing steps, so each step resets style, colour, alpha and shader before
     * drawing.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path glyph = new Path();

    public PulseView(Context context) { super(context); }
    public PulseView(Context context, AttributeSet attrs) { super(context, attrs); }

    /**
     * Invalidates only when the state changes, since the frame loop keeps redrawing in any case.
     */
    public void setState(int next) {
        if (state != next) {
            state = next;
            invalidate();
        }
    }

    public int getState() { return state; }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        postInvalidateDelayed(40);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        float cx = w / 2f;
        float cy = h / 2f;
        // The core radius is 30% of the shorter side. The halo, at 2.05 times that radius, spans
        // 61.5% of the shorter side and is clipped at its edges.
        float base = Math.min(w, h) * 0.30f;

        int from, to;
        if (state == CONNECTED) {
            from = Color.rgb(37, 199, 132);
            to = Color.rgb(10, 130, 80);
        } else if (state == CONNECTING) {
            from = Color.rgb(255, 176, 66);
            to = Color.rgb(230, 110, 0);
        } else {
            from = Ui.ACCENT_LIGHT;
            to = Ui.BLUE_DARK;
        }

        long now = SystemClock.uptimeMillis();

        // soft halo behind the core
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new RadialGradient(cx, cy, base * 2.05f,
                Color.argb(90, Color.red(from), Color.green(from), Color.blue(from)),
                Color.argb(0, Color.red(from), Color.green(from), Color.blue(from)),
                Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, base * 2.05f, paint);
        paint.setShader(null);

        // expanding, fading rings
        long period = state == CONNECTED ? 2600 : 1600;
        for (int i = 0; i < 2; i++) {
            // The rings are half a period apart. Example: with period 1600 and now 2000, ring 0
            // has t 0.25, radius 1.2125 times base and alpha 82, while ring 1 has t 0.75.
            long phase = (now + i * period / 2) % period;
            float t = phase / (float) period;
            float r = base + t * base * 0.85f;
            int alpha = (int) ((1f - t) * (state == IDLE ? 70 : 110));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(from);
            paint.setAlpha(Math.max(0, alpha));
            canvas.drawCircle(cx, cy, r, paint);
        }

        // core
        float pulse = state == CONNECTING ? 1f + (float) Math.sin(now / 180.0) * 0.03f : 1f;
        // Only while connecting, the radius swings 3% either way over about 1131 ms, which is 2π
        // times 180.
        float r = base * pulse;
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.FILL);
        // The gradient centre is offset up and to the left, so the core looks lit from that side.
        paint.setShader(new RadialGradient(cx - r * 0.35f, cy - r * 0.40f, r * 1.5f,
                from, to, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, r, paint);
        paint.setShader(null);

        // bright rim + highlight
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(2f, r * 0.03f));
        paint.setColor(Color.WHITE);
        paint.setAlpha(70);
        // Inset by half the stroke width so the rim stays inside the core.
        canvas.drawCircle(cx, cy, r - paint.getStrokeWidth() / 2f, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setAlpha(36);
        canvas.drawCircle(cx - r * 0.30f, cy - r * 0.42f, r * 0.52f, paint);

        // power glyph
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(r * 0.085f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        float arc = r * 0.52f;
        // Sweeping 296 degrees from -58 leaves a 64-degree gap centred straight up, and the line
        // below passes through that gap.
        canvas.drawArc(cx - arc, cy - arc * 0.72f, cx + arc, cy + arc * 1.05f, -58f, 296f, false, paint);
        canvas.drawLine(cx, cy - arc * 1.08f, cx, cy - arc * 0.18f, paint);

        postInvalidateDelayed(40);
    }
}
