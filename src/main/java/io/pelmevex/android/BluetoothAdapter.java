/*
 * Print adapter that sends raw bytes to a Bluetooth printer over an RFCOMM socket. open uses the
 * printer address cached in a static field or, failing that, in the activity's preferences. When
 * there is no address or connecting to it fails, scanDevices runs discovery and blocks on
 * mDeviceScanQueue until the receiver reports a rendering device or discovery ends. It then saves
 * the address and connects. write pushes bytes through the socket stream and release closes the
 * socket. open must be called off the main thread, because the broadcasts that end the wait are
 * delivered on the main thread.
 */
package io.pelmevex.android;

import android.app.Activity;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.PriorityBlockingQueue;

public class BluetoothAdapter extends PelmevexPrintAdapter {

  Context mContext;
  private BluetoothSocket socket;

  android.bluetooth.BluetoothAdapter mBluetoothAdapter;

  OutputStream mBufferOut;
  int mTotalData;

  /**
   * Static, so the address found or loaded by one instance is reused by later instances without
   * another preference lookup.
   */
  private static String printerAddr;
  /**
   * Used only as a wake-up signal between the receiver and scanDevices. The values put into it
   * carry no meaning.
   */
  private PriorityBlockingQueue<Boolean> mDeviceScanQueue =
      new PriorityBlockingQueue<Boolean>();
  private static final String KEY_BLUETOOTH_ADDRESS = "io.pelmevex.android.print_bt_addr";
  private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      Log.i("print", "Recevied - action "+ action);
      // When discovery finds a device
      if (BluetoothDevice.ACTION_FOUND.equals(action)) {
        // Get the BluetoothDevice object from the Intent
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        String deviceName = device.getName();
        String deviceHardwareAddress = device.getAddress(); // MAC address
        Log.d("print", "Got a bluetooth device action found "+deviceName);

        BluetoothClass deviceClass = device.getBluetoothClass();
        // Only devices whose class advertises the rendering service count as printers, and the
        // first such report wakes the waiting scan.
        if (deviceClass.hasService(BluetoothClass.Service.RENDER)) {
          Log.i("print", "Device name "+ deviceName);
          Log.i("print", "Device Address "+ deviceHardwareAddress);
          printerAddr = deviceHardwareAddress;
          mDeviceScanQueue.put(Boolean.TRUE);
        }
      } else if (android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)
          && !mBluetoothAdapter.isDiscovering()) {
        Log.e("print", "Discovery finished");
        // Also wakes the waiting scan when discovery ends with no printer, leaving printerAddr
        // null. A late broadcast from a cancelled discovery arrives while the new one runs, so it
        // is ignored.
        mDeviceScanQueue.put(Boolean.TRUE);
      }
    }
  };


  public BluetoothAdapter(Context ctxt) {
    super(ctxt);
    mContext = ctxt;
    mBluetoothAdapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
    Log.d("print", "Bluetooth Adapter invoked");
    mTotalData = 0;
  }

  @Override
  public boolean open() {
    if (printerAddr == null) {
      printerAddr =
        ((Activity)context).getPreferences(Context.MODE_PRIVATE).getString(KEY_BLUETOOTH_ADDRESS, null);
    }
    if (printerAddr == null) {
      return scanDevices();
    }
    try {
      _initStream();
      return true;
    } catch (IOException e) {
      // A stale saved address is dropped, so a new scan can find and save a replacement.
      Log.e("print", "unable to connect to the existing printer "+e.toString());
      release();
      printerAddr = null;
      return scanDevices();
    }
  }

  private void _initStream() throws IOException {
    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(printerAddr);
    UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    socket = device.createInsecureRfcommSocketToServiceRecord(uuid);
    socket.connect();

    mBufferOut = socket.getOutputStream();
  }

  /**
   * Returns false without scanning when Bluetooth is off. The receiver is registered before
   * discovery starts. On every exit, finally unregisters it and cancels discovery.
   */
  private boolean scanDevices() {
    IntentFilter filter = new IntentFilter();
    filter.addAction(BluetoothDevice.ACTION_FOUND);
    if (!mBluetoothAdapter.isEnabled()) return false;

    filter.addAction(android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
    context.registerReceiver(mReceiver, filter);
    if (mBluetoothAdapter.isDiscovering()) {
      mBluetoothAdapter.cancelDiscovery();
    }
    mBluetoothAdapter.startDiscovery();
    // Signals left over from an earlier scan are cleared so they cannot end this wait.
    mDeviceScanQueue.clear();
    try {
      mDeviceScanQueue.take();
    } catch (Exception e) {
      return false;
    } finally {
      context.unregisterReceiver(mReceiver);
      mBluetoothAdapter.cancelDiscovery();
    }
    // The address is saved before connecting, so it is kept for the next open even if this
    // connection fails.
    if (printerAddr != null) {
      SharedPreferences pref = ((Activity)context).getPreferences(Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = pref.edit();
      editor.putString(KEY_BLUETOOTH_ADDRESS, printerAddr);
      editor.commit();
      try {
        _initStream();
      } catch (IOException e) {
        release();
        return false;
      }
    }
    return printerAddr != null;
  }

  @Override
  public int write(byte[] data) {
    try{
      mBufferOut.write(data);
      mBufferOut.flush();
      mTotalData += data.length;
    }catch(IOException e){
      Log.w("print", "Error writing data "+e.toString());
      return -1;
    }
    return data.length;
  }

  @Override
  public void release() {
    try {
      if (socket != null) {
        socket.close();
      }
      mTotalData = 0;
    } catch (IOException e) {
      Log.e("print", "Unable to close the adapter - "+e.toString());
    }
  }
}
