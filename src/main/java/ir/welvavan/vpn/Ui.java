package ir.welvavan.vpn;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The accent statics hold the default palette, which must match row 0 of ACCENTS. The other colour
 * statics are rewritten by applyTheme().
 */
public final class Ui {
    // Brand accent. Default is the platform blue; applyAccent() switches it
    // to another palette.
    public static int BLUE_DARK = Color.rgb(11,46,115);
    public static int BLUE = Color.rgb(21,101,216);
    // Lighter shade of the accent.
    public static int ACCENT_LIGHT = Color.rgb(66,165,245);
    public static final int ORANGE = Color.rgb(255,140,0);
    public static final int GREEN = Color.rgb(22,163,106);
    public static final int RED = Color.rgb(211,47,47);
    public static int INK = Color.rgb(18,35,63);
    public static int MUTED = Color.rgb(110,125,150);
    public static int BG = Color.rgb(244,247,254);
    public static int CARD = Color.WHITE;
    public static int BORDER = Color.rgb(226,233,246);
    /**
     * Read through isDark() and set only by applyTheme().
     */
    private static boolean darkTheme = false;
    public static boolean isDark(){ return darkTheme; }

    // Scaled-pixel size for text; follows the user's system font scale,
    // unlike dp() which only follows screen density.
    public static int sp(Context c, float sp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, sp, c.getResources().getDisplayMetrics());
    }

    // Switch between Dark and Light palettes. Only the colour statics change
    // here; views pick them up when they are built.
    public static void applyTheme(boolean dark) {
        darkTheme = dark;
        if (dark) {
            // Dark: deep blue app background, slightly lighter raised cards.
            INK = Color.rgb(235,242,255);
            MUTED = Color.rgb(150,165,190);
            BG = Color.rgb(13,20,36);
            CARD = Color.rgb(24,34,57);
            BORDER = Color.rgb(45,60,90);
        } else {
            // These must equal the field initialisers above, so switching back to light restores
            // the startup palette exactly.
            INK = Color.rgb(18,35,63);
            MUTED = Color.rgb(110,125,150);
            BG = Color.rgb(244,247,254);
            CARD = Color.WHITE;
            BORDER = Color.rgb(226,233,246);
        }
    }

    // Curated accent palettes: {main, dark, light}. Index 0 is the platform default.
    private static final int[][] ACCENTS = {
            {Color.rgb(21,101,216), Color.rgb(11,46,115), Color.rgb(66,165,245)},  // آبی (Blue)
            {Color.rgb(239,108,0), Color.rgb(146,64,0), Color.rgb(255,167,38)},    // نارنجی (Orange)
            {Color.rgb(142,36,170), Color.rgb(74,20,140), Color.rgb(186,104,200)}, // بنفش (Purple)
            {Color.rgb(56,142,60), Color.rgb(27,94,32), Color.rgb(102,187,106)},   // سبز (Green)
    };
    /**
     * Must stay in the same order as the ACCENTS rows. Because this is static final, the names are
     * translated once, when the class is first loaded.
     */
    public static final String[] ACCENT_NAMES = {Lang.t("آبی"), Lang.t("نارنجی"), Lang.t("بنفش"), Lang.t("سبز")};
    public static final int ACCENT_COUNT = ACCENTS.length;
    public static int accentMain(int i){ return ACCENTS[clampAccent(i)][0]; }

    /**
     * Any index outside 0..ACCENTS.length-1 maps to 0, so -1 or 4 give the default palette and
     * never throw.
     */
    private static int clampAccent(int i){ return (i < 0 || i >= ACCENTS.length) ? 0 : i; }

    // Apply the chosen accent; out-of-range indexes fall back to the default.
    public static void applyAccent(int i){
        int[] c = ACCENTS[clampAccent(i)];
        // Only the three accent statics change. ORANGE, GREEN and RED stay fixed, and views built
        // earlier keep their old colours.
        BLUE = c[0];
        BLUE_DARK = c[1];
        ACCENT_LIGHT = c[2];
    }

    private Ui() {}

    public static int dp(Context c, float dp){
        // The cast truncates: 3 dp at density 1.5 is 4.5 px and becomes 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, c.getResources().getDisplayMetrics());
    }

    // Loaded once per process and reused; Typefaces are immutable, so sharing is safe.
    private static Typeface regular, bold;

    public static Typeface font(Context c, boolean isBold) {
        try {
            if (isBold) {
                if (bold == null) bold = Typeface.createFromAsset(c.getAssets(), "fonts/Vazirmatn-Bold.ttf");
                return bold;
            }
            if (regular == null) regular = Typeface.createFromAsset(c.getAssets(), "fonts/Vazirmatn-Regular.ttf");
            return regular;
        } catch (Exception e) {
            // A failed load is not cached, so the next call tries the asset again. Until it
            // succeeds, Typeface.DEFAULT is used.
            return Typeface.DEFAULT;
        }
    }

    // Convert Persian and Arabic-Indic digits and separators to ASCII.
    public static String fa(Object value) {
        // A null value becomes the text "null".
        String s = String.valueOf(value);
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // U+06F0..06F9 are the Extended Arabic-Indic digits and U+0660..0669 the Arabic-Indic
            // ones. Both map by offset, so U+06F3 becomes '3'. U+066C is the Arabic thousands
            // separator and U+066B the decimal separator.
            if (ch >= 0x06F0 && ch <= 0x06F9) out.append((char)('0' + (ch - 0x06F0)));
            else if (ch >= 0x0660 && ch <= 0x0669) out.append((char)('0' + (ch - 0x0660)));
            else if (ch == 0x066C) out.append(',');
            else if (ch == 0x066B) out.append('.');
            else out.append(ch);
        }
        return out.toString();
    }

    public static TextView text(Context c, String s, float size, int color, boolean bold){
        TextView t = new TextView(c);
        // setTextSize here takes sp, so the size follows the font scale.
        t.setText(s); t.setTextSize(size); t.setTextColor(color);
        t.setTypeface(font(c,bold)); t.setGravity(android.view.Gravity.START | android.view.Gravity.CENTER_VERTICAL);
        return t;
    }

    public static EditText input(Context c, String hint, boolean pass){
        EditText e = new EditText(c);
        e.setHint(hint); e.setTextSize(15); e.setTypeface(font(c,false));
        e.setSingleLine(true); e.setGravity(android.view.Gravity.START | android.view.Gravity.CENTER_VERTICAL);
        e.setPadding(dp(c,14), dp(c,10), dp(c,14), dp(c,10));
        // Colours are copied when the field is built, so a later theme switch does not restyle it.
        e.setTextColor(INK);
        e.setHintTextColor(MUTED);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(CARD); bg.setCornerRadius(dp(c,14));
        bg.setStroke(dp(c,1), BORDER);
        e.setBackground(bg);
        // The password variation only takes effect when combined with TYPE_CLASS_TEXT.
        if(pass) e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        return e;
    }

    public static Button button(Context c, String s, boolean primary){
        Button b = new Button(c);
        b.setText(s); b.setTextSize(15); b.setTypeface(font(c,true));
        b.setTextColor(Color.WHITE); b.setAllCaps(false);
        // Compact vertical padding, with a gradient and elevation.
        int[] colors = primary ? new int[]{BLUE, BLUE_DARK} : new int[]{ORANGE, Color.rgb(230,110,0)};
        // RIGHT_LEFT puts the first colour on the right edge, so BLUE on the right fades to
        // BLUE_DARK on the left.
        GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors);
        grad.setCornerRadius(dp(c,14));
        b.setBackground(grad);
        b.setPadding(dp(c,16), dp(c,10), dp(c,16), dp(c,10));
        b.setElevation(dp(c,3));
        return b;
    }

    public static GradientDrawable cardBg(Context c){
        // Each call returns a new drawable, so views never share one background.
        GradientDrawable d = new GradientDrawable();
        d.setColor(CARD); d.setCornerRadius(dp(c,18)); d.setStroke(dp(c,1),BORDER);
        return d;
    }
}
