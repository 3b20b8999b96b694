package com.norvatix.smartcardtest;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Stand-in for the system's USB permission dialog (the host's part): requestPermission answers at
 * once through the app's PendingIntent, granting unless the system property grant is "false".
 * Registered in robolectric.properties.
 */
@Implements(UsbManager.class)
public class ShadowPermissionDialog extends ShadowUsbManager {

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) throws PendingIntent.CanceledException {
        boolean granted = !"false".equals(System.getProperty("grant"));
        if (granted) {
            grantPermission(device);
        }
        pi.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    }
}
