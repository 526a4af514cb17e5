/*
 * Stand-in for the app's ad service, which is not rebuilt: no ads are loaded, the banner stays
 * empty, and an interstitial's follow-up runs at once.
 */
package com.mivorio.dev476632.app473538;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {
    public static void loadBanner(Activity activity, LinearLayout adLayout) {
    }

    public static void showInterstitial(Activity activity, Runnable starter) {
        starter.run();
    }

    public static void resetSession() {
    }
}
