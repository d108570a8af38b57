/*
 * Looks up the app's display name. getAppNameResId returns the manifest label's string resource,
 * which is 0 when the label is not a resource, and getAppName falls back to the package manager's
 * loaded label in that case.
 */
package com.dalrinor.ruthsahanayathebestsongs;

import android.content.Context;

/**
 * The app's name, as its manifest gives it.
 */
public final class AppInfo {
    private AppInfo() {
    }

    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int nameResId) {
        return nameResId != 0 ? context.getString(nameResId)
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
