/*
 * Hosts the Capacitor web app, registers the AdhanPlugin bridge, requests notification and
 * location permissions at launch, and gives the status bar a cream background with dark icons.
 */
package com.rennorix.app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, since the bridge is built there and uses the plugins
        // registered by then.
        registerPlugin(AdhanPlugin.class);
        super.onCreate(savedInstanceState);
        requestAppPermissions();
        // Status bar: krem zemin, koyu ikonlar
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                android.view.Window w = getWindow();
                w.setStatusBarColor(0xFFF4ECE0);
                android.view.View dv = w.getDecorView();
                // The light-status-bar flag exists from API 23, hence the version check; it is
                // ORed in to keep the flags already set.
                dv.setSystemUiVisibility(dv.getSystemUiVisibility()
                    | android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        } catch (Exception ignored) {}
    }

    private void requestAppPermissions() {
        java.util.List<String> needed = new java.util.ArrayList<>();
        // POST_NOTIFICATIONS is a runtime permission only from API 33; earlier versions grant
        // posting without a request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            needed.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) needed.add(Manifest.permission.ACCESS_FINE_LOCATION);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) needed.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Only missing permissions are requested, all in one dialog; nothing is asked when every
        // one is already granted.
        if (!needed.isEmpty()) {
            ActivityCompat.requestPermissions(this, needed.toArray(new String[0]), 1001);
        }
    }
}
