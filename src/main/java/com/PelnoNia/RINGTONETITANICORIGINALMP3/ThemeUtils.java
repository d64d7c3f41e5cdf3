package com.PelnoNia.RINGTONETITANICORIGINALMP3;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme and from the toolbar theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** Resource id held by a theme attribute, 0 if the theme does not set it. */
    public static int resolveResourceId(Context ctx, int attr) {
        TypedArray a = ctx.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** Colour of a theme attribute, 0 if the theme does not set it. */
    public static int resolveColor(Context ctx, int attr) {
        // 0 is also transparent black, so an unset attribute and a transparent one look alike
        // here.
        return color(ctx, attr, 0);
    }

    /** A context styled by the given theme, on top of ctx's own theme. */
    public static Context obtainTheme(Context ctx, int themeResId) {
        return new ContextThemeWrapper(ctx, themeResId);
    }

    /** Primary text colour of a themed context. */
    public static int primaryColor(Context themed) {
        return color(themed, android.R.attr.textColorPrimary, 0);
    }

    /** Secondary (dimmer) text colour of a themed context, or fallback if it has none. */
    public static int getSecondaryColor(Context themed, int fallback) {
        return color(themed, android.R.attr.textColorSecondary, fallback);
    }

    /** Colour of a theme attribute, fallback if the theme does not set it. */
    static int color(Context ctx, int attr, int fallback) {
        TypedArray a = ctx.obtainStyledAttributes(new int[] { attr });
        try {
            // Recycle is needed even when reading throws, because the TypedArray is pooled; a
            // colour state list yields its default colour.
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
