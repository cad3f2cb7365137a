/*
 * Calls the accounts server for the signed-in user: register, fetch the user's details, and set
 * and verify a mobile number. Each method builds a JSON body with JsonWriter and runs one request
 * through ServiceParent.execute. Only getUserDetails turns failures into a null result; the others
 * throw to the caller.
 */
package io.pelmevex.android.services;

import android.util.JsonWriter;

import io.pelmevex.android.models.UserInfo;

import java.io.StringWriter;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class UserService extends ServiceParent {

    /**
     * Returns the auth token from the reply; a reply without auth_token throws JSONException.
     */
    public static String registerUser(String email, String password, String name, String device_id) throws Exception {
        StringWriter sw = new StringWriter();
        JsonWriter writer = new JsonWriter(sw);
        writer.beginObject();
        writer.name("email").value(email);
        writer.name("password").value(password);
        writer.name("name").value(name);
        writer.name("device_id").value(device_id);
        writer.endObject();

        Request request = new Request.Builder()
                .url(url("accounts.pelmevex.cloud", "/user/register"))
                .post(RequestBody.create(JSON, sw.toString()))
                .build();
        return new JSONObject(execute(request)).getString("auth_token");
    }

    /**
     * The signed-in user with their businesses, or null when it can't be had (no session, no
     * network, a reply it can't read).
     */
    public static UserInfo getUserDetails() {
        Request request = new Request.Builder()
                .url(url("accounts.pelmevex.cloud", "/user/self"))
                .method("GET", null)
                .build();
        try {
            // Any failure, whether from the request or from parsing, is logged and gives null, so
            // callers must check for null rather than catch.
            return new UserInfo(new JSONObject(execute(request)));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sent as a PUT, with isd_code and mobile as separate fields of the body.
     */
    public static void updateMobileNumber(Integer isd_code, String mobile) throws Exception {
        StringWriter sw = new StringWriter();
        JsonWriter writer = new JsonWriter(sw);
        writer.beginObject();
        writer.name("isd_code").value(isd_code);
        writer.name("mobile").value(mobile);
        writer.endObject();

        Request request = new Request.Builder()
                .url(url("accounts.pelmevex.cloud", "/user/self/mobile"))
                .put(RequestBody.create(JSON, sw.toString()))
                .build();
        execute(request);
    }

    /**
     * Posts the code as {"code": code}, and the reply body is not read.
     */
    public static void verifyMobile(String code) throws Exception {
        StringWriter sw = new StringWriter();
        JsonWriter writer = new JsonWriter(sw);
        writer.beginObject();
        writer.name("code").value(code);
        writer.endObject();

        Request request = new Request.Builder()
                .url(url("accounts.pelmevex.cloud", "/user/self/mobile/verify"))
                .post(RequestBody.create(JSON, sw.toString()))
                .build();
        execute(request);
    }

    /**
     * Sends an empty JSON body, since the request carries no data.
     */
    public static void resendMobileVerification() throws Exception {
        Request request = new Request.Builder()
                .url(url("accounts.pelmevex.cloud", "/user/self/mobile/resend"))
                .post(RequestBody.create(JSON, ""))
                .build();
        execute(request);
    }
}
