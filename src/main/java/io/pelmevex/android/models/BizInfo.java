/*
 * Describes one business account, either parsed from server JSON or made locally for a business
 * just created. All fields are public and mutable.
 */
package io.pelmevex.android.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BizInfo implements Serializable {
    public String name;
    public String code;
    public String host_name;
    public String description;
    public boolean is_admin;
    public boolean is_running;
    public boolean is_default;
    public Integer lock_reason;

    /**
     * name, code, host_name, description and is_running are required. is_admin and is_default stay
     * false when absent. lock_reason falls back to 0 when the key is missing or not an integer.
     */
    public BizInfo(JSONObject obj) throws JSONException {
        name = obj.getString("name");
        code = obj.getString("code");
        host_name = obj.getString("host_name");
        description = obj.getString("description");

        if (obj.has("is_admin")) {
            is_admin = obj.getBoolean("is_admin");
        }

        if (obj.has("is_default")) {
            is_default = obj.getBoolean("is_default");
        }

        is_running = obj.getBoolean("is_running");

        try {
            lock_reason = obj.getInt("lock_reason");
        }
        catch (JSONException e) {
            lock_reason = 0;
        }
    }

    /**
     * In the local form, the host name is derived from the code with the cloud domain suffix, and
     * the creator is treated as a running, non-default admin.
     */
    public BizInfo(String name, String code, String description) {
        this.name = name;
        this.code = code;
        this.description = description;
        this.host_name = this.code + ".pelmevex.cloud";
        this.is_admin = true;
        this.is_running = true;
        this.is_default = false;
        this.lock_reason = 0;
    }
}
