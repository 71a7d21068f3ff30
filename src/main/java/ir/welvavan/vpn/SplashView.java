/*
 * Draws a full-screen intro: a vertical gradient, a logo that fades in, grows and glows, and a
 * tagline typed in with a blinking caret. One linear ValueAnimator runs from 0 to 1 over
 * DURATION_MS; each update stores progress and invalidates, and onDraw turns progress into
 * milliseconds and works out every element from that. onDone runs at most once, when the animation
 * ends or on a tap; detaching from the window cancels the animator.
 */
package ir.welvavan.vpn;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Intro view: over a dark blue gradient the logo fades and scales in,
 * then the Persian tagline types in with a blinking caret. Tap anywhere or wait — 3.4 s total.
 */
public final class SplashView extends View {

    private static final long DURATION_MS = 3400L;
    /**
     * Passed through Lang.t once, when the class loads.
     */
    private static final String TAGLINE = Lang.t("امنیت • پایداری • سرعت");

    // Timeline (ms): everything animates over the full DURATION_MS.
    //   logo fades+scales in ~0.25–1.45 s; tagline types 1.55–3.05 s; steady to 3.4 s.
    private static final float TYPE_START_MS = 1550f;
    private static final float TYPE_END_MS = 3050f;

    /**
     * May be null; finish then only stops the animation.
     */
    private final Runnable onDone;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Bitmap logo;

    private float progress; // 0..1
    private boolean finished;

    private ValueAnimator animator;

    public SplashView(Context context, Runnable onDone) {
        super(context);
        this.onDone = onDone;
        Bitmap l = null;
        try {
            // If decoding fails the logo stays null and onDraw draws just the background.
            l = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo);
        } catch (Throwable ignored) { }
        this.logo = l;
        setBackgroundColor(Color.rgb(4, 6, 13));
        setOnClickListener(v -> finish());
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION_MS);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> {
            progress = (Float) a.getAnimatedValue();
            invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                finish();
            }
        });
        animator.start();
    }

    private void finish() {
        // animator.cancel() below makes the animator deliver onAnimationEnd, which calls finish
        // again; this flag keeps onDone to a single run.
        if (finished) {
            return;
        }
        finished = true;
        if (animator != null) {
            animator.cancel();
        }
        if (onDone != null) {
            onDone.run();
        }
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    /** easeOutQuad within a sub-window of the timeline. */
    private float phase(float t, float start, float end) {
        // Example: t=850 in the 250–1450 window gives x=0.5 and an eased value of 1 - 0.25 = 0.75.
        float x = clamp01((t - start) / (end - start));
        return 1f - (1f - x) * (1f - x);
    }

    private int shaderW;
    private int shaderH;
    private Shader bgShader;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        float t = progress * DURATION_MS;
        float cx = w / 2f;
        float cy = h * 0.40f;

        // --- background: royal-blue vertical gradient ------------------------------------
        if (bgShader == null || shaderW != (int) w || shaderH != (int) h) {
            bgShader = new LinearGradient(0, 0, 0, h,
                    new int[]{Color.rgb(7, 11, 24), Color.rgb(10, 23, 52), Color.rgb(3, 4, 9)},
                    new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP);
            shaderW = (int) w;
            shaderH = (int) h;
        }
        paint.setShader(bgShader);
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(255);
        canvas.drawRect(0, 0, w, h, paint);
        paint.setShader(null);

        // --- logo: fade + scale-up + soft glow -------------------------------------------
        if (logo == null) {
            return;
        }
        // The logo fits a square of side min(0.8w, 0.47h); e.g. on a 1080x1920 view the side is
        // min(864, 902.4) = 864, and a 2:1 logo becomes 864x432.
        float side = Math.min(w * 0.80f, h * 0.47f);
        float ar = logo.getWidth() / (float) Math.max(1, logo.getHeight());
        float dstW = side;
        float dstH = side;
        if (ar >= 1f) {
            dstH = side / ar;
        } else {
            dstW = side * ar;
        }
        float logoP = phase(t, 250f, 1450f);
        // Grows from 90% to full size as the logo phase goes from 0 to 1.
        float sc = 0.90f + 0.10f * logoP;
        // Nothing of the logo is drawn until it is at least 1% visible.
        if (logoP > 0.01f) {
            float glowR = dstW * sc * 0.78f;
            RadialGradient glow = new RadialGradient(cx, cy, glowR,
                    Color.argb((int) (120 * logoP), 46, 110, 255),
                    Color.argb(0, 46, 110, 255), Shader.TileMode.CLAMP);
            paint.setShader(glow);
            canvas.drawCircle(cx, cy, glowR, paint);
            paint.setShader(null);

            float lw = dstW * sc;
            float lh = dstH * sc;
            RectF dst = new RectF(cx - lw / 2f, cy - lh / 2f, cx + lw / 2f, cy + lh / 2f);
            paint.setAlpha((int) (255 * logoP));
            canvas.drawBitmap(logo, null, dst, paint);
            paint.setAlpha(255);
        }

        // --- tagline: clean typewriter reveal (no per-char animation) --------------------
        if (t > TYPE_START_MS) {
            paint.setShader(null);
            paint.setStyle(Paint.Style.FILL);
            paint.setTypeface(Ui.font(getContext(), true));
            paint.setTextSize(Ui.sp(getContext(), 24));
            paint.setColor(Color.rgb(235, 242, 255));
            float p = clamp01((t - TYPE_START_MS) / (TYPE_END_MS - TYPE_START_MS));
            // Example: a 20-character tagline at p=0.5 shows its first 10 characters.
            int shown = Math.min(TAGLINE.length(), Math.round(p * TAGLINE.length()));
            String line = TAGLINE.substring(0, shown);

            float baseline = cy + dstH / 2f + 0.075f * h;
            // The right edge is fixed from the full tagline width, so the text is centred when
            // complete and each new character appears on its left.
            float cxRight = cx + paint.measureText(TAGLINE) / 2f;
            paint.setTextAlign(Paint.Align.RIGHT);
            if (shown > 0) {
                canvas.drawText(line, cxRight, baseline, paint);
            }
            // thin blinking caret at the reveal edge, shown only while typing
            boolean typing = t < TYPE_END_MS;
            // The caret is on for 430 ms and off for 430 ms, and only before TYPE_END_MS.
            boolean showCaret = typing && (((long) (t / 430f)) % 2 == 0);
            if (showCaret) {
                float revealedW = shown > 0 ? paint.measureText(line) : 0f;
                float caretX = cxRight - revealedW - Ui.dp(getContext(), 4);
                Paint.FontMetrics fm = paint.getFontMetrics();
                paint.setColor(Color.rgb(120, 190, 255));
                canvas.drawRect(caretX - Ui.dp(getContext(), 2), baseline + fm.ascent * 0.92f, caretX, baseline + fm.descent, paint);
                paint.setColor(Color.rgb(235, 242, 255));
            }
            paint.setTextAlign(Paint.Align.LEFT);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancelling also delivers onAnimationEnd, so finish runs and onDone fires here if it had
        // not fired yet.
        if (animator != null) {
            animator.cancel();
        }
    }
}
