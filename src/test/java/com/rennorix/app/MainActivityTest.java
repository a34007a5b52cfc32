/*
 * Launches MainActivity on a Device and checks what setup leaves behind: AdhanScheduler registered
 * on the bridge, one permission request with the expected code and permissions, and the status
 * bar's colour and light flag.
 */
package com.rennorix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchRegistersPluginAsksPermissionsAndColoursStatusBar() {
        Device device = new Device();
        assertNotNull(device.activity.getBridge().getPlugin("AdhanScheduler"));
        PermissionsRequest asked = shadowOf(device.activity).getLastRequestedPermission();
        assertEquals(1001, asked.requestCode);
        // assertArrayEquals compares in order, so the request must list the permissions in exactly
        // this order.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                asked.requestedPermissions);
        // An opaque ARGB colour; the light status bar flag asks the system to draw dark status
        // icons over it.
        assertEquals(0xFFF4ECE0, device.activity.getWindow().getStatusBarColor());
        assertTrue((device.activity.getWindow().getDecorView().getSystemUiVisibility()
                & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
    }
}
