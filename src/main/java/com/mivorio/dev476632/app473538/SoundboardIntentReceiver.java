/*
 * Broadcast receiver that takes no action on any intent delivered to it.
 */
package com.mivorio.dev476632.app473538;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
