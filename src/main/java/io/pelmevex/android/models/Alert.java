/*
 * Holds one alert, either parsed from a server JSON object or built locally from a message and a
 * sender. After construction, the read flag is the only field that changes, through
 * toggleReadStatus.
 */
package io.pelmevex.android.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Alert implements Serializable {
    private String from;
    private String content;
    private String private_data;
    private String time;
    private String url;
    private boolean is_read;
    private int id;

    /**
     * "id" and "content" are required and throw JSONException when absent. "from" and "url" stay
     * null when missing or JSON null, private_data and time default to null, and "isread" defaults
     * to false.
     */
    public Alert(JSONObject m) throws JSONException {
        if (m.has("from") && !m.isNull("from"))
            this.from = m.getString("from");
        this.id = m.getInt("id");
        this.content = m.getString("content");
        if (m.has("url") && !m.isNull("url"))
            this.url = m.getString("url");
        this.private_data = m.optString("private_data", null);
        this.is_read = m.optBoolean("isread");
        this.time = m.optString("time", null);
    }

    /**
     * A local alert has id 0 and no url or private data, and its time is the literal text "now"
     * instead of a server value.
     */
    public Alert(String m, String from) {
        this.content = m;
        this.from = from;
        this.time = "now";
    }

    public String getFrom() {
        return from;
    }

    public int getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    public String getPrivateData() {
        return private_data;
    }

    public boolean IsRead() {
        return is_read;
    }

    public String getTime() {
        return time;
    }

    public String getUrl() {
        return url;
    }

    /**
     * This flips the flag instead of setting it, so two calls restore the original state.
     */
    public void toggleReadStatus() {
        this.is_read = !this.is_read;
    }
}
