/*
 * Receives the alarm broadcasts set up by AdhanPlugin.schedulePrayers and starts AdhanService in
 * the foreground, copying over every extra the alarm carried.
 */
package com.rennorix.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

public class AdhanReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Alarm geldiginde AdhanService'i baslat
        Intent serviceIntent = new Intent(context, AdhanService.class);
        serviceIntent.putExtra("prayerName", intent.getStringExtra("prayerName"));
        serviceIntent.putExtra("cityName", intent.getStringExtra("cityName"));
        serviceIntent.putExtra("timeStr", intent.getStringExtra("timeStr"));
        serviceIntent.putExtra("customTitle", intent.getStringExtra("customTitle"));
        serviceIntent.putExtra("customBody", intent.getStringExtra("customBody"));
        serviceIntent.putExtra("soundMode", intent.getStringExtra("soundMode"));
        // If the flag is missing it becomes false. Missing string extras are passed on as null.
        serviceIntent.putExtra("isPreReminder", intent.getBooleanExtra("isPreReminder", false));

        // Any exception from starting the service is ignored, so onReceive always returns
        // normally.
        try {
            ContextCompat.startForegroundService(context, serviceIntent);
        } catch (Exception ignored) {
        }
    }
}
