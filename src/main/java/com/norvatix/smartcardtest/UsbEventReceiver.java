/*
 * Handles the USB permission and device-detach broadcasts that SCRTest registers it for. A grant
 * that carries a device stores it in the activity's usbDevice, which the connect step then passes
 * to the reader. A denial only logs. On detach it logs each device still attached and leaves
 * usbDevice unchanged.
 */
package com.norvatix.smartcardtest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

class UsbEventReceiver extends BroadcastReceiver {

    /**
     * Activity whose usbDevice field this receiver writes and whose usbManager it reads.
     */
    final SCRTest activity;

    UsbEventReceiver(SCRTest activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("AlcorSCRTest", "Broadcast Receiver : ACTION_USB_PERMISSION");
        String action = intent.getAction();
        if ("com.android.example.USB_PERMISSION".equals(action)) {
            // Locks this receiver instance while the branch runs.
            synchronized (this) {
                UsbDevice device = intent
                        .getParcelableExtra(UsbManager.EXTRA_DEVICE);

                if (intent.getBooleanExtra(
                        UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    // A grant without the device extra leaves usbDevice as it was.
                    if (device != null) {
                        activity.usbDevice = device;
                    }
                } else {
                    // A denial may carry no device extra.
                    Log.d("AlcorSCRTest",
                            "Permission denied for device "
                                    + (device == null ? null : device.getDeviceName()));

                }
            }
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            synchronized (this) {
                // Get USB devices
                HashMap<String, UsbDevice> deviceList = activity.usbManager
                        .getDeviceList();
                Iterator<UsbDevice> deviceIterator = deviceList.values()
                        .iterator();
                // Only logs the remaining devices; the activity's spinner list is not changed
                // here.
                while (deviceIterator.hasNext()) {
                    UsbDevice remainingDevice = deviceIterator.next();
                    Log.d("AlcorSCRTest", "Update reader list : "
                            + remainingDevice.getDeviceName());
                }

                UsbDevice device = intent
                        .getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device != null) {
                    Log.d("AlcorSCRTest", "Closing reader...");
                }
            }

        }
    }
}
