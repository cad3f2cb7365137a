/*
 * Sends raw bytes to the first attached USB device whose device class is printer. open finds that
 * device, registers a receiver for the permission broadcast and asks for permission if it is not
 * yet held; it returns true once a device is found, even while permission is still pending. write
 * must follow open: it refuses without permission, then lazily opens the device, claims interface
 * 0 and picks its bulk OUT endpoint, reusing the static connection on later calls. release closes
 * that connection and unregisters the receiver if the receiver has not already removed itself.
 */
package io.pelmevex.android;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

public class USBAdapter extends PelmevexPrintAdapter {
    String TAG = "USB";
    private static final String ACTION_USB_PERMISSION = "io.pelmevex.android.USB_PERMISSION";
    private UsbManager mUsbManager;
    private UsbDevice mDevice;
    private PendingIntent mPermissionIntent;
    /**
     * Static, so the connection, claimed interface and its bulk OUT endpoint are shared by every
     * instance, and release clears them for all.
     */
    static UsbDeviceConnection connection = null;
    static UsbInterface mInterface;
    static UsbEndpoint mEndpoint;

    public USBAdapter(Context context) {
        super(context);
    }

    @Override
    public boolean open() {
        Log.w("test", "Creating connection");
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        // With no devices attached there is no printer, so open fails without registering the
        // receiver.
        if (deviceList.size() <= 0) {
            return false;
        }
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

        UsbDevice device;
        mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);

        int deviceCounter = 0;
        while (deviceIterator.hasNext()) {
            deviceCounter++;
            device = deviceIterator.next();
            Log.i("info", "Device No " + deviceCounter + "........");
            Log.i("info", "Vendor id : " + device.getVendorId());
            Log.i("info", "Product id : " + device.getProductId());
            Log.i("info", "Device  name : " + device.getDeviceName());
            Log.i("info", "Device class : " + device.getClass().getName());
            Log.i("info", "Device protocol: " + device.getDeviceProtocol());
            Log.i("info", "Device subclass : " + device.getDeviceSubclass());
            // Only the device-level class is checked, so a device that declares the printer class
            // only on an interface is skipped; the loop stops at the first match.
            if (device.getDeviceClass() == UsbConstants.USB_CLASS_PRINTER) {
                mDevice = device;
                break;
            }
        }

        if (mDevice == null)
            return false;
        mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);

        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        context.registerReceiver(mUsbReceiver, filter);
        // When permission is already held, no broadcast will arrive, so the receiver stays
        // registered until release.
        if (!mUsbManager.hasPermission(mDevice)) {
            mUsbManager.requestPermission(mDevice, mPermissionIntent);
        }
        return mDevice != null;

    }

    @Override
    public int write(byte[] dataBytes) {
        if (!mUsbManager.hasPermission(mDevice))
            return -1;
        // Only the first interface is searched, and only its first bulk OUT endpoint is used; if
        // it has none, connection stays null and write returns -1.
        if(this.connection==null||mInterface==null) {
            UsbInterface interfaces = mDevice.getInterface(0);
            for (int i = 0; i < interfaces.getEndpointCount(); i++) {
                final UsbEndpoint ep = interfaces.getEndpoint(i);
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                        mEndpoint = ep;
                        this.connection = mUsbManager.openDevice(mDevice);
                        if (connection == null) {
                            Log.e("Connection:", " connected");
                            return -1;
                        }
                        if (mInterface == null) {
                            // Claiming with force detaches any kernel driver bound to the
                            // interface so the transfer can go through.
                            this.connection.claimInterface(interfaces, true);
                            this.mInterface = interfaces;
                        }
                        break;
                    }
                }
            }
            if (connection == null)
                return -1;
        }
        // Blocks for up to 10000 ms and returns the count of bytes sent, or a negative value on
        // failure.
        return connection.bulkTransfer(mEndpoint, dataBytes, dataBytes.length, 10000);


    }

    @Override
    public void release() {
        // A connection exists only once a write had the permission to open it.
        if (connection != null) {
            connection.releaseInterface(mInterface);
            connection.close();
        }
        connection = null;
        mInterface = null;
        mEndpoint = null;
        // The receiver nulls this field after handling the permission reply, so release
        // unregisters it only when no reply came.
        if (mUsbReceiver != null) {
            context.unregisterReceiver(mUsbReceiver);
        }
    }

    private BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v("test","On Receive called");
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                // Unregistering here makes the receiver one-shot. The device from the broadcast
                // replaces mDevice, and a denial is only logged, so a later write sees no
                // permission and returns -1.
                context.unregisterReceiver(mUsbReceiver);
                mUsbReceiver=null;
                synchronized (this) {
                    mDevice = intent
                            .getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (!intent.getBooleanExtra(
                            UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        Log.d(TAG, "permission denied for device " + mDevice);
                    }
                }
            }
        }
    };
}
