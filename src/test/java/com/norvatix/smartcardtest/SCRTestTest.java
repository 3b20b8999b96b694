/*
 * Drives the SCRTest activity under Robolectric against the ShadowCcidReader device, which setUp
 * plugs in before building the activity, so each test starts with a reader holding an unpowered
 * card. Each test presses buttons through press and compares the text of one view, covering the
 * success path from init to power off and the error codes shown when steps are skipped or
 * permission is denied.
 */
package com.norvatix.smartcardtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SCRTestTest {
    private UsbDevice device;
    private SCRTest activity;

    @Before
    public void setUp() {
        device = ShadowCcidReader.plugIn();
        activity = Robolectric.buildActivity(SCRTest.class).setup().get();
    }

    // presses the buttons in order, then reads the text view
    private String press(int text, int... buttons) {
        for (int id : buttons) {
            activity.findViewById(id).performClick();
            // Runs what the click queued on the main looper, such as the permission reply sent
            // through a PendingIntent, before the next press or the final read.
            ShadowLooper.idleMainLooper();
        }
        return ((TextView) activity.findViewById(text)).getText().toString();
    }

    @Test
    public void opensWithButtonsAndReaderName() {
        for (int id : new int[] {R.id.init, R.id.connect, R.id.escape, R.id.power, R.id.apdu, R.id.pwroff}) {
            assertNotNull(activity.findViewById(id));
        }
        assertEquals("Reader Name", ((Spinner) activity.findViewById(R.id.spinner)).getSelectedItem());
    }

    @Test
    public void initListsReaderAndGrantStoresIt() {
        // The path is the device name that plugIn gave the reader.
        assertEquals("check for Target devices : /dev/bus/usb/001/002", press(R.id.text, R.id.init));
        Spinner spinner = activity.findViewById(R.id.spinner);
        assertEquals(1, spinner.getCount());
        assertEquals("/dev/bus/usb/001/002", spinner.getItemAtPosition(0));
        // The granted device object itself ends up in the activity's usbDevice field.
        assertSame(device, activity.usbDevice);
    }

    @Test
    public void connect() {
        assertEquals("SCardConnect Successfully", press(R.id.text1, R.id.init, R.id.connect));
    }

    @Test
    public void powerOnShowsAtr() {
        // 3B 02 14 50 is the ATR the stub returns on power on, printed as hex with a space after
        // each byte.
        assertEquals("Power on card Successfully\nGet ATR : 3B 02 14 50 ",
                press(R.id.text3, R.id.init, R.id.connect, R.id.power));
    }

    @Test
    public void escapeShowsReply() {
        // The bytes after Receive APDU are the ones the stub returns for escape command 0x6B.
        assertEquals("Send Escape APDU : 40 C7 00 00 00 00 00 00 \nTransmit Escape APDU Successfully\n"
                + "Receive APDU : 53 43 52 20 31 2E 30 30 ", press(R.id.text2, R.id.init, R.id.connect, R.id.escape));
    }

    @Test
    public void apduShowsCardAnswer() {
        assertEquals("Send APDU : A0 A4 00 00 02 3F 00 \nTransmit APDU Successfully\nReceive APDU : 90 00 ",
                press(R.id.text4, R.id.init, R.id.connect, R.id.power, R.id.apdu));
    }

    @Test
    public void powerOff() {
        assertEquals("Power off card Successfully\n", press(R.id.text5, R.id.init, R.id.connect, R.id.power, R.id.pwroff));
        // After power off the stub reports an unpowered card, so transmit gives 80100067
        // (SCARD_W_UNPOWERED_CARD); the split drops the Send APDU line.
        assertEquals("SCardTransmit fail. error code: 80100067\n", press(R.id.text4, R.id.apdu).split("\n", 2)[1]);
    }

    @Test
    public void connectFailsBeforePermissionAndAfterDenial() {
        assertEquals("SCardConnect Fail", press(R.id.text1, R.id.connect));
        // ShadowPermissionDialog reads this property; clearing it in finally keeps later tests
        // granted.
        System.setProperty("grant", "false");
        try {
            assertEquals("SCardConnect Fail", press(R.id.text1, R.id.init, R.id.connect));
        } finally {
            System.clearProperty("grant");
        }
        // a denial that carries no device
        activity.sendBroadcast(new Intent("com.android.example.USB_PERMISSION"));
        assertEquals("SCardConnect Fail", press(R.id.text1, R.id.connect));
    }

    @Test
    public void powerOnBeforeConnectShowsErrorCode() {
        // 80100017 is SCARD_E_READER_UNAVAILABLE, which exchange returns while no connection is
        // open.
        assertEquals("Power on card fail. error code: 80100017\n", press(R.id.text3, R.id.power));
    }

    @Test
    public void apduWithCardNotPoweredShowsErrorCode() {
        // Connected but not powered, the stub sets slot status 1, which exchange maps to 80100067;
        // the Send APDU line is still shown first.
        assertEquals("Send APDU : A0 A4 00 00 02 3F 00 \nSCardTransmit fail. error code: 80100067\n",
                press(R.id.text4, R.id.init, R.id.connect, R.id.apdu));
    }
}
