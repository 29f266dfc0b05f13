/*
 * Reads colours and resource ids from a context's theme, wraps a context in another style, and
 * derives a dimmed colour for controls that are off.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id an attribute of the theme points at, 0 when it is not set.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, an attribute that points at another attribute still yields the
        // final resource id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            // Returns 0, which is fully transparent, when the theme lacks the attribute. The
            // recycle still runs if getColor throws.
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * The context with that style laid over its theme.
     */
    public static Context resolveTheme(Context context, int styleId) {
        return new ContextThemeWrapper(context, styleId);
    }

    public static int getTextColor(Context themed) {
        return getAttrColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * The colour for controls that are off: the text colour at a third of its strength.
     */
    public static int getSecondaryTextColor(Context themed, int textColor) {
        // Keeps the RGB and replaces the alpha with 0x55, so 0xFF212121 becomes 0x55212121. The
        // themed context is never read.
        return (textColor & 0x00FFFFFF) | 0x55000000;
    }
}
