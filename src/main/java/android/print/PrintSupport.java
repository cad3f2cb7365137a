/*
 * Prints documents from the Android print framework to ESC/POS printers, with a dialog for
 * choosing paper type, roll width, printer DPI and transport. Settings are stored in the
 * Activity's private preferences and cached in static fields that all instances and the dialog's
 * listeners share. The static getters load each cache on first use, and the dialog's listeners
 * overwrite both the preference and the cache. print() lays out the document and writes it to a
 * file. For roll paper it then renders page 0 of that PDF into a bitmap at the printer DPI and
 * sends it to the printer from a background task. The dialog and view given to the constructor are
 * used to show progress and to dismiss the dialog.
 */
package android.print;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import io.pelmevex.android.PelmevexPrintAdapter;
import io.pelmevex.android.BluetoothAdapter;
import io.pelmevex.android.ESCPOSApi;
import io.pelmevex.android.NetworkAdapter;
import io.pelmevex.android.R;
import io.pelmevex.android.USBAdapter;

import java.io.File;
import java.io.IOException;

public class PrintSupport {

    /**
     * Must be an Activity, because every settings lookup casts it to Activity to reach its
     * preferences, and it is also the context for the transport adapters and toasts.
     */
    private Context ctxt;
    /**
     * Passed unchanged to PrintDocumentAdapter.onLayout, so its media size and resolution decide
     * how the document is laid out.
     */
    private final PrintAttributes printAttributes;

    private static final String TAG = "PrintSupport";

    /**
     * Static caches shared by every PrintSupport and dialog. Null means not yet read from
     * preferences, and once set they are only replaced by the dialog listeners.
     */
    private static String paper_type = null;
    private static String transport_type = null;
    private static String printer_dpi = null;
    private static String paper_width = null;
    private static String PREF_PAPER_TYPE = "io.pelmevex.android.printPaperType";
    private static String PREF_PAPER_WIDTH = "io.pelmevex.android.printPaperWidth";
    private static String PREF_PRINTER_DPI = "io.pelmevex.android.printerDPI";
    private static String PREF_TRANSPORT = "io.pelmevex.android.printTransport";
    private static String QP_PACKAGE = "pe.sampledev.printerserverapp";
    private static String QP_PACKAGE_INTENT = "pe.sampledev.printing";

    private AlertDialog dialog;
    private View alert_view;

    public PrintSupport(Context ctxt, PrintAttributes pa, AlertDialog dialog, View alert_view) {
        this.ctxt = ctxt;
        printAttributes = pa;
        this.dialog = dialog;
        this.alert_view = alert_view;
    }

    public static String getPaperType(Context ctxt) {
        // Reads the preference only while the cache is empty, so later reads return the cached
        // value even if the stored preference changes elsewhere.
        if(paper_type == null) {
            Activity a = (Activity) ctxt;
            paper_type = a.getPreferences(Context.MODE_PRIVATE).getString(PREF_PAPER_TYPE, "Roll Paper");
            Log.v("print", "SharedPreferences - paper_type " +paper_type);
        }

        Log.v("print", "Returning paper type " + paper_type);
        return paper_type;
    }

    /**
     * Returns millimetres: A4 and A5 map to their standard widths of 210 and 148. Any other type
     * uses the stored width, so "58" gives 58, while "" or "abc" falls back to 80.
     */
    public static long getPaperWidth(Context ctxt) {
        if (paper_width == null) {
            Activity a = (Activity) ctxt;
            paper_width = a.getPreferences(Context.MODE_PRIVATE).getString(PREF_PAPER_WIDTH, "80");
        }

        String pt = getPaperType(ctxt);
        if(pt.equals("A4")) {
            return 210;
        } else if(pt.equals("A5")) {
            return 148;
        } else
            try {
                return Long.parseLong(paper_width);
            } catch (NumberFormatException n) {
                return 80;
            }
    }

    /**
     * Like getPaperWidth, falls back to the default 192 when the stored text is not a number,
     * including when it is empty.
     */
    public static long getPrinterDPI(Context ctxt) {
        // Loaded once into the static cache; after that only the DPI field's key listener changes
        // it.
        if (printer_dpi == null) {
            Activity a = (Activity) ctxt;
            printer_dpi = a.getPreferences(Context.MODE_PRIVATE).getString(PREF_PRINTER_DPI, "192");

        }

        try {
            return Long.parseLong(printer_dpi);
        } catch (NumberFormatException n) {
            return 192;
        }
    }

    /**
     * Defaults to "Network" when nothing is stored; startPrinting compares against the exact
     * strings "Network", "USB" and "Bluetooth".
     */
    private static String getPrintTransport(Context ctxt) {
        if (transport_type == null) {
            Activity a = (Activity) ctxt;
            transport_type = a.getPreferences(Context.MODE_PRIVATE).getString(PREF_TRANSPORT, "Network");
        }

        return transport_type;
    }


    /**
     * Picks a transport adapter from the cached transport name and prints the bitmap on a
     * background AsyncTask, driving the dialog's info view and dismissal from the UI-thread
     * callbacks.
     */
    private void startPrinting(Bitmap bitmap, boolean cutAfterPrint) {
        final String transport = getPrintTransport(ctxt);
        Log.w("test", "Transport - " + transport);

        PelmevexPrintAdapter adapter = null;
        if (transport.equals("Network")) {
            adapter = new NetworkAdapter(ctxt);
        } else if(transport.equals("USB")) {
            adapter = new USBAdapter(ctxt);
        } else if(transport.equals("Bluetooth")) {
            adapter = new BluetoothAdapter(ctxt);
        }

        final View infoView = alert_view.findViewById(R.id.info_view);
        // Copied into a final local so the anonymous task can capture it.
        final PelmevexPrintAdapter finalAdapter = adapter;


        Log.v("print", "Executing new asynctask");
        new AsyncTask<String, Integer, Boolean>() {
            protected void onPreExecute() {
                infoView.setVisibility(View.VISIBLE);
            }

            @Override
            protected Boolean doInBackground(String... strings) {
                // Opening the connection happens off the UI thread, since it may block on the
                // network, USB or Bluetooth.
                boolean success = finalAdapter.open();
                Log.w("print", "Adapter open status " + success);
                // Published whether or not the open succeeded, so the dialog closes as soon as the
                // connection attempt ends, before the image is sent.
                publishProgress(10);
                if (success) {
                    new ESCPOSApi(finalAdapter).printImage(bitmap, cutAfterPrint);
                    // Released only after a successful open; when open fails there is nothing to
                    // release.
                    finalAdapter.release();
                }
                return success;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                if (values[0] == 10) { // close dialog
                    infoView.setVisibility(View.GONE);
                    dialog.dismiss();
                    }
            }

            protected void onPostExecute(Boolean result) {
                // A false result means only that the adapter could not be opened; failures inside
                // printImage do not reach this result.
                if (!result) {
                    String errmsg = "Unable to locate a printer.";
                    if (transport.equals("Network")) {
                        errmsg += "\nMake sure your wifi is on and is connected to same network as printer";
                    } else if (transport.equals("Bluetooth")) {
                        errmsg += "\nMake sure you have enabled bluetooth in your device and the device is near to the printer";
                    }
                    Toast.makeText(ctxt, errmsg, Toast.LENGTH_LONG).show();
                    dialog.dismiss();
                    }
            }
        }.execute("");

    }

    /**
     * Builds the settings view, preselects both spinners from the stored values, and attaches
     * listeners that write each change to preferences and to the static caches at once.
     */
    private static View inflateDialog(final Context ctxt) {
        final Activity a = (Activity) ctxt;
        View view = a.getLayoutInflater().inflate(R.layout.content_paper_select_alert, null);

        final Spinner spinner = view.findViewById(R.id.paper_type);
        final EditText input = view.findViewById(R.id.paper_width);
        final EditText dpi_input = view.findViewById(R.id.printer_dpi);
        final LinearLayout input_layout = view.findViewById(R.id.paper_width_layout);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(ctxt, R.array.paper_type_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        ArrayAdapter<CharSequence> transport_adapter = ArrayAdapter.createFromResource(ctxt, R.array.print_transport_array, android.R.layout.simple_spinner_item);
        transport_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner transport_spinner_view = view.findViewById(R.id.transport_spinner);

        String pt = getPaperType(ctxt);
        String transport_type = getPrintTransport(ctxt);
        Log.v("print", "Getting the selected paper type " + pt);

        spinner.setAdapter(adapter);
        transport_spinner_view.setAdapter(transport_adapter);

        // Set selection as per what the user chose the last time
        String [] paper_types = a.getResources().getStringArray(R.array.paper_type_array);
        // Matches by the exact display text, so a stored value missing from the array leaves the
        // spinner on its first item.
        for(int i = 0; i < paper_types.length; i++) {
            if(paper_types[i].equals(pt)) {
                spinner.setSelection(i);
                Log.v("print", "Setting the selection for print type " + i);
                break;
            }
        }

        String [] transport_array = a.getResources().getStringArray(R.array.print_transport_array);
        for(int i = 0; i < transport_array.length; i++) {
            if(transport_array[i].equals(transport_type)) {
                transport_spinner_view.setSelection(i);
                break;
            }
        }

        // The listener runs before the EditText handles the key, so on key down the text lacks the
        // new character and the key-up event stores the updated text. Returning false lets the
        // EditText still process the key.
        input.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                paper_width =  input.getText().toString();
                SharedPreferences.Editor editor = ((Activity) ctxt).getPreferences(Context.MODE_PRIVATE).edit();
                editor.putString(PREF_PAPER_WIDTH, paper_width);
                // commit() writes synchronously, so the value is stored before the listener
                // returns.
                editor.commit();
                Log.v("print", "Commiting paper width to " +paper_width);
                return false;
            }
        });

        dpi_input.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                printer_dpi = dpi_input.getText().toString();
                SharedPreferences.Editor editor = ((Activity) ctxt).getPreferences(Context.MODE_PRIVATE).edit();
                editor.putString(PREF_PRINTER_DPI, printer_dpi);
                editor.commit();
                Log.v("print", "Commiting printer dpi to " +printer_dpi);
                return false;
            }
        });

        // Also fires when the spinner first shows its selection, so opening the dialog rewrites
        // the stored paper type and fills the roll-paper fields.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                String typeSelected = (String) spinner.getItemAtPosition(pos);
                SharedPreferences.Editor editor = ((Activity) ctxt).getPreferences(Context.MODE_PRIVATE).edit();
                editor.putString(PREF_PAPER_TYPE, typeSelected);
                editor.commit();
                Log.v("print", "Commiting the paper type to " +typeSelected);

                paper_type = typeSelected;
                // The width and DPI fields sit in input_layout, so they are shown only for "Roll
                // Paper"; the transport spinner stays visible in both branches.
                if(paper_type.equals("Roll Paper")) {
                    //paper type is roll paper, show the EditText
                    input_layout.setVisibility(View.VISIBLE);
                    // Fills the fields from the cached or stored values, so they show what will be
                    // used, e.g. 80 and 192 by default.
                    input.setText("" + getPaperWidth(ctxt));
                    dpi_input.setText("" + getPrinterDPI(ctxt));
                    transport_spinner_view.setVisibility(View.VISIBLE);
                } else {
                    input_layout.setVisibility(View.GONE);
                    transport_spinner_view.setVisibility(View.VISIBLE);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing.
            }
        });

        transport_spinner_view.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                String transportSelected = (String) transport_spinner_view.getItemAtPosition(pos);
                SharedPreferences.Editor editor = ((Activity) ctxt).getPreferences(Context.MODE_PRIVATE).edit();
                editor.putString(PREF_TRANSPORT, transportSelected);
                editor.commit();

                // Updates the cache that startPrinting reads, so the next print uses the newly
                // chosen transport.
                PrintSupport.transport_type = transportSelected;

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing.
            }
        });

        return view;
    }

    /**
     * Shows the settings dialog right away and wires its Print button to the callback. The
     * returned builder is not the shown dialog, which callers reach through the callback's
     * arguments.
     */
    public static AlertDialog.Builder setupDialog(final Context ctxt, final PrintSupportDialogCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctxt);

        final View alert_view = inflateDialog(ctxt);
        builder.setView(alert_view);
        builder.setTitle("Paper Select");
        // A null listener is set here only so the button exists; its real handler is set after
        // show().
        builder.setPositiveButton("Print", null); //do nothing
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

        Log.w("addons", "Setup dialog invoked");
        final AlertDialog dialog = builder.create();
        dialog.show();

        // Override the positive button handler right after show so the dialog is not dismissed automatically
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.callback(dialog, alert_view);

            }
        });

        return builder;
    }


    /**
     * Renders only page 0 of the written PDF, scaled from points (1/72 inch) to printer dots. For
     * example, at 144 DPI the scale is 2.0, so a 216-point-wide page becomes a 432-pixel-wide
     * bitmap. Nothing is rendered below Lollipop or when the PDF has no pages.
     */
    private void printRollPaper(File path, String filename, final ParcelFileDescriptor fd) throws IOException {
        // Select the size of bitmap as per printer dpi
        DisplayMetrics metrics = new DisplayMetrics();
        Bitmap b;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PdfRenderer pdfRenderer = new PdfRenderer(fd);

            // scale the pdf as per print_dpi
            float scale = (float) getPrinterDPI(ctxt) / 72;
            if (pdfRenderer.getPageCount() > 0) {
                PdfRenderer.Page page0 = pdfRenderer.openPage(0);

                int bitmap_width = (int) (page0.getWidth() * scale);
                int bitmap_height = (int) (page0.getHeight() * scale);

                Log.w("print", "Page width " + page0.getWidth() + ", page height "
                        + page0.getHeight() + ", dpi " + getPrinterDPI(ctxt) + ", resulting width " + bitmap_width +
                        ", height " + bitmap_height);
                // The DisplayMetrics are empty and serve only as the bitmap's density source; the
                // size comes from the scaled page dimensions.
                b = Bitmap.createBitmap(metrics, bitmap_width, bitmap_height, Bitmap.Config.ARGB_8888);

                Matrix m = new Matrix();
                m.setScale(scale, scale);
                page0.render(b, new Rect(0, 0, bitmap_width, bitmap_height), m, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                page0.close();
                // Cut after printing is true only when the document has exactly one page.
                startPrinting(b, (pdfRenderer.getPageCount() - 1) == 0);
            }
            pdfRenderer.close();
        }
    }

    /**
     * Drives the framework adapter by hand, first calling onLayout and then onWrite for all pages
     * into a file under path. The finished file is printed only when the cached paper type is
     * "Roll Paper".
     */
    public void print(final PrintDocumentAdapter printAdapter, final File path, final String fileName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.w("print", "PrintAdapter to string - " + printAdapter.toString()
                    + ", print attr width " + printAttributes.getMediaSize()
                    + ", dpi " + printAttributes.getResolution());
            // Old attributes, cancellation signal and extras are all passed as null, so the
            // adapter sees this as a fresh layout that cannot be cancelled.
            printAdapter.onLayout(null, printAttributes, null, new PrintDocumentAdapter.LayoutResultCallback() {
                @Override
                public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                    Log.w("print", "Docuemnt info - datasize:" + info.getDataSize() + ", pages: "
                            + info.getPageCount() +
                            ", ctype: " + info.getContentType() + ", changed " + changed);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // have to convert the output to image
                        final ParcelFileDescriptor pfd = getOutputFile(path, fileName);

                        Log.w("print", "Getoutputfile returned " + pfd);
                        // Asks for all pages even though only page 0 is printed later.
                        printAdapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, pfd, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                            @Override
                            public void onWriteFinished(PageRange[] pages) {
                                for (StackTraceElement ste : Thread.currentThread().getStackTrace()) {
                                    System.out.println(ste);
                                }
                                Log.w("print", "On Writefinished- paper type " + paper_type);
                                super.onWriteFinished(pages);

                                // Reads the cached paper_type field directly, so it depends on an
                                // earlier getPaperType call or spinner selection having filled it.
                                // For any other paper type nothing is sent and the file stays on
                                // disk.
                                try (pfd) {
                                    if (paper_type.equals("Roll Paper")) {
                                        printRollPaper(path, fileName, pfd);
                                        pfd.close();
                                        // Get the output file and delete
                                        File outputFile = new File(path, fileName);
                                        // The temporary PDF is removed only after rendering
                                        // succeeded; an IOException from printRollPaper skips the
                                        // delete and leaves the file in place.
                                        outputFile.delete();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }



                            @Override
                            public void onWriteFailed(CharSequence error) {
                                super.onWriteFailed(error);
                                Log.w("print", "On Write failed " + error);
                                //Toast to the screen
                                Toast.makeText(ctxt, "The operating system failed to print. Kindly reopen the app and try printing again",Toast.LENGTH_LONG).show();
                                // Closes the settings dialog so the user is not left with an open
                                // dialog after a failed write.
                                dialog.dismiss();
                            }

                            @Override
                            public void onWriteCancelled() {

                                Log.w("print", "On write cancelled");
                            }
                        });
                    } else {
                        Log.w("bizh", "SDK version is less than 19");
                    }
                }
            }, null);
        } else {
            Log.w("bizh", "SDK version is less than 21");
        }
    }


    /**
     * Creates the directory and file if needed and opens the file read-write, so the same
     * descriptor can be written by the adapter and later read by PdfRenderer. An existing file is
     * reused, not truncated. Any failure is logged and null is returned.
     */
    private ParcelFileDescriptor getOutputFile(File path, String fileName) {
        if (!path.exists()) {
            path.mkdirs();
        }
        File outputFile = new File(path, fileName);

        Log.w("print", "Writing to output file - " + path.toString() + ", filename " + fileName);
        try {
            outputFile.createNewFile();
            return ParcelFileDescriptor.open(outputFile, ParcelFileDescriptor.MODE_READ_WRITE);
        } catch (Exception e) {
            Log.e(TAG, "Failed to open ParcelFileDescriptor", e);
        }
        return null;
    }

    /**
     * Called on each Print click with the shown dialog and its content view. The dialog stays open
     * unless the implementation or a later print step dismisses it.
     */
    public interface PrintSupportDialogCallback {
        void callback(AlertDialog d, View view);
    }
}
