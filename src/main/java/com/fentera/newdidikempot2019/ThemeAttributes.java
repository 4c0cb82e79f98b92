/*
 * Static helpers that resolve theme attributes through Resources.Theme and TypedArray. They return
 * a referenced resource id or a colour, wrap a context in an extra style, or scale a colour's
 * alpha by the theme's disabledAlpha. getTextColor falls back to getColor, and getDimmedColor
 * works on any ARGB int, such as one from getTextColor.
 */
package com.fentera.newdidikempot2019;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads styles and colours from the current theme.
 */
public final class ThemeAttributes {

    private ThemeAttributes() {
    }

    /**
     * The resource a theme attribute points at (for example a style), or 0 when the theme does
     * not set it.
     */
    public static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed, so resourceId is that of the final
        // resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The context with the given style applied over its theme.
     */
    public static Context getThemedContext(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    /**
     * The primary text colour of a themed context, or its colorControlNormal when it has none.
     */
    public static int getTextColor(Context themed) {
        TypedArray a = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        ColorStateList colors = a.getColorStateList(0);
        // The array is recycled once the colour list is read; the list itself stays usable.
        a.recycle();
        if (colors != null) {
            // The default colour is the state list's colour when no particular state applies.
            return colors.getDefaultColor();
        }
        return getColor(themed, R.attr.colorControlNormal);
    }

    /**
     * The colour at the themed context's disabled alpha (android:disabledAlpha, 0.5 if unset).
     */
    public static int getDimmedColor(Context themed, int color) {
        float alpha = 0.5f;
        TypedValue value = new TypedValue();
        if (themed.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)
                && value.type == TypedValue.TYPE_FLOAT) {
            alpha = value.getFloat();
        }
        // Example: 0xFF112233 with alpha 0.38 gives round(255 * 0.38) = 97, so the result is
        // 0x61112233.
        int dimmedAlpha = Math.round(Color.alpha(color) * alpha);
        // The mask keeps the RGB bits, and the new alpha goes into the top byte.
        return (color & 0x00FFFFFF) | (dimmedAlpha << 24);
    }

    /**
     * The colour a theme attribute gives (a colour or a colour resource), or 0 when unset.
     */
    public static int getColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // Inline colour values are used as they are; otherwise a referenced resource, such as a
        // colour state list, is read through ContextCompat.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        if (value.resourceId != 0) {
            return ContextCompat.getColor(context, value.resourceId);
        }
        return 0;
    }
}
