/*
 * Stateless helpers that resolve theme attributes to resource ids or colour ints. colorOf accepts
 * both inline colour values and references to colour resources. -1 stands for "no colour", which
 * blendColor and its callers test for.
 */
package com.prirenia.bests;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.res.ResourcesCompat;
import android.util.TypedValue;

/** Reads colours and styles from themes. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id that the theme attribute points at, or 0 when it is not set. */
    public static int themeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows attribute references down to the final resource id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context's theme with the given style laid over it. */
    public static Resources.Theme themeOf(Context context, int styleRes) {
        Resources.Theme theme = context.getResources().newTheme();
        // The copy starts from the context's theme, so the context's own theme is never changed.
        theme.setTo(context.getTheme());
        // force true lets the style's values replace those already in the theme.
        theme.applyStyle(styleRes, true);
        return theme;
    }

    /** The theme's colorPrimary, or -1 when it has none. */
    public static int primaryColorOf(Resources.Theme theme) {
        return colorOf(theme, R.attr.colorPrimary);
    }

    /** The colour mixed half and half with the theme's primary colour. */
    public static int blendColor(Resources.Theme theme, int color) {
        int primary = primaryColorOf(theme);
        // -1 is also opaque white (0xFFFFFFFF), so a white primary returns color unchanged as
        // well.
        if (primary == -1) {
            return color;
        }
        int blended = 0;
        // Averages each of the four 8-bit channels, alpha included. For example, 0xFF200000 with
        // primary 0xFF4000FF gives 0xFF30007F. A sum is at most 510, so the halved value never
        // spills into the next byte.
        for (int shift = 0; shift < 32; shift += 8) {
            int mix = (((color >>> shift) & 0xff) + ((primary >>> shift) & 0xff)) / 2;
            blended |= mix << shift;
        }
        return blended;
    }

    /** The colour that the context's theme gives the attribute, or -1 when it has none. */
    public static int resolveColor(Context context, int attr) {
        return colorOf(context.getTheme(), attr);
    }

    private static int colorOf(Resources.Theme theme, int attr) {
        TypedValue value = new TypedValue();
        if (!theme.resolveAttribute(attr, value, true)) {
            return -1;
        }
        // An inline colour in the theme arrives as a literal in data and is used as is.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        // A reference to a colour resource is resolved against the same theme, so colours that
        // depend on the theme resolve correctly.
        return value.resourceId != 0 ? ResourcesCompat.getColor(theme.getResources(), value.resourceId, theme) : -1;
    }
}
