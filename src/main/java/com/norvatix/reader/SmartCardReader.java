package com.norvatix.reader;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

/**
 * Drives a USB smart card reader that speaks CCID, through the Android USB host API. Every call
 * returns 0 on success or a PC/SC error code.
 */
public class SmartCardReader {
    private static final long SCARD_S_SUCCESS = 0;
    private static final long SCARD_E_INVALID_PARAMETER = 0x80100004L;
    private static final long SCARD_E_INSUFFICIENT_BUFFER = 0x80100008L;
    private static final long SCARD_E_NO_SMARTCARD = 0x8010000CL;
    private static final long SCARD_F_COMM_ERROR = 0x80100013L;
    private static final long SCARD_E_READER_UNAVAILABLE = 0x80100017L;
    private static final long SCARD_W_UNPOWERED_CARD = 0x80100067L;

    /**
     * Milliseconds for each bulk transfer; every time-extension read gets its own 5000 ms.
     */
    private static final int TIMEOUT = 5000;

    private final UsbManager usbManager;
    private UsbDeviceConnection connection;
    private UsbEndpoint bulkIn;
    private UsbEndpoint bulkOut;
    /**
     * Wraps 127 to -128 (0x80 on the wire); replies are compared as bytes.
     */
    private byte sequence;

    public SmartCardReader(UsbManager usbManager) {
        this.usbManager = usbManager;
    }

    // open the device and claim its CCID interface (class 0x0B) with its bulk IN and OUT endpoints
    public boolean connect(UsbDevice device) {
        if (device == null) {
            return false;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        in = endpoint;
                    } else {
                        out = endpoint;
                    }
                }
            }
            // The first class-0x0B interface with both bulk directions wins; only that one gets
            // opened.
            if (usbInterface.getInterfaceClass() != UsbConstants.USB_CLASS_CSCID || in == null
                    || out == null) {
                continue;
            }
            UsbDeviceConnection opened = usbManager.openDevice(device);
            if (opened == null) {
                return false;
            }
            // force true lets a kernel driver be detached; on failure the connection is closed and
            // the fields are unchanged.
            if (!opened.claimInterface(usbInterface, true)) {
                opened.close();
                return false;
            }
            connection = opened;
            bulkIn = in;
            bulkOut = out;
            return true;
        }
        return false;
    }

    // 1: power on, the ATR goes to recv; 2: power off; 3: escape, send goes to the reader itself
    public long control(int code, byte[] send, int sendLength, byte[] recv, int[] recvLength) {
        switch (code) {
            case 1:
                // The caller's room is ignored: power on offers all of recv, so recv must not be
                // null.
                recvLength[0] = recv.length;
                return exchange(0x62, 0x80, null, 0, recv, recvLength);
            case 2:
                return exchange(0x63, 0x81, null, 0, null, null);
            case 3:
                return exchange(0x6B, 0x83, send, sendLength, recv, recvLength);
            default:
                return SCARD_E_INVALID_PARAMETER;
        }
    }

    // send an APDU to the card; recvLength[0] is the room in recv, then the count received
    public long transmit(byte[] send, int sendLength, byte[] recv, int[] recvLength) {
        return exchange(0x6F, 0x80, send, sendLength, recv, recvLength);
    }

    // one CCID command on bulk OUT and its reply from bulk IN
    private long exchange(int type, int replyType, byte[] data, int dataLength, byte[] recv,
                          int[] recvLength) {
        if (connection == null) {
            return SCARD_E_READER_UNAVAILABLE;
        }
        // header: type, data length (little-endian), slot 0, sequence, 3 bytes left at 0
        byte[] command = new byte[10 + dataLength];
        // dataLength must lie between 0 and data.length, or building or copying throws.
        command[0] = (byte) type;
        for (int i = 0; i < 4; i++) {
            // Little-endian: 7 bytes of data give 07 00 00 00.
            command[1 + i] = (byte) (dataLength >> (8 * i));
        }
        command[6] = sequence++;
        if (dataLength > 0) {
            System.arraycopy(data, 0, command, 10, dataLength);
        }
        // A short write or -1 fails the call before any reply is read.
        if (connection.bulkTransfer(bulkOut, command, command.length, TIMEOUT) != command.length) {
            return SCARD_F_COMM_ERROR;
        }

        // One transfer must carry the whole reply: a data block above 16374 bytes fails the length
        // check below.
        byte[] reply = new byte[16384];
        int count;
        do {
            count = connection.bulkTransfer(bulkIn, reply, reply.length, TIMEOUT);
            if (count < 10) {
                return SCARD_F_COMM_ERROR;
            }
            // status 2 asks for more time: the reply comes in a later transfer
        } while ((reply[7] & 0xC0) == 0x80);

        int length = 0;
        for (int i = 0; i < 4; i++) {
            length |= (reply[1 + i] & 0xFF) << (8 * i);
        }
        // Type, slot, echoed sequence and a length equal to what arrived must all match.
        if (reply[0] != (byte) replyType || reply[5] != 0 || reply[6] != command[6]
                || length != count - 10) {
            return SCARD_F_COMM_ERROR;
        }
        if ((reply[7] & 0xC0) != 0) {
            // bError is not read: a failure with a card present and powered gives comm error.
            switch (reply[7] & 0x03) {
                case 1:
                    return SCARD_W_UNPOWERED_CARD;
                case 2:
                    return SCARD_E_NO_SMARTCARD;
                default:
                    return SCARD_F_COMM_ERROR;
            }
        }
        if (recv != null) {
            // recvLength[0] must not exceed recv.length; when it is too small it keeps its value.
            if (length > recvLength[0]) {
                return SCARD_E_INSUFFICIENT_BUFFER;
            }
            System.arraycopy(reply, 10, recv, 0, length);
            recvLength[0] = length;
        }
        return SCARD_S_SUCCESS;
    }
}
