/*
 * Draws a seven-column bar chart of download amounts, with today at the right edge. setData copies
 * and sanitises values into fixed arrays, then calls invalidate. onDraw scales each bar against
 * the largest value and reads colours from Ui's current statics on each pass, so a theme or accent
 * change shows on the next redraw.
 */
package ir.welvavan.vpn;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public final class UsageChartView extends View {
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint todayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bar = new RectF();
    /**
     * Always seven slots; setData pads short input with zero or "" and ignores extra entries.
     */
    private final long[] down = new long[7];
    private final String[] labels = new String[7];

    public UsageChartView(Context c) {
        super(c);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        // sp, not dp: column labels follow the system font scale.
        labelPaint.setTextSize(Ui.sp(c, 10));
    }

    public void setData(long[] values, String[] names) {
        for (int i = 0; i < 7; i++) {
            // Negative values become zero, so bar heights below never go negative.
            down[i] = values != null && i < values.length ? Math.max(0, values[i]) : 0;
            labels[i] = names != null && i < names.length && names[i] != null ? names[i] : "";
        }
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        Context c = getContext();
        float labelH = Ui.sp(c, 16);
        float top = Ui.dp(c, 6);
        float chartH = h - labelH - top;
        // Too little height left after the label strip and top margin, so nothing is drawn.
        if (chartH < Ui.dp(c, 10)) return;

        long max = 0; for (long v : down) max = Math.max(max, v);
        boolean dark = Ui.isDark();
        barPaint.setColor(dark ? 0xFF5B7FA6 : 0xFF9DB8D6);
        // Today's bar (index 0) uses the accent colour.
        todayPaint.setColor(Ui.ACCENT_LIGHT);
        basePaint.setColor(Ui.BORDER);
        basePaint.setStrokeWidth(Math.max(1f, Ui.dp(c, 1)));
        labelPaint.setColor(Ui.MUTED);
        labelPaint.setTypeface(Ui.font(c, false));

        // Bars are laid out right to left, today first.
        float slot = w / 7f;
        float barW = Math.min(slot * 0.52f, Ui.dp(c, 26));
        float bottom = top + chartH;
        for (int i = 0; i < 7; i++) {
            // Example: w 700 gives slot 100, so i 0 centres at 650 (rightmost) and i 6 centres at
            // 50.
            float cx = w - (i + 0.5f) * slot;
            // Keeps 4dp of headroom under the top. Example: max 200, value 50, chartH 100px, 4dp =
            // 8px gives 0.25 × 92 = 23px.
            float barH = max > 0 ? (down[i] / (float) max) * (chartH - Ui.dp(c, 4)) : 0;
            // Tiny nonzero values still get a visible 2dp stub; zero stays flat.
            if (down[i] > 0 && barH < Ui.dp(c, 2)) barH = Ui.dp(c, 2);
            bar.set(cx - barW / 2f, bottom - barH, cx + barW / 2f, bottom);
            // The radius is capped at half the bar width so narrow bars stay valid rounded shapes.
            float r = Math.min(Ui.dp(c, 4), barW / 2f);
            canvas.drawRoundRect(bar, r, r, i == 0 ? todayPaint : barPaint);
            canvas.drawText(labels[i], cx, bottom + labelH - Ui.dp(c, 3), labelPaint);
        }
        // Drawn after the bars so the baseline covers their bottom edges.
        canvas.drawLine(0, bottom, w, bottom, basePaint);
    }
}
