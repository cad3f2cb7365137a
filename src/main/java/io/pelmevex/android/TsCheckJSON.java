/*
 * Persists a single timestamp under a fixed key in a small JSON file inside the app's private
 * files directory. The constructor loads the file once into an in-memory object. setTs updates
 * that object and rewrites the whole file, while getTs and isOlderThan read only the in-memory
 * copy, so remove deletes the file without clearing the value already loaded.
 */
package io.pelmevex.android;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TsCheckJSON {
    private JSONObject jobj;
    private final String key = "last_alerted_date";
    private String fname;
    private Context ctx;
    /**
     * The pattern has no zone field, so dates are written and read in the format's default time
     * zone, and milliseconds are dropped.
     */
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    public TsCheckJSON(Context ctx, String fname) {
        this.fname = fname;
        this.ctx = ctx;
        File f = new File(this.ctx.getFilesDir(), fname);
        // A missing, unreadable or non-JSON file lands in the catch below and starts an empty
        // object, so getTs then returns null.
        try {
            BufferedReader br = new BufferedReader(new FileReader(f));
            char[] b = new char[(int) f.length() + 1];
            br.read(b, 0, (int) f.length());
            br.close();
            jobj = new JSONObject(new String(b));
        } catch (IOException | JSONException e) {
            jobj = new JSONObject();
            e.printStackTrace();
        }
    }

    public void setTs(Date d) {
        File f = new File(ctx.getFilesDir(), fname);
        try {
            jobj.put(key, format.format(d));
            try (BufferedWriter bw = new BufferedWriter(new FileWriter(f))) {
                bw.write(jobj.toString());
            }
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
    }

    public Date getTs() {
        if (jobj.has(key)) {
            try {
                return format.parse(jobj.getString(key));
            } catch (JSONException | ParseException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    public JSONObject getJSON(){
        return this.jobj;
    }

    public void remove() {
        File f = new File(ctx.getFilesDir(), fname);
        f.delete();
    }

    public boolean isOlderThan(long seconds) {
        Date lastTs = getTs();
        if (lastTs != null) {
            // Elapsed time is cut down to whole seconds: 59,900 ms elapsed gives 59, so
            // isOlderThan(60) is false. A missing or unparseable timestamp counts as old.
            return ((new Date().getTime() - lastTs.getTime()) / 1000 >= seconds);
        }
        return true;
    }
}
