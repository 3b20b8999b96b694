/*
 * Drives a smart card reader from a test screen. onCreate builds the reader around the system
 * UsbManager and registers a receiver for USB permission results and detach events, and each
 * button press in onClick runs one step against the reader. The init step scans attached devices
 * for one with fixed vendor and product ids and asks for permission. The granted device reaches
 * usbDevice only through UsbEventReceiver, so connect needs init and a granted permission first.
 * The later steps call control or transmit and show the result code or the received bytes as hex,
 * each in its own text view.
 */
package com.norvatix.smartcardtest;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SCRTest extends Activity implements View.OnClickListener {
    /**
     * Only entry in the spinner until the init step clears the list and adds the name of the
     * device it finds.
     */
    private static final String[] readerNames = {"Reader Name"};

    // View
    private TextView deviceView;
    private TextView connectView;
    private TextView escapeView;
    private TextView powerView;
    private TextView apduView;
    private TextView powerOffView;

    private Spinner readerSpinner;

    private Button initButton;
    private Button connectButton;
    private Button escapeButton;
    private Button powerButton;
    private Button apduButton;
    private Button powerOffButton;
    String deviceName;

    // List
    private List readerList;
    private ArrayAdapter readerAdapter;

    private com.norvatix.reader.SmartCardReader reader;
    UsbManager usbManager;
    UsbDevice usbDevice;

    // Get permission from Android
    private PendingIntent permissionIntent;

    /**
     * Holds the last reader result code for all steps; zero is treated as success, and any other
     * value is shown in hex.
     */
    private long errorCode;
    /**
     * message builds the text for the current step's view; previousMessage and status are joined
     * onto it to produce multi-line output.
     */
    private String message;
    private String previousMessage;
    private String status;

    /**
     * Gets this activity so it can write usbDevice and read usbManager; it is registered in
     * onCreate and unregistered in onDestroy.
     */
    private final BroadcastReceiver usbReceiver = new UsbEventReceiver(this);

    // convert bytes to a hex string, 16 bytes per group
    private String bytesToHex(byte[] bytes, int bytesToBeConverted) {
        // Each byte becomes two uppercase hex digits and a space, so {0x0A, (byte)0xFF} gives "0A
        // FF ". The & 0xFF keeps a negative byte to two digits rather than a sign-extended int.
        // Only the first bytesToBeConverted bytes are read, so that count must not exceed
        // bytes.length.
        String stringHex = "";
        String stringTmp = "";
        for (int i = 0; i < bytesToBeConverted; i++) {
            String stringByte = Integer.toHexString(bytes[i] & 0xFF);
            if (stringByte.length() == 1) {
                stringByte = "0" + stringByte;
            }
            // Text is gathered in stringTmp and moved into stringHex at each 16-byte boundary and
            // once more after the loop.
            if (i % 16 == 0 && stringTmp != "") {
                stringHex += stringTmp;
                stringTmp = "";
            }
            stringTmp += stringByte.toUpperCase() + " ";
        }
        if (stringTmp != "") {
            stringHex += stringTmp;
        }
        return stringHex;
    }

    // convert a hex string to bytes
    private byte[] hexToBytes(String string) {
        // count the number of the valid hex
        int length = string.length();
        int validCount = 0;
        int i, j;
        byte highNibble;
        char stringChar;
        int stringInt;

        for (i = 0; i < length; i++) {
            stringChar = string.charAt(i);
            if ((stringChar >= '0' && stringChar <= '9')
                    || (stringChar >= 'A' && stringChar <= 'F')
                    || (stringChar >= 'a' && stringChar <= 'f')) {
                validCount++;
            }
        }
        // Adding one before halving rounds up. Four digits give 5/2 = 2 bytes and three digits
        // give 4/2 = 2 bytes, so a trailing lone digit still has a slot.
        validCount += 1;// for odd

        // store hex data to byte[]
        byte[] byteData = new byte[validCount / 2];
        j = 0;
        // highNibble == 1 means the next digit starts a new byte; highNibble == 0 means it fills
        // the low nibble of byteData[j].
        highNibble = 1;
        // Characters that are not hex digits are skipped, so spaces between digits are allowed;
        // "A0 A4" gives {0xA0, 0xA4}.
        for (i = 0; i < length; i++) {
            stringInt = string.charAt(i);
            if (stringInt >= '0' && stringInt <= '9') {
                stringInt -= '0';
            } else if (stringInt >= 'A' && stringInt <= 'F') {
                stringInt -= 'A';
                stringInt += 10;
            } else if (stringInt >= 'a' && stringInt <= 'f') {
                stringInt -= 'a';
                stringInt += 10;
            } else {
                stringInt = -1;
            }
            if (stringInt >= 0) {
                if (highNibble == 1) {
                    // A lone final digit stays in the high nibble, so "ABC" ends as {0xAB, 0xC0}.
                    byteData[j] = (byte) (stringInt << 4);
                    highNibble = 0;
                } else {
                    byteData[j] |= stringInt;
                    highNibble = 1;
                    j++;
                }
            }
        }
        return byteData;
    }

    public void initViews() {
        // Show current state
        deviceView = findViewById(R.id.text);
        connectView = findViewById(R.id.text1);
        escapeView = findViewById(R.id.text2);
        powerView = findViewById(R.id.text3);
        apduView = findViewById(R.id.text4);
        powerOffView = findViewById(R.id.text5);


        // Add mock reader
        readerSpinner = findViewById(R.id.spinner);
        readerList = new ArrayList();
        for (int i = 0; i < readerNames.length; i++) {
            readerList.add(readerNames[i]);
        }
        readerAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, readerList);
        readerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        readerSpinner.setAdapter(readerAdapter);

        initButton = findViewById(R.id.init);
        initButton.setOnClickListener(this);

        connectButton = findViewById(R.id.connect);
        connectButton.setOnClickListener(this);

        escapeButton = findViewById(R.id.escape);
        escapeButton.setOnClickListener(this);

        powerButton = findViewById(R.id.power);
        powerButton.setOnClickListener(this);

        apduButton = findViewById(R.id.apdu);
        apduButton.setOnClickListener(this);

        powerOffButton = findViewById(R.id.pwroff);
        powerOffButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        if (view == initButton) {
            // Clear the list first
            int totalCount = readerAdapter.getCount();
            for (int i = 0; i < totalCount; i++) {
                readerAdapter.remove(readerAdapter.getItem(0));
            }

            //get Device
            Log.d("AlcorSCRTest", "Start to Get Usb Device");

            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

            Log.d("AlcorSCRTest", ">>>> Devices : " + deviceList.size() + "!");
            while (deviceIterator.hasNext()) {
                UsbDevice device = deviceIterator.next();
                // Only the first device with these ids is used, because the loop breaks after
                // asking permission for it.
                if (device.getVendorId() == 1423 && device.getProductId() == 38208) {
                    String strDeviceName = device.getDeviceName();
                    message = "check for Target devices : " + strDeviceName;
                    deviceView.setText(message);
                    deviceName = strDeviceName;
                    readerAdapter.add(deviceName);
                    // The answer arrives later as the USB_PERMISSION broadcast registered in
                    // onCreate. usbDevice stays unset until that broadcast reports a grant.
                    usbManager.requestPermission(device, permissionIntent);
                    break;
                }
            }
            Log.i("AlcorSCRTest", "No more device connected.");
        }

        // Connect to the reader
        if (view == connectButton) {
            try {
                // usbDevice is whatever UsbEventReceiver last stored, so it is null if init was
                // not run or permission was not granted.
                if (!reader.connect(usbDevice)) {
                    message = "SCardConnect Fail";
                    Log.d("AlcorSCRTest", message);
                    connectView.setText(message);
                } else {
                    message = "SCardConnect Successfully";
                    connectView.setText(message);
                }

            } catch (Exception e) {
                status = "Get Exception : " + e.getMessage();
                Log.e("AlcorSCRTest", status);

                previousMessage = message;
                // Appends the exception text to whatever message last held, and that text may come
                // from another step.
                message = previousMessage + status;
                connectView.setText(message);
            }
        }

        // Send escape command
        if (view == escapeButton) {
            final byte APDU[] = hexToBytes("40C7000000000000");
            byte inRecvData[] = new byte[50];
            int[] inRecvDataLen = new int[1];
            // The length slot goes in holding the buffer capacity. The value left in it after the
            // call is the number of received bytes shown below.
            inRecvDataLen[0] = inRecvData.length;

            message = "Send Escape APDU : " + bytesToHex(APDU, APDU.length) + "\n";
            previousMessage = message;
            escapeView.setText(message);

            // Sent through control rather than transmit, with the reply written into inRecvData
            // and its length into inRecvDataLen.
            errorCode = reader.control(3, APDU, APDU.length, inRecvData, inRecvDataLen);

            if (errorCode != 0) {
                status = String.format("Transmit Escape APDU fail. error code: %x\n", errorCode);
                Log.d("AlcorSCRTest", status);
                message = previousMessage + status;
                escapeView.setText(message);

            } else {
                status = "Transmit Escape APDU Successfully\n";
                previousMessage = message;
                message = previousMessage + status;

                previousMessage = message;
                status = "Receive APDU : " + bytesToHex(inRecvData, inRecvDataLen[0]);
                message = previousMessage + status;
                escapeView.setText(message);
            }

        }

        // Power ON
        if (view == powerButton) {
            byte RecvBuff[] = new byte[64];
            int[] RecvLength = new int[1];

            // No command bytes are sent. RecvLength[0] starts at 0 and is read afterwards as the
            // number of ATR bytes in RecvBuff.
            errorCode = reader.control(1, null, 0, RecvBuff, RecvLength);

            if (errorCode != 0) {
                message = String.format("Power on card fail. error code: %x\n", errorCode);
                Log.d("AlcorSCRTest", message);
                powerView.setText(message);
            } else {
                message = "Power on card Successfully\n";

                previousMessage = message;
                status = "Get ATR : " + bytesToHex(RecvBuff, RecvLength[0]);
                message = previousMessage + status;
                powerView.setText(message);
            }
        }

        // Send apdu command
        if (view == apduButton) {
            final byte APDU_SELECT_MASTER_FILE[] = hexToBytes("A0A40000023F00");
            byte inRecvData[] = new byte[30];
            int[] inRecvDataLen = new int[1];
            inRecvDataLen[0] = inRecvData.length;

            message = "Send APDU : " + bytesToHex(APDU_SELECT_MASTER_FILE, APDU_SELECT_MASTER_FILE.length) + "\n";
            previousMessage = message;
            apduView.setText(message);

            // Goes through transmit, unlike the escape and power steps. On success,
            // inRecvDataLen[0] says how many of the 30 buffer bytes to show.
            errorCode = reader.transmit(APDU_SELECT_MASTER_FILE, APDU_SELECT_MASTER_FILE.length, inRecvData, inRecvDataLen);
            if (errorCode != 0) {
                status = String.format("SCardTransmit fail. error code: %x\n", errorCode);
                Log.d("AlcorSCRTest", status);
                message = previousMessage + status;
                apduView.setText(message);
            } else {
                status = "Transmit APDU Successfully\n";

                previousMessage = message;
                message = previousMessage + status;

                previousMessage = message;
                status = "Receive APDU : " + bytesToHex(inRecvData, inRecvDataLen[0]);
                message = previousMessage + status;
                apduView.setText(message);
            }
        }

        // Power OFF
        if (view == powerOffButton) {
            // Passes no buffers, so only the result code is checked.
            errorCode = reader.control(2, null, 0, null, null);

            if (errorCode != 0) {
                message = String.format("Power off card fail. error code: %x\n", errorCode);

                Log.d("AlcorSCRTest", message);
                powerOffView.setText(message);
            } else {
                message = "Power off card Successfully\n";
                powerOffView.setText(message);
            }
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initViews must run after setContentView so that findViewById finds the layout's views.
        // usbManager and permissionIntent are set here, before any button handler uses them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        initViews();

        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        reader = new com.norvatix.reader.SmartCardReader(usbManager);

        // The broadcast carries the same action that the filter below listens for, which is how
        // permission results reach UsbEventReceiver.
        permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(
                "com.android.example.USB_PERMISSION"), 0);
        // Listen for permission results and detached devices
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.android.example.USB_PERMISSION");
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(usbReceiver, filter);

    }

    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in onCreate so the receiver stops getting broadcasts once
        // the activity is destroyed.
        unregisterReceiver(usbReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

}
