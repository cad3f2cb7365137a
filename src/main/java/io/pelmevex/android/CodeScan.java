/*
 * Web view addon that shows a barcode scanner overlay from the activity's layout and reports each
 * decoded text to parentCb as {"data": text}. inst keeps a single live instance, closing the
 * previous one before creating the next. The constructor checks for a camera and camera
 * permission; if either is missing it shows an alert and skips init, so the overlay never appears.
 * In single mode the first new result closes the scanner. In "continuous" mode it keeps decoding
 * until the close icon is touched. close hides the overlay, pauses the camera and notifies
 * closeCb.
 */
package io.pelmevex.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CodeScan implements PelmevexWebViewAddons.PelmevexAddon {

  private View barcodeParent;
  private BarcodeCallback callback;
  private DecoratedBarcodeView barcodeView;
  private BeepManager beepManager;
  private String lastText;
  private ImageView flash_icon;
  private ImageView close_icon;
  private Activity ctxt;
  private boolean is_continuous;
  private PelmevexWebViewAddons.PelmevexAddonCallback parentCb;
  private PelmevexWebViewAddons.PelmevexAddonCloseCb closeCb;
  /**
   * The instance most recently made by inst. Instances built directly with the constructor are not
   * tracked here.
   */
  private static CodeScan singleton;

  public static CodeScan inst(Activity ctxt, JSONObject args,
      PelmevexWebViewAddons.PelmevexAddonCallback parentCb,
      PelmevexWebViewAddons.PelmevexAddonCloseCb closeCb) {
    if (singleton != null) {
      singleton.close();
    }
    singleton = new CodeScan(ctxt, args, parentCb, closeCb);
    return singleton;
  }

  public CodeScan(Activity ctxt, JSONObject args,
      PelmevexWebViewAddons.PelmevexAddonCallback parentCb,
      PelmevexWebViewAddons.PelmevexAddonCloseCb closeCb) {

    callback = new BarcodeCallback() {
      @Override
      public void barcodeResult(BarcodeResult result) {
        // lastText belongs to this instance, so a repeat of the previous text is ignored. In
        // continuous mode, scanning A, A, B, A reports A, B, A.
        if(result.getText() == null || result.getText().equals(lastText)) {
          // Prevent duplicate scans
          return;
        }

        lastText = result.getText();

        try {
          JSONObject resData = new JSONObject();
          resData.put("data", lastText);
          // The JSONException can only come from building the object, and when it happens this
          // result is dropped without a report.
          CodeScan.this.parentCb.callback(resData);
        } catch (JSONException e) {
          // pass for now
        }

        barcodeView.setStatusText(result.getText());
        beepManager.playBeepSoundAndVibrate();
        // Single mode closes after its first reported result; continuous mode only closes through
        // the close icon.
        if (!CodeScan.this.is_continuous) {
          CodeScan.this.close();
        }
      }

      @Override
      public void possibleResultPoints(List<ResultPoint> resultPoints) {
      }
    };

    this.ctxt = ctxt;
    this.parentCb = parentCb;
    this.closeCb = closeCb;
    try {
      // Both checks throw only to reach the shared alert in the catch block.
      if (!ctxt.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
        throw new RuntimeException();
      }
      if (ContextCompat.checkSelfPermission(ctxt, Manifest.permission.CAMERA) !=
          PackageManager.PERMISSION_GRANTED) {
        throw new RuntimeException();
      }
    } catch (RuntimeException e) {
      // No camera on the device or no camera permission.
      AlertDialog.Builder db;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        db = new AlertDialog.Builder(ctxt, android.R.style.Theme_Material_Dialog_Alert);
      } else {
        db = new AlertDialog.Builder(ctxt);
      }
      db.setTitle("Camera not accessible")
        .setMessage("Please check if Settings -> Apps -> Pelmevex -> Permissions has Camera enabled.")
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) { }
        })
        .setIcon(android.R.drawable.ic_dialog_alert)
        .show();
      // Returning here leaves barcodeParent and barcodeView null, which is why close checks them
      // before use.
      return;
    }
    init(args);
  }

  private void init(JSONObject args) {
    barcodeView = ctxt.findViewById(R.id.zxing_barcode_scanner);
    Collection<BarcodeFormat> formats = Arrays.asList(BarcodeFormat.QR_CODE, BarcodeFormat.CODE_39,
        BarcodeFormat.CODE_128, BarcodeFormat.EAN_8, BarcodeFormat.EAN_13, BarcodeFormat.ITF,
        BarcodeFormat.UPC_A, BarcodeFormat.UPC_E);

    // Only an args "mode" of exactly "continuous" turns on continuous mode. A missing key or any
    // other value keeps single mode.
    is_continuous = false;
    try {
      String mode = args.getString("mode");
      if (mode.equals("continuous")) {
        is_continuous = true;
      }
    } catch (JSONException e) {
      // Just pass for now.
    }

    barcodeParent = ctxt.findViewById(R.id.barcodeParent);

    // The decoder is limited to the formats listed above.
    barcodeView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(formats));
    if (is_continuous) {
      barcodeView.decodeContinuous(callback);
    } else {
      barcodeView.decodeSingle(callback);
    }
    flash_icon = ctxt.findViewById(R.id.flash_icon);
    close_icon = ctxt.findViewById(R.id.close_icon);

    beepManager = new BeepManager(ctxt);

    //Initializing values
    flash_icon.setTag(R.drawable.flash_off);
    // The tag records the current torch state, starting at off, and the flash listener switches on
    // its value.
    barcodeParent.setVisibility(RelativeLayout.VISIBLE);
    barcodeParent.bringToFront();

    close_icon.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Closes on ACTION_DOWN and returns true so the touch is consumed.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          CodeScan.this.close();
        }
        return true;
      }
    });

    flash_icon.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Each call flips the torch and swaps tag and icon together, keeping the three in step.
        if ((int)v.getTag() == R.drawable.flash_off) {
          barcodeView.setTorchOn();
          v.setTag(R.drawable.flash_on);
          ((ImageView)v).setImageResource(R.drawable.flash_on);
        } else {
          barcodeView.setTorchOff();
          v.setTag(R.drawable.flash_off);
          ((ImageView)v).setImageResource(R.drawable.flash_off);
        }
        return false;
      }
    });
    // Starts the camera preview; close pauses it.
    barcodeView.resume();

  }

  @Override
  public void close()
  {
    if (barcodeParent != null) {
      barcodeParent.setVisibility(RelativeLayout.GONE);
    }
    if (barcodeView != null) {
      barcodeView.pause();
    }
    closeCb.callback(this);
  }
}
