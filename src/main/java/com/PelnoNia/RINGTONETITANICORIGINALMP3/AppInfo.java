package com.PelnoNia.RINGTONETITANICORIGINALMP3;

import android.content.Context;

/**
 * The app's name, as the share text's fallback.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /** String resource id of the app's label, 0 if the label is not a resource. */
    public static int getAppNameResId(Context ctx) {
        return ctx.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context ctx, int appNameResId) {
        // labelRes is 0 when the label is a literal string; the package manager's label is used
        // then.
        if (appNameResId != 0) {
            return ctx.getString(appNameResId);
        }
        return String.valueOf(ctx.getPackageManager().getApplicationLabel(ctx.getApplicationInfo()));
    }
}
