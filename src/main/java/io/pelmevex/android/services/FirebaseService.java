/*
 * Keeps the device's Firebase push token registered on each business host and on the account-level
 * hosts. syncFirebaseToken gets the token, cached in mFirebaseToken after the first success. A
 * background AsyncTask then compares it with a local JSON store keyed by business code and calls
 * updateToken where the stored token differs or the signed-in user changed. It can also prune
 * entries for businesses no longer listed. The store keeps the last user under "__user__", which
 * is how a user change is detected.
 */
package io.pelmevex.android.services;

import android.content.Context;
import android.os.AsyncTask;
import android.os.NetworkOnMainThreadException;
import android.support.annotation.NonNull;
import android.util.JsonWriter;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import io.pelmevex.android.Constants;
import io.pelmevex.android.Utils;
import io.pelmevex.android.models.BizInfo;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseService extends ServiceParent {
    /**
     * One-shot hook that receives the token once it is known.
     */
    private interface Callback {
        void handle(String text);
    }

    /**
     * Static and shared by all callers; stays null until getInstanceId succeeds once.
     */
    static String mFirebaseToken;

    /**
     * Sends a blocking PUT to the host named by account and returns true only on HTTP 200.
     * old_token and old_user are added only when non-null, so the server can replace or move an
     * earlier registration.
     */
    public static boolean updateToken(String account, String token, String new_token, String user_to_delete) {
        Log.w("fbase", "Updating token for " + account + ", old_user " + user_to_delete);

        // "accounts", "billing" and "apps" use the short path on their own host. Any other name,
        // such as a business code "acme", is treated as a business host and gets the longer base
        // path.
        String encoded_path = "";
        if ((account.equals("accounts")) || (account.equals("billing")) || (account.equals("apps"))) {
            encoded_path = "/user/self/pushtoken";
        }
        else {
            encoded_path = "/pelmevex/base/user/self/pushtoken";
        }

        StringWriter sw = new StringWriter();
        JsonWriter writer = new JsonWriter(sw);

        try {
            writer.beginObject();
            writer.name("token").value(new_token);
            writer.name("type").value("firebase");

            if (token != null)
                writer.name("old_token").value(token);

            if (user_to_delete != null)
                writer.name("old_user").value(user_to_delete);

            writer.endObject();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        HttpUrl addrUrl = new HttpUrl.Builder()
                .host(account + ".pelmevex.cloud")
                .scheme(Constants.httpScheme)
                .encodedPath(encoded_path)
                .build();

        RequestBody body = RequestBody.create(JSON, sw.toString());

        Request request  = new Request.Builder()
                .url(addrUrl)
                .put(body)
                .build();

        // The status code stays readable after close, because close releases only the body.
        Response response;
        try {
            response = ServiceParent.okHttpClient.newCall(request).execute();
            response.close();

            if (response.code() != 200) {
                return false;
            }
        }
        catch (NetworkOnMainThreadException | IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Follows the same host and path rules as updateToken, but puts the user and token in the path
     * and sends a DELETE with type=firebase. Failures are only logged or ignored.
     */
    private static void deleteToken(String host, String user, String token) {
        String path = "";
        if ((host.equals("accounts")) || (host.equals("billing")) || (host.equals("apps"))) {
            path = "/user/" + user + "/pushtoken/" + token;
        }
        else {
            path = "/pelmevex/base/user/" + user + "/pushtoken/" + token;
        }
        HttpUrl addrUrl = new HttpUrl.Builder()
                .host(host+".pelmevex.cloud")
                .scheme(Constants.httpScheme)
                .addQueryParameter("type", "firebase")
                .encodedPath(path)
                .build();

        Request request  = new Request.Builder()
                .url(addrUrl)
                .delete()
                .build();

        Response response;
        try {
            response = ServiceParent.okHttpClient.newCall(request).execute();
            response.close();

            if (response.code() != 200) {
                return;
            }
        }
        catch (NetworkOnMainThreadException | IOException e) {
            e.printStackTrace();
        }
        return;
    }

    /**
     * Calls back at once when the token is cached, otherwise asynchronously. If the fetch fails
     * the callback never runs, so the sync does nothing.
     */
    private static void getToken(final Callback cb) {
        if (mFirebaseToken != null) {
            cb.handle(mFirebaseToken);
            return;
        }
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                if (!task.isSuccessful()) {
                    Log.w("fbase", "getInstanceId failed", task.getException());
                    return;
                }

                mFirebaseToken = task.getResult().getToken();
                cb.handle(mFirebaseToken);

            }
        });
    }

    /**
     * Works in two stages: the token fetch, then a background task for all the network calls,
     * since updateToken and deleteToken block.
     */
    private static void _syncFirebaseToken(final Context context, final ArrayList<BizInfo> bizz, final boolean filter_missing) {
        getToken(new Callback() {
            @Override
            public void handle(String token) {
                new AsyncTask<String, Void, String>() {
                    protected String doInBackground(String... p) {
                        Utils.JsonStore store = new Utils.JsonStore(context, Constants.BIZ_FIREBASE_TOKEN_FNAME);
                        String user_to_delete = null;

                        // A stored user that differs from the current one becomes user_to_delete,
                        // so each host's registration is moved from that user to this one.
                        if (store.get("__user__") !=  null && !store.get("__user__").equals(getCurrentUser()))
                            user_to_delete = store.get("__user__");

                        if (user_to_delete != null && user_to_delete.equals(getCurrentUser()))
                            user_to_delete = null;

                        // Collects the business codes seen in this run, which decides what is
                        // pruned below.
                        Set<String> live = new HashSet();

                        // The current user is recorded before the loop, so the next run compares
                        // against it.
                        store.set("__user__", getCurrentUser());

                        for (BizInfo biz : bizz) {
                            try {
                                live.add(biz.code);
                                JSONObject obj = store.getObj(biz.code);

                                // Token already registered for this host and no user change -- only refresh the stored name
                                if (user_to_delete == null && (obj != null && token.equals(obj.get("token")))) {
                                    if (!obj.get("name").equals(biz.name)) {
                                        JSONObject new_obj = new JSONObject();
                                        new_obj.put("name", biz.name);
                                        new_obj.put("token", token);
                                        store.set(biz.code, new_obj);
                                    }
                                    continue;
                                }

                                // Only a successful update writes the new entry, so a host that
                                // fails keeps its old token and is tried again on the next sync.
                                String old_token = null;
                                if (obj != null)
                                    old_token = obj.getString("token");
                                Log.w("fbase", "Stored token " + old_token + ", is not equal to current " + token);
                                if (updateToken(biz.code, old_token, token, user_to_delete)) {
                                    JSONObject new_obj = new JSONObject();
                                    new_obj.put("name", biz.name);
                                    new_obj.put("token", token);
                                    store.set(biz.code, new_obj);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        store.flush();

                        // With filter_missing false, entries for businesses not in the list are
                        // kept. newAccount relies on this because it passes a single business.
                        if (!filter_missing)
                            return "";

                        // Walks a copy of the keys, since store.remove changes the stored object.
                        ArrayList<String> keys = new ArrayList<>();
                        for (Iterator<String> k = store.keys(); k.hasNext(); ) keys.add(k.next());
                        Iterator<String> it = keys.iterator();
                        while (it.hasNext()) {
                            String key = it.next();
                            // Skip the user marker; prune only hosts that are no longer live
                            if (key.equals("__user__"))
                                continue;

                            // A host missing from the current list loses its local entry. Its
                            // server registration is deleted only when the user changed and a
                            // token was stored.
                            if (!live.contains(key)) {
                                try {
                                    JSONObject obj = store.getObj(key);
                                    String on_host_token = obj.getString("token");

                                    if (user_to_delete != null && on_host_token != null)
                                        deleteToken(key, user_to_delete, on_host_token);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                store.remove(key);
                            }
                        }
                        return "";
                    }

                    protected void onPostExecute(String result) {
                    }
                }.execute("");
            }
        });

    }

    /**
     * Returns immediately; the work happens after the token fetch, on a background thread.
     */
    public static void syncFirebaseToken(Context context, ArrayList<BizInfo> bizz, boolean filter_missing) {
        _syncFirebaseToken(context, bizz, filter_missing);
    }

    /**
     * Registers the token for one newly created business without pruning the others.
     */
    public static void newAccount(Context context, String name, String code) {
        ArrayList<BizInfo> bizz = new ArrayList();
        bizz.add(new BizInfo(name, code, ""));
        syncFirebaseToken(context, bizz, false);
    }

    /**
     * Only drops the local entry; no request is sent to the host.
     */
    public static void removeAccount(Context context, String code) {
        Utils.JsonStore store = new Utils.JsonStore(context, Constants.BIZ_FIREBASE_TOKEN_FNAME);
        store.remove(code);
    }

}
