/*
 * Checks every broadcast it receives before opening the main activity.
 */
package com.brivetor.vsaclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Starts Main after the device boots when the page has turned autostart on (JsBridge.SetAutostart).
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The stored flag defaults to false, so nothing starts until it has been saved as true.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                && context.getSharedPreferences("main", Context.MODE_PRIVATE).getBoolean("AutoStartApplication", false)) {
            Intent start = new Intent(context, Main.class);
            // A receiver's context has no activity task, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(start);
        }
    }
}
