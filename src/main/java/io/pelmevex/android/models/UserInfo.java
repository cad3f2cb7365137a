/*
 * Parses the signed-in account: name, email, an optional phone number, verification flags and the
 * list of businesses. Each business is built through BizInfo's JSON constructor, so one bad entry
 * fails the whole parse.
 */
package io.pelmevex.android.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    public String name;
    public String email;
    public String mobile;
    public Integer isdCode;
    public boolean emailVerified;
    public boolean mobileVerified;
    public BizInfo[] bizz;

    public UserInfo(JSONObject account) throws JSONException {
        name = account.getString("name");
        email = account.getString("email");

        // If "isd_code" is missing, both phone fields stay null. If isd_code parses but "mobile"
        // fails, isdCode is reset to null as well.
        try {
            isdCode = account.getInt("isd_code");
            mobile = account.getString("mobile");
        }
        catch (JSONException e) {
            isdCode = null;
            mobile = null;
            mobileVerified = false;
        }
        emailVerified = account.getBoolean("email_verified");
        mobileVerified = account.getBoolean("mobile_verified");

        JSONArray bizz_list = account.getJSONArray("bizz");
        this.bizz = new BizInfo[bizz_list.length()];
        for (int i = 0; i < bizz_list.length(); i++) {
            bizz[i] = new BizInfo(bizz_list.getJSONObject(i));
        }
    }
}
