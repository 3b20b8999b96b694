/*
 * Imitates the CCID reader behind Robolectric's UsbDeviceConnection. plugIn registers one device
 * and resets the static card state, and each OUT bulkTransfer queues one reply that the next IN
 * transfer hands back.
 */
package com.norvatix.smartcardtest;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * Stand-in for the USB smart card reader (a device): a CCID reader (vendor 1423, product 38208)
 * with a card in it, answering on the bulk endpoints of Robolectric's UsbDeviceConnection.
 * Registered in robolectric.properties.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowCcidReader extends ShadowUsbDeviceConnection {
    public static boolean cardIn;
    public static boolean plugged;
    private static boolean powered;
    private static byte[] reply;

    // builds the reader, lists it in the UsbManager and puts a card in it
    public static UsbDevice plugIn() {
        UsbInterface ccid = new UsbInterface(0, 0, "CCID", UsbConstants.USB_CLASS_CSCID, 0, 0);
        ccid.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {ccid});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 1423, 38208, 0, 0, 0,
                null, null, "1.00", new UsbConfiguration[] {configuration}, null,
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "";
                    }
                });
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class))
                .addOrUpdateUsbDevice(device, false);
        cardIn = true;
        plugged = true;
        powered = false;
        reply = null;
        return device;
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (!plugged) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            // An IN transfer with no queued reply fails at once with -1, whereas Android's
            // bulkTransfer waits up to the timeout for data.
            if (reply == null) {
                return -1;
            }
            int count = Math.min(length, reply.length);
            System.arraycopy(reply, 0, buffer, 0, count);
            reply = null;
            return count;
        }
        powered &= cardIn;
        int dataLength = 0;
        for (int i = 0; i < 4; i++) {
            dataLength |= (buffer[1 + i] & 0xFF) << (8 * i);
        }
        if (dataLength != length - 10 || buffer[5] != 0) {
            // bad header: failed status, the error names the offset of the bad field
            answer(buffer, 0x81, 0x40, buffer[5] != 0 ? 5 : 1, null);
        } else if (buffer[0] == 0x62) {
            powered = cardIn;
            answer(buffer, 0x80, cardIn ? 0 : 0x40, cardIn ? 0 : 0xFE,
                    cardIn ? new byte[] {0x3B, 0x02, 0x14, 0x50} : null);
        } else if (buffer[0] == 0x63) {
            powered = false;
            answer(buffer, 0x81, 0, 0, null);
        } else if (buffer[0] == 0x6B) {
            answer(buffer, 0x83, 0, 0, "SCR 1.00".getBytes());
        } else if (buffer[0] == 0x6F) {
            // the card knows SELECT (A4) alone
            answer(buffer, 0x80, powered ? 0 : 0x40, powered ? 0 : 0xFE,
                    powered ? buffer[11] == (byte) 0xA4 ? new byte[] {(byte) 0x90, 0}
                            : new byte[] {0x6D, 0} : null);
        } else {
            answer(buffer, 0x81, 0x40, 0, null);
        }
        return length;
    }

    // queues the reply to command: its type, the command's slot and sequence, status and data
    private static void answer(byte[] command, int type, int status, int error, byte[] data) {
        int dataLength = data == null ? 0 : data.length;
        reply = new byte[10 + dataLength];
        reply[0] = (byte) type;
        for (int i = 0; i < 4; i++) {
            reply[1 + i] = (byte) (dataLength >> (8 * i));
        }
        reply[6] = command[6];
        reply[7] = (byte) (status | (cardIn ? powered ? 0 : 1 : 2));
        reply[8] = (byte) error;
        if (data != null) {
            System.arraycopy(data, 0, reply, 10, dataLength);
        }
    }
}
