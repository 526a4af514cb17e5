package com.mivorio.dev476632.app473538;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts its intent from its activity when run, e.g. after an interstitial.
 */
public class ActivityStarter implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public ActivityStarter(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
