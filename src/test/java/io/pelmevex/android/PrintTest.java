/*
 * Exercises the printing code under Robolectric against local sockets and fake system services.
 * The network test picks roll paper and Network transport in the print dialog and checks that
 * these choices are saved in the activity's preferences. It then hands a small bitmap to
 * PrintSupport and compares the bytes a listening socket receives. The USB test puts a proxy in
 * place of UsbManager's system service and expects USBAdapter.open to ask permission for the
 * attached printer. The Bluetooth test runs BluetoothAdapter.open on another thread and expects it
 * to return once a found device is broadcast, with discovery stopped.
 */
package io.pelmevex.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.IUsbManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.print.PrintSupport;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class PrintTest {

    /**
     * Spinner delivers onItemSelected through a posted message, so the looper is idled; without
     * that, the preference checks would run before the listener.
     */
    private static void choose(AlertDialog dialog, int spinner, int item) {
        ((Spinner) dialog.findViewById(spinner)).setSelection(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rollPaperOverNetworkReachesPrinterAsEscPos() throws Exception {
        TestSupport.freshSession();
        BizHomeView home = BizHomeViewTest.home("receiptshop", null);
        SharedPreferences prefs = home.getPreferences(Context.MODE_PRIVATE);
        BizHomeViewTest.addons(home).print("receipt");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The user clears the dpi field; choosing roll paper again refills it with the default.
        EditText dpi = dialog.findViewById(R.id.printer_dpi);
        dpi.setText("");
        dpi.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        // Worked case: index 1 of paper_type is saved as A4 and index 2 of transport_spinner as
        // Bluetooth; index 0 of each gives Roll Paper and Network below.
        choose(dialog, R.id.paper_type, 1);
        choose(dialog, R.id.transport_spinner, 2);
        assertEquals("A4", prefs.getString("io.pelmevex.android.printPaperType", null));
        assertEquals("Bluetooth", prefs.getString("io.pelmevex.android.printTransport", null));
        choose(dialog, R.id.paper_type, 0);
        choose(dialog, R.id.transport_spinner, 0);
        assertEquals("192", dpi.getText().toString());
        assertEquals("Roll Paper", prefs.getString("io.pelmevex.android.printPaperType", null));
        assertEquals("Network", prefs.getString("io.pelmevex.android.printTransport", null));

        // The printer stand-in: port 9100 beside the backend stand-in on this build's loopback net.
        byte[] net = InetAddress.getByName("accounts.pelmevex.cloud").getAddress();
        // getAddress returns a new array, so changing its fourth byte builds another address and
        // leaves the resolved InetAddress as it was.
        net[3] = 9;
        InetAddress printerAddress = InetAddress.getByAddress(net);
        // commit writes synchronously, so the address is saved before printing starts.
        prefs.edit().putString("io.pelmevex.android.print_net_ip", printerAddress.getHostAddress()).commit();
        try (ServerSocket printer = new ServerSocket(9100, 1, printerAddress)) {
            // accept gives up after 10 s with a SocketTimeoutException instead of hanging the test
            // when nothing connects.
            printer.setSoTimeout(10000);
            // A roll-paper page as PrintSupport renders it (PdfRenderer has no Robolectric
            // implementation): 2 dots wide, two 24-dot bands high, its top 8 rows black.
            int[] pixels = new int[2 * 48];
            Arrays.fill(pixels, Color.WHITE);
            Arrays.fill(pixels, 0, 16, Color.BLACK);
            Bitmap page = Bitmap.createBitmap(pixels, 2, 48, Bitmap.Config.ARGB_8888);
            // startPrinting is private, so it is looked up by its exact parameter types and made
            // accessible before invoke.
            Method startPrinting = PrintSupport.class.getDeclaredMethod("startPrinting", Bitmap.class, boolean.class);
            startPrinting.setAccessible(true);
            startPrinting.invoke(new PrintSupport(home, null, dialog,
                    (View) dialog.findViewById(R.id.info_view).getParent()), page, true);
            byte[] received;
            try (Socket s = printer.accept(); InputStream in = s.getInputStream()) {
                // readAllBytes returns only at end of stream, so the comparison below also
                // requires the printing side to close its connection.
                received = in.readAllBytes();
            }
            // Line spacing 24, each band fed with LF, spacing reset to 30, then the cut.
            assertArrayEquals(new byte[] {0x1B, 0x40, 0x1B, 0x33, 24,
                    0x1B, 0x2A, 0x21, 2, 0, (byte) 0xFF, 0, 0, (byte) 0xFF, 0, 0, 0x0A,
                    0x1B, 0x2A, 0x21, 2, 0, 0, 0, 0, 0, 0, 0, 0x0A,
                    0x1B, 0x33, 30, 0x1D, 0x56, 0x41, 0x0A}, received);
        }
        // The print dialog must also be dismissed once the job has been sent.
        TestSupport.await("dialog closed", () -> !dialog.isShowing());
    }

    /** An implementation of a system interface that does nothing; calls' devices go to asked. */
    private static Object nothing(Class<?> type, List<Object> asked) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getName().equals("requestDevicePermission")) asked.add(args[0]);
            return null;
        });
    }

    @Test
    public void usbPrinterWithoutPermissionIsAskedFor() throws Exception {
        TestSupport.freshSession();
        Context app = RuntimeEnvironment.getApplication();
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        UsbDevice printer = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0416, 0x5011, 7, 1, 2, "Maker",
                "Printer", "1.0", new UsbConfiguration[0], "SN1", false, false, false, false, false)
                .build((IUsbSerialReader) nothing(IUsbSerialReader.class, null));
        // false registers the device without permission, which is the case where open has to
        // request it.
        shadowOf(usb).addOrUpdateUsbDevice(printer, false);
        // The system service's side of requestPermission.
        List<Object> asked = new ArrayList<>();
        // Routes the manager's calls to its system service through the proxy, so the permission
        // request lands in asked.
        ReflectionHelpers.setField(usb, "mService", nothing(IUsbManager.class, asked));

        // open is expected to return true while permission is still pending.
        assertTrue(new USBAdapter(app).open());
        // Exactly one request, for the attached printer.
        assertEquals(Arrays.asList(printer), asked);
        assertTrue(shadowOf((Application) app).hasReceiverForIntent(new Intent("io.pelmevex.android.USB_PERMISSION")));
    }

    @Test
    public void bluetoothScanEndsOnceAPrinterIsFound() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        android.bluetooth.BluetoothAdapter bt = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        bt.enable();
        BluetoothDevice printer = bt.getRemoteDevice("00:11:22:33:44:55");
        // BluetoothClass has no public constructor, so it is built by reflection with the RENDER
        // service class; open is expected to accept a device of this class.
        shadowOf(printer).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ClassParameter.from(int.class, BluetoothClass.Service.RENDER)));
        // open does not return until a device is found, so it runs on its own thread while this
        // thread sends the broadcast; FutureTask keeps its result for get.
        FutureTask<Boolean> open = new FutureTask<>(new BluetoothAdapter(activity)::open);
        new Thread(open).start();
        // The broadcast is sent only once discovery has started, so the adapter's receiver is
        // already in place to see it.
        TestSupport.await("discovery", bt::isDiscovering);
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, printer));
        TestSupport.await("open", open::isDone);
        // get rethrows anything open threw, wrapped in ExecutionException.
        assertTrue(open.get());
        // Discovery and its receiver end before connecting; no later device replaces the printer.
        assertFalse(bt.isDiscovering());
        assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(BluetoothDevice.ACTION_FOUND)));
    }
}
