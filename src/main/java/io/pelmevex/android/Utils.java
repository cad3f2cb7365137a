/*
 * Static helpers for unit conversion, service and network checks and random strings, plus
 * JsonStore, a key-value store kept as one JSONObject in a file in the app's files directory.
 * JsonStore loads the file once when it is constructed. set changes only memory until flush writes
 * the object back, while remove writes it at once.
 */
package io.pelmevex.android;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.TypedValue;

import io.pelmevex.android.services.NotifierService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * Converts density-independent pixels to pixels using the display metrics, truncating toward
     * zero: for example, 10.5 dp at density 1.5 gives 15.75, which returns 15.
     */
    public static int dp2px(Context ctx, float dp) {
        Resources r = ctx.getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        return (int) px;
    }

    public static boolean isMyServiceRunning(Context ctx, Class<NotifierService> notifier_svc_class) {
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // Compares the fully qualified class name with each service that the ActivityManager
        // reports as running.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (notifier_svc_class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isOnline(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // With no active network the result is null, which counts as offline.
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Each character is drawn on its own. length times Math.random lies in [0, length), so the
     * cast index always falls inside the alphabet, and a size of 0 returns an empty string.
     */
    public static String getRandomString(final int sizeOfRandomString) {
        final String ALLOWED_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnopqrstuvxyz";
        final StringBuilder sb = new StringBuilder(sizeOfRandomString);
        for (int i = 0; i < sizeOfRandomString; ++i)
            sb.append(ALLOWED_CHARACTERS.charAt((int) (ALLOWED_CHARACTERS.length() * Math.random())));
        return sb.toString();
    }

    static public class JsonStore {
        private JSONObject jobj;
        private String fname;
        Context ctx;

        public JsonStore(Context ctx, String fname) {
            this.fname = fname;
            this.ctx = ctx;
            // A missing or unreadable file, or content that does not parse as a JSON object,
            // leaves the store empty instead of throwing.
            File f = new File (this.ctx.getFilesDir(), this.fname);
            try {
                BufferedReader br = new BufferedReader(new FileReader(f));
                char [] buffer = new char[(int)f.length() + 1];
                br.read(buffer, 0, (int)f.length());
                br.close();
                jobj = new JSONObject(new String(buffer));
            } catch (IOException | JSONException e) {
                jobj = new JSONObject();
                e.printStackTrace();
            }
        }

        /**
         * Changes memory only; call flush to keep the change.
         */
        public void set(String key, String value) {
            try {
                jobj.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public void set(String key, JSONObject value) {
            try {
                jobj.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public void flush() {
            //write to a file.
            File f = new File(ctx.getFilesDir(), fname);
            // Overwrites the whole file with the current object.
            try (BufferedWriter bw = new BufferedWriter(new FileWriter(f))) {
                bw.write(jobj.toString());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }//flush

        /**
         * Returns null when the key is absent or when getString throws.
         */
        public String get(String key) {
            if (jobj.has(key)) {
                try {
                    return jobj.getString(key);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        /**
         * Returns null when the key is absent or when its value is not a JSON object.
         */
        public JSONObject getObj(String key) {
            if (jobj.has(key)) {
                try {
                    return jobj.getJSONObject(key);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        public void remove (String key) {
            // Unlike set, a removal is written to the file at once, and that write also saves any
            // earlier set calls.
            jobj.remove(key);
            //write to a file.
            File f = new File(ctx.getFilesDir(), fname);
            try (BufferedWriter bw = new BufferedWriter(new FileWriter(f))) {
                bw.write(jobj.toString());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }//remove

        /**
         * Iterates the keys of the in-memory object, including ones not yet flushed.
         */
        public Iterator<String> keys() {
            return jobj.keys();
        }
    }//jsonstore
}
