/*
 * Holds the app's color palette as public static fields that any code can read or overwrite, plus
 * helpers that derive and apply colors. The static initializer replaces the black field defaults
 * with the palette from resetColors, which can be called again to restore it. scaleLuminance goes
 * through HSL to change a color's lightness, and tintEditText uses it on primaryColor.
 */
package app.ui.guard;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.math.MathUtils;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.allevel.tembanking.tlib.TbLog;

import app.util.ViewUtils;

/**
 * The colors hold the default palette from the first use of the class on.
 */
public class ThemeColors {
    public static int primaryColor = Color.BLACK;
    public static int secondaryColor = Color.BLACK;
    public static int accentColor = Color.BLACK;
    public static int dividerColor = Color.BLACK;
    public static int shadowColor = Color.BLACK;
    public static int textColor = Color.BLACK;
    public static int hintColor = Color.BLACK;
    public static int whiteColor = Color.BLACK;
    public static int errorColor = Color.BLACK;
    public static int successColor = Color.BLACK;
    public static int warningColor = Color.BLACK;
    public static int infoColor = Color.BLACK;
    // A password rule not checked yet, an interim statement, a shimmer placeholder.
    public static int neutralColor = Color.BLACK;
    public static int interimColor = Color.BLACK;
    public static int shimmerColor = Color.BLACK;

    static {
        // Runs once when the class is initialised, so readers outside the class see the palette,
        // not the black placeholders.
        resetColors();
    }

    // Change the luminance of a color.
    public static int scaleLuminance(int col, float delta) {
        int r = android.graphics.Color.red(col);
        int g = android.graphics.Color.green(col);
        int b = android.graphics.Color.blue(col);
        float rf = r / 255f;
        float gf = g / 255f;
        float bf = b / 255f;
        float M = Math.max(rf, Math.max(gf, bf));
        float m = Math.min(rf, Math.min(gf, bf));
        float c = M - m;  // chroma (saturation before rescale)
        float h0;
        // The hue sector depends on which channel is largest. Gray, where M equals m, has no hue
        // and gets 0, which also avoids dividing by zero chroma.
        if (M == m) h0 = 0f;
        else if (M == rf) h0 = ((gf - bf) / c) % 6;
        else if (M == gf) h0 = 2f + (bf - rf) / c;
        else h0 = 4f + (rf - gf) / c;
        // Example: pure red, the default primaryColor, gives h0 = 0, so h = 0, l = 0.5 and s = 1.
        float h = h0 * 60f % 360f;  // degree
        h = MathUtils.clamp(h < 0 ? h + 360 : h, 0, 360);  // wrap into [0°,360°]
        float l = (M + m) / 2f;  // luminance
        // The divisor 1 - |2l - 1| is zero only for black or white, where M equals m, so the gray
        // branch keeps it from being used.
        float s = MathUtils.clamp(M == m ? 0 : c / (1f - Math.abs(2f * l - 1f)), 0, 1);  //saturation
        // We have the HSL base here, now clamp the scaled luminance to [0, 1].
        float l2 = MathUtils.clamp(l * delta, 0, 1);
        if (l*delta < 0)
            TbLog.logError("Changing luminance of color #" + Integer.toHexString(col) + " by " + delta +
                " resulted in a luminance of " + l*delta + ". It will be capped to 0.");
        if (l*delta > 1)
            TbLog.logError("Changing luminance of color #" + Integer.toHexString(col) + " by " + delta +
                " resulted in a luminance of " + l*delta + ". It will be capped to 0.");
        // and convert from HSL back to RGB
        r = g = b = 0;
        // Converting back to RGB with the new lightness: chroma is the spread between the largest
        // and smallest channel, lightness is the smallest channel and huePrime is the middle
        // channel's offset above it. For red scaled by 1.7, l2 = 0.85 gives chroma 0.3, lightness
        // 0.7 and huePrime 0.
        float chroma = (1f - Math.abs(2f * l2 - 1f)) * s;
        float lightness = l2 - (.5f * chroma);
        float huePrime = chroma * (1f - Math.abs((h/60f)%2 - 1f));  // h : °->f
        // Each 60° sector decides which channel gets chroma, which gets huePrime and which gets
        // only the base. Index 6 occurs only if the hue wrapped to exactly 360° and is handled
        // like sector 5.
        switch ((int)h / 60) {
            // The red example falls in sector 0, so b = round(255 * 0.7) = 179, and r and g come
            // from ViewUtils.toChannel.
            case 0: r = ViewUtils.toChannel(chroma, lightness, 255); g = ViewUtils.toChannel(huePrime, lightness, 255); b = Math.round(255f * lightness); break;
            case 1: r = ViewUtils.toChannel(huePrime, lightness, 255); g = ViewUtils.toChannel(chroma, lightness, 255); b = Math.round(255f * lightness); break;
            case 2: g = ViewUtils.toChannel(chroma, lightness, 255); b = ViewUtils.toChannel(huePrime, lightness, 255); r = Math.round(255f * lightness); break;
            case 3: g = ViewUtils.toChannel(huePrime, lightness, 255); b = ViewUtils.toChannel(chroma, lightness, 255); r = Math.round(255f * lightness); break;
            case 4: r = ViewUtils.toChannel(huePrime, lightness, 255); b = ViewUtils.toChannel(chroma, lightness, 255); g = Math.round(255f * lightness); break;
            case 5: // fall-through
            case 6: r = ViewUtils.toChannel(chroma, lightness, 255); b = ViewUtils.toChannel(huePrime, lightness, 255); g = Math.round(255f * lightness); break;
        }
        r = MathUtils.clamp(r, 0, 255);
        g = MathUtils.clamp(g, 0, 255);
        b = MathUtils.clamp(b, 0, 255);
        return ColorUtils.setAlphaComponent(android.graphics.Color.rgb(r, g, b), Color.alpha(col));
    }

    /**
     * Restores every palette field; errorColor, warningColor and infoColor share the same red, and
     * hintColor, neutralColor and interimColor the same gray.
     */
    public static void resetColors() {
        primaryColor = Color.RED;
        secondaryColor = 0xFFF9FBFD;
        accentColor = 0xFF94908F;
        dividerColor = 0xFFF9FBFD;
        shadowColor = 0xFF404040;
        textColor = 0xFF1e1e1e;
        hintColor = 0xFF999999;
        whiteColor = 0xFFffffff;
        errorColor = 0xFFff0000;
        successColor = 0xFF007F00;
        warningColor = 0xFFff0000;
        infoColor = 0xFFff0000;
        neutralColor = 0xFF999999;
        interimColor = 0xFF999999;
        shimmerColor = 0xFFE0E0E0;
    }

    /**
     * Accepts anything Color.parseColor understands, such as "#1e1e1e"; an unparsable string is
     * logged and yields opaque black instead of throwing.
     */
    public static int parseColorOrDefault(String colorString) {
        try {
            return Color.parseColor(colorString);
        } catch (IllegalArgumentException ignored) {
            TbLog.logError("Couldn't parse color code \"" + colorString + "\".");
            return android.graphics.Color.BLACK;
        }
    }

    public static void tintEditText(EditText editText) {
        Drawable drawable = editText.getBackground();
        drawable.setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);
        // The highlight is primaryColor with its lightness scaled by 1.7; for the default red, 0.5
        // becomes 0.85.
        editText.setHighlightColor(scaleLuminance(primaryColor, 1.7f));
    }

    public static void styleAlertDialogTitle(AlertDialog dialog) {
        // The title and divider are framework views found by resource name; when a lookup finds no
        // view, the null check skips it.
        int dialogTitleId = dialog.getContext().getResources().getIdentifier("alertTitle", "id", "android");
        TextView dialogTitle = dialog.findViewById(dialogTitleId);

        if (dialogTitle != null) {
            dialogTitle.setTextColor(parseColorOrDefault("#1e1e1e"));
        }

        int titleDividerId = dialog.getContext().getResources().getIdentifier("titleDivider", "id", "android");
        View titleDivider = dialog.findViewById(titleDividerId);

        if (titleDivider != null) {
            titleDivider.setBackgroundColor(parseColorOrDefault("#1e1e1e"));
        }

    }
}
