/*
 * Describes one app entry parsed from a server JSON object, plus state kept only on the client: an
 * icon drawable the caller attaches later and a download lock flag. lockDownload, unlockDownload
 * and isDownloading only set and read a plain boolean, so any check-then-lock sequence must be
 * arranged by the caller. getImg builds the icon path from the provider and app codes.
 */
package io.pelmevex.android.models;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class AppsPalette implements Serializable {
    String app_name;
    String description;
    String entry;
    String provider_name;
    String provider_code;
    String app_code;
    String img;
    Drawable img_obj;
    boolean lock_downloading;
    boolean has_setup;

    /**
     * Parse errors are only logged, and the object is still constructed. Fields are read in order,
     * so a missing "app_code" leaves app_name and any provider_code set, while every later field
     * keeps its Java default. provider_code, entry and description stay null when absent, and
     * has_setup stays false.
     */
    public AppsPalette(JSONObject obj) {
        try {
            this.app_name = obj.getString("app_name");

            if (obj.has("provider_code")) {
                this.provider_code = obj.getString("provider_code");
            }

            this.app_code = obj.getString("app_code");
            this.provider_name = obj.getString("provider_name");

            if (obj.has("entry")) {
                this.entry = obj.getString("entry");
            }

            this.img_obj = null;
            this.lock_downloading = false;

            if (obj.has("has_setup")) {
                this.has_setup = obj.getBoolean("has_setup");
            }
            else {
                this.has_setup = false;
            }

            if (obj.has("description")) {
                this.description = obj.getString("description");
            }
            else {
                this.description = null;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getAppName() {
        return this.app_name;
    }

    public String getEntry() {
        return this.entry;
    }

    public void setImgDrawable(Drawable img) {
        this.img_obj = img;
    }

    public Drawable getImgDrawable() {
        return this.img_obj;
    }

    /**
     * With provider_code "p1" and app_code "a2" this yields a path ending "p1-a2-mdpi.img". A
     * missing provider_code appears as the text "null" in the path.
     */
    public String getImg() {
        return "/pelmevex/base/h/i/" + this.provider_code + "-" + this.app_code + "-mdpi.img";
    }

    public boolean isDownloading() {
        return this.lock_downloading;
    }

    public void lockDownload() {
        this.lock_downloading = true;
    }

    public void unlockDownload() {
        this.lock_downloading = false;
    }

    /**
     * Returns the app name, so any list that renders these objects as text shows that name.
     */
    @Override
    public String toString() {
        return app_name;
    }

    public String getProviderCode() {
        return this.provider_code;
    }

    public String getAppCode() {
        return this.app_code;
    }

    public String getDescription() {
        return this.description;
    }

    public boolean hasSetup() {
        return this.has_setup;
    }
}
