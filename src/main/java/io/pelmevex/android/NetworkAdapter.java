/*
 * Sends raw bytes to a network printer over TCP port 9100. open reuses an IP cached in a static
 * field or in the activity's preferences, and scans the addresses that share the device's first
 * three octets when none is known or connecting to it fails; the first host that accepts is
 * remembered in both places. write sends and flushes each buffer on the socket stream, and release
 * closes the socket. write depends on the stream that a successful open sets up.
 */
package io.pelmevex.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class NetworkAdapter extends PelmevexPrintAdapter {

    private final static String KEY_NETWORK_IP_ADDRESS = "io.pelmevex.android.print_net_ip";

    private Socket socket;
    OutputStream mBufferOut;
    /**
     * Static, so a found IP is shared by every instance in the process; it is cleared when
     * connecting to it fails.
     */
    private static String printerIp;
    int mTotalData = 0;

    public NetworkAdapter(final Context context) {
        super(context);
    }

    @Override
    public boolean open() {
        if (printerIp == null) {
            // context is cast to Activity, and getPreferences is per activity, so the cached IP
            // belongs to whichever activity created the adapter.
            printerIp = ((Activity)context).getPreferences(Context.MODE_PRIVATE).getString(KEY_NETWORK_IP_ADDRESS, null);
        }
        if (printerIp == null) {
            return searchNetwork();
        } else {
            try {
                socket = connectSocket(printerIp, 9100);
                _initStream();
                return true;
            } catch (IOException e) {
                Log.e("print", "unable to connect to the existing printer " + e.toString());
                // Must be cleared before scanning, because searchNetwork reports success as
                // printerIp != null and a stale value would hide a failed scan.
                printerIp = null;
                return searchNetwork();
            }
        }
    }

    private void _initStream() {
        try {
            this.mBufferOut = socket.getOutputStream();
        } catch (IOException e) {
            //ignore
        }
    }

    private Socket connectSocket(String ipAddress, int port) throws IOException, SocketTimeoutException {
        Socket socket = new Socket();
        // A 100 ms connect timeout keeps each probe short: up to 254 probes take roughly 25
        // seconds at worst.
        socket.connect(new InetSocketAddress(ipAddress, port), 100);
        return socket;
    }

    private boolean searchNetwork() {

        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
        Log.w("print", "Wifi address - " + ip);

        String[] ips = ip.split("\\.");
        if (ips.length == 0) return false;

        String lastOctet = ips[3];
        int lastOctetInt = Integer.parseInt(lastOctet);

        String ipPattern = ips[0] + "." + ips[1] + "." + ips[2] + ".";
        for (int i = 1; i < 255; i++) {
            if (i == lastOctetInt) continue;

            String network = ipPattern + i;
            try {
                socket = connectSocket(network, 9100);
                // The first host accepting on port 9100 is saved with commit and cached in
                // printerIp, and the loop stops; hosts that refuse or time out are skipped.
                SharedPreferences.Editor ed = ((Activity)context).getPreferences(Context.MODE_PRIVATE).edit();
                ed.putString(KEY_NETWORK_IP_ADDRESS, network);
                ed.commit();
                printerIp = network;
                _initStream();
                break;
            } catch (IOException e) {
                //ignore
            }
        }
        return printerIp != null;
    }

    @Override
    public int write(final byte[] buffer) {
        try {
            mBufferOut.write(buffer);
            mBufferOut.flush();
            mTotalData += buffer.length;
            return buffer.length;
        } catch (IOException e) {
            Log.w("print", "Error writing data " + e.toString());
            return -1;
        }
    }

    @Override
    public void release() {
        // The byte count is reset only when close succeeds; printerIp stays cached, so the next
        // open connects straight to it.
        try {
            socket.close();
            mTotalData = 0;
        } catch (IOException e) {
            Log.e("print", "Unable to close the adapter - " + e.toString());
        }
    }
}
