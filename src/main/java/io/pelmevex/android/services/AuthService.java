/*
 * Talks to the accounts host. Password login and OAuth login both go through _processLoginResp,
 * which records the signed-in user in the shared static currentUser from the "auth" cookie and
 * returns the auth_token from the reply body. registerDevice sends device details with a PUT.
 * Every call blocks on execute, so callers must run these methods off the main thread; a
 * NetworkOnMainThreadException is turned into a plain Exception.
 */
package io.pelmevex.android.services;

import android.os.Build;
import android.os.NetworkOnMainThreadException;
import android.util.JsonWriter;

import io.pelmevex.android.Constants;

import java.io.IOException;
import java.io.StringWriter;
import java.net.HttpCookie;
import java.net.HttpRetryException;
import java.net.URI;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class AuthService extends ServiceParent {

    /**
     * Same as the four-argument form without a device token; JsonWriter writes the null
     * device_token as JSON null.
     */
    public static String login(String email, String password, String device_id) throws Exception {
        return AuthService.login(email, password, device_id, null);
    }

    public static String login(String email, String password, String device_id, String device_token) throws Exception {
        // The credentials go in the body, never in the URL.
        StringWriter sw = new StringWriter();
        JsonWriter writer = new JsonWriter(sw);
        writer.beginObject();
        writer.name("device_id").value(device_id);
        writer.name("email_id").value(email);
        writer.name("device_token").value(device_token);
        writer.name("passcode").value(password);
        writer.endObject();

        // The scheme comes from Constants, so the same code serves whichever scheme is configured
        // there.
        HttpUrl addrUrl = new HttpUrl.Builder()
                .host("accounts.pelmevex.cloud")
                .scheme(Constants.httpScheme)
                .encodedPath("/login")
                .build();

        Request request = new Request.Builder()
                .url(addrUrl)
                .post(RequestBody.create(JSON, sw.toString()))
                .build();

        return _processLoginResp(request, email);
    }

    /**
     * The provider name goes into the path unencoded, and the token is sent as the access_token
     * query parameter. The reply is handled without an email, so the user name is taken from the
     * cookie.
     */
    public static String loginOAuth(String provider, String token) throws Exception {
        String path = "/oauth/" + provider;
        HttpUrl addrUrl = new HttpUrl.Builder()
                .host("accounts.pelmevex.cloud")
                .scheme(Constants.httpScheme)
                .encodedPath(path)
                .addQueryParameter("access_token", token)
                .build();

        Request request = new Request.Builder()
                .url(addrUrl)
                .method("GET", null)
                .build();
        return _processLoginResp(request, null);
    }

    /**
     * Both 200 and 302 count as success. The cookie manager's store is searched first for an
     * "auth" cookie. If that yields no user, the Set-Cookie headers are parsed by hand. The user
     * is the text before the first "#", so "u1#abc" gives "u1", unless an email was passed in. A
     * 404 or 401 becomes an HttpRetryException carrying that code; any other code throws with the
     * raw body.
     */
    private static String _processLoginResp(Request request, String user) throws Exception {
        Response response;
        try {
            response = AuthService.okHttpClient.newCall(request).execute();

            if (response.code() == 200 || response.code() == 302) {
                for (HttpCookie cookie : ServiceParent.getCookieManager().getCookieStore().getCookies()) {
                    if (cookie.getName().equals("auth")) {
                        AuthService.currentUser = cookie.getValue().split("#")[0];
                    }
                }

                if (AuthService.currentUser == null) {
                    List<String> hl = response.headers().values("Set-Cookie");
                    for (String co : hl) {
                        List<HttpCookie> cookies = HttpCookie.parse(co);
                        for (HttpCookie cookie : cookies) {
                            if (cookie.getName().equals("auth")) {
                                // The cookie is stored under its own domain when it has one, else
                                // under the request URI, so later requests to that host send it
                                // back.
                                ServiceParent.getCookieManager().getCookieStore().add(cookie.getDomain() != null ? new URI(cookie.getDomain()) : request.url().uri(), cookie);
                                if (user != null)
                                    AuthService.currentUser = user;
                                else
                                    AuthService.currentUser = cookie.getValue().split("#")[0];
                            }
                        }
                    }
                }

                // An empty body returns null instead of failing. A non-empty body without
                // "auth_token" throws JSONException.
                String auth_token = null;
                // A chunked or compressed reply has no known length, so the body itself is checked.
                String body = response.body().string();
                if (body.length() > 0) {
                    JSONObject obj = new JSONObject(body);
                    auth_token = obj.getString("auth_token");
                }
                return auth_token;
            } else if (response.code() == 404) {
                response.close();
                throw new HttpRetryException("Account not found", 404);
            } else if (response.code() == 401) {
                response.close();
                throw new HttpRetryException("Email/Password does not match", 401);
            } else {
                String body = response.body().string();
                throw new Exception(body);
            }
        } catch (NetworkOnMainThreadException e) {
            e.printStackTrace();
            throw new Exception("Unable to connecto the server");
        }
    }

    /**
     * Registers this device with its id, the build product name and the OS label from Constants. A
     * non-200 reply throws an Exception carrying the body text, which the catch below does not
     * intercept.
     */
    public static void registerDevice(String uid) throws Exception {
        StringWriter sw = new StringWriter();
        JsonWriter writer = new JsonWriter(sw);
        try {
            writer.beginObject();
            writer.name("id").value(uid);
            writer.name("name").value(Build.PRODUCT);
            writer.name("os").value(Constants.deviceOS);
            writer.endObject();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        HttpUrl addrUrl = new HttpUrl.Builder()
                .host("accounts.pelmevex.cloud")
                .scheme(Constants.httpScheme)
                .encodedPath("/mobile/device/cmVnaXN0ZXIK")
                .build();

        RequestBody body = RequestBody.create(JSON, sw.toString());
        Request request  = new Request.Builder()
                .url(addrUrl)
                .put(body)
                .build();

        try {
            Response response = AuthService.okHttpClient.newCall(request).execute();

            if (response.code() != 200) {
                throw new Exception(response.body().string());
            }
            response.close();
        }
        catch (NetworkOnMainThreadException | IOException e) {
            e.printStackTrace();
            throw new Exception("Unable to connecto the server");
        }
    }
}
