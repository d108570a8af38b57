/*
 * Static helpers resolve theme attributes: resource ids through the theme, and colours and the
 * disabled alpha through styled-attribute arrays that are always recycled. The toolbar and
 * inactive-colour helpers read whichever theme the given context carries, such as one made by
 * createThemedContext.
 */
package com.dalrinor.ruthsahanayathebestsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the screens' theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The style that a theme attribute names, 0 when it names none. */
    public static int getThemeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows attribute references down to the final value; resolveAttribute
        // returns false when the theme lacks the attribute.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context createThemedContext(Context context, int styleId) {
        return new ContextThemeWrapper(context, styleId);
    }

    /** The colour of a theme attribute. */
    public static int getThemeColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            // An attribute the theme lacks gives 0, which is fully transparent black.
            return values.getColor(0, 0);
        } finally {
            // Recycling in finally returns the array even if getColor throws.
            values.recycle();
        }
    }

    /** The toolbar's text colour in the themed context. */
    public static int getToolbarTextColor(Context themed) {
        return getThemeColor(themed, android.R.attr.textColorPrimary);
    }

    /** The active colour dimmed by the theme's disabled alpha, for controls that are off. */
    public static int getInactiveColor(Context themed, int activeColor) {
        TypedArray values = themed.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float alpha;
        try {
            // Falls back to 0.5 when the theme has no disabledAlpha.
            alpha = values.getFloat(0, 0.5f);
        } finally {
            values.recycle();
        }
        // Scales only the top alpha byte: 0xFF000000 with alpha 0.5 gives round(255 × 0.5) = 128,
        // which is 0x80.
        int dimmed = Math.round((activeColor >>> 24) * alpha);
        // Keeps the RGB bits and replaces only the alpha, so 0xFF000000 becomes 0x80000000 with
        // the hue unchanged.
        return (dimmed << 24) | (activeColor & 0x00ffffff);
    }
}
