/*
 * Only hides a given ad container; refresh does nothing.
 */
package com.dalrinor.ruthsahanayathebestsongs;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service that the screens call: it shows no ads. The ad container stays in
 * the layout, hidden.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }
}
