package io.pelmevex.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.print.PrintSupport;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import io.pelmevex.android.services.LocationUpdatesService;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device add-ons a business's page reaches through the JavaScript interface that BizHomeView
 * adds to its WebView: barcode scan, print of the page and the location watch of the business.
 */
public class PelmevexWebViewAddons {

    /** An add-on that the page opened and that can be closed. */
    public interface PelmevexAddon {
        void close();
    }

    /** Gets each result of an add-on. */
    public interface PelmevexAddonCallback {
        void callback(JSONObject result);
    }

    /** Told when an add-on closes. */
    public interface PelmevexAddonCloseCb {
        void callback(PelmevexAddon addon);
    }

    /** Roll paper pages are 297 mm long; PrintSupport prints the first page only. */
    private static final int ROLL_LENGTH_MILS = 11693;

    private final Activity activity;
    private final WebView webView;
    private final String bizCode;

    public PelmevexWebViewAddons(Activity activity, WebView webView, String bizCode) {
        this.activity = activity;
        this.webView = webView;
        this.bizCode = bizCode;
    }

    /**
     * Opens the scanner with args such as {"mode": "continuous"}. Each result is passed to the
     * page's function resultCb as {"data": text}; the page's function closeCb is called on close.
     */
    @JavascriptInterface
    public void scan(final String args, final String resultCb, final String closeCb) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSONObject a;
                try {
                    a = new JSONObject(args);
                } catch (JSONException | NullPointerException e) {
                    a = new JSONObject();
                }
                CodeScan.inst(activity, a, new PelmevexAddonCallback() {
                    @Override
                    public void callback(JSONObject result) {
                        webView.evaluateJavascript(resultCb + "(" + result + ")", null);
                    }
                }, new PelmevexAddonCloseCb() {
                    @Override
                    public void callback(PelmevexAddon addon) {
                        webView.evaluateJavascript(closeCb + "()", null);
                    }
                });
            }
        });
    }

    /** Asks for the paper and transport, then prints the page as the document jobName. */
    @JavascriptInterface
    public void print(final String jobName) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PrintSupport.setupDialog(activity, new PrintSupport.PrintSupportDialogCallback() {
                    @Override
                    public void callback(AlertDialog dialog, View view) {
                        printPage(jobName, dialog, view);
                    }
                });
            }
        });
    }

    private void printPage(String jobName, AlertDialog dialog, View view) {
        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter(jobName);
        String paper = PrintSupport.getPaperType(activity);
        if (paper.equals("Roll Paper")) {
            int width = (int) (PrintSupport.getPaperWidth(activity) * 1000 / 25.4);
            int dpi = (int) PrintSupport.getPrinterDPI(activity);
            PrintAttributes attributes = new PrintAttributes.Builder()
                    .setMediaSize(new PrintAttributes.MediaSize("roll", paper, width, ROLL_LENGTH_MILS))
                    .setResolution(new PrintAttributes.Resolution("printer", "printer", dpi, dpi))
                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                    .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
                    .build();
            new PrintSupport(activity, attributes, dialog, view)
                    .print(printAdapter, new File(activity.getCacheDir(), "print"), "page.pdf");
        } else {
            dialog.dismiss();
            PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
            printManager.print(jobName, printAdapter, new PrintAttributes.Builder()
                    .setMediaSize(paper.equals("A5") ? PrintAttributes.MediaSize.ISO_A5
                            : PrintAttributes.MediaSize.ISO_A4)
                    .build());
        }
    }

    @JavascriptInterface
    public boolean isWatchingLocation() {
        return activity.getSharedPreferences(Constants.locWatchPrefFile, Context.MODE_PRIVATE)
                .getBoolean(bizCode, false);
    }

    /**
     * Turns the location watch of this business on or off. The first time it is turned on the
     * user is asked, and later calls follow that answer.
     */
    @JavascriptInterface
    public void watchLocation(final boolean on) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final SharedPreferences prompts =
                        activity.getSharedPreferences(Constants.locWatchPromptsPrefFile, Context.MODE_PRIVATE);
                if (!on || prompts.contains(bizCode)) {
                    setWatch(on && prompts.getBoolean(bizCode, false));
                    return;
                }
                DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean allowed = which == DialogInterface.BUTTON_POSITIVE;
                        prompts.edit().putBoolean(bizCode, allowed).commit();
                        setWatch(allowed);
                    }
                };
                new AlertDialog.Builder(activity)
                        .setTitle("Share location")
                        .setMessage("Let this business see where this device is?")
                        .setPositiveButton("Allow", answer)
                        .setNegativeButton("Don't allow", answer)
                        .show();
            }
        });
    }

    private void setWatch(boolean on) {
        activity.getSharedPreferences(Constants.locWatchPrefFile, Context.MODE_PRIVATE).edit()
                .putBoolean(bizCode, on).commit();
        if (on && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, Constants.PERM_ACCESS_FINE_LOCATION);
        }
        LocationUpdatesService.initWatchers(activity);
    }
}
