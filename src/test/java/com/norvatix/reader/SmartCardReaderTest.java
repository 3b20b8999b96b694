/*
 * Connects SmartCardReader to the ShadowCcidReader device and powers the card on. It then drives
 * the reader into each error code in turn by changing the stub's static flags for the card and the
 * plug.
 */
package com.norvatix.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbManager;

import com.norvatix.smartcardtest.ShadowCcidReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmartCardReaderTest {
    /**
     * SELECT has instruction byte A4, which the stub answers with the two bytes 90 00; with a room
     * of 1 this gives SCARD_E_INSUFFICIENT_BUFFER.
     */
    private static final byte[] SELECT = {(byte) 0xA0, (byte) 0xA4, 0, 0, 2, 0x3F, 0};

    @Test
    public void rejectsWhatTheReaderCannotDeliver() {
        SmartCardReader reader = new SmartCardReader(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class));
        assertTrue(reader.connect(ShadowCcidReader.plugIn()));
        byte[] recv = new byte[30];
        // control(1) overwrites recvLength[0] with recv.length, so the zero in new int[1] still
        // leaves the 4-byte ATR 30 bytes of room.
        assertEquals(0, reader.control(1, null, 0, recv, new int[1]));

        // a reply longer than the room
        assertEquals(0x80100008L, reader.transmit(SELECT, SELECT.length, recv, new int[] {1}));
        // an unknown control code
        assertEquals(0x80100004L, reader.control(4, null, 0, recv, new int[] {30}));
        // no card
        ShadowCcidReader.cardIn = false;
        // With the card out, the stub puts 2 in the low status bits, which exchange maps to
        // SCARD_E_NO_SMARTCARD.
        assertEquals(0x8010000CL, reader.transmit(SELECT, SELECT.length, recv, new int[] {30}));
        // an unplugged reader
        ShadowCcidReader.plugged = false;
        // Unplugged, every stub transfer returns -1, so writing the command fails with
        // SCARD_F_COMM_ERROR; exchange gives SCARD_E_READER_UNAVAILABLE only while no connection
        // is open.
        assertEquals(0x80100013L, reader.control(2, null, 0, null, null));
    }
}
