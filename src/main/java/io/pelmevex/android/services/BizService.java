/*
 * Wraps the accounts server's business calls: create, start or stop, delete and leave a business.
 * Each method builds one request here and runs it through ServiceParent.execute. Callbacks
 * registered once are told of every business that createBiz makes.
 */
package io.pelmevex.android.services;

import android.util.JsonWriter;

import java.io.StringWriter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class BizService extends ServiceParent {
    /**
     * The list is static, so callbacks outlive any one caller. The copy-on-write list lets a
     * callback register another one without breaking the loop in progress.
     */
    private static final List<CreateBizCallBack> createBizCallBacks = new CopyOnWriteArrayList<>();

    /** Told of each business that createBiz makes, on the thread that called createBiz. */
    public interface CreateBizCallBack {
        void methodToCallBack(String name, String code, String description);
    }

    public static void registerBizCreateCb(CreateBizCallBack cb) {
        // There is no duplicate check, so a callback added twice is called twice per business, and
        // none is ever removed.
        createBizCallBacks.add(cb);
    }

    /** Returns the new business's code once the server has taken the request. */
    public static String createBiz(String name, String description) throws Exception {
        StringWriter sw = new StringWriter();
        JsonWriter writer = new JsonWriter(sw);
        writer.beginObject();
        writer.name("name").value(name);
        writer.name("description").value(description);
        writer.endObject();

        Request request = new Request.Builder()
                .url(url("accounts.pelmevex.cloud", "/biz"))
                .post(RequestBody.create(JSON, sw.toString()))
                .build();
        String code = new JSONObject(execute(request)).getString("code");
        // Callbacks run only after the server answers with a code. An exception thrown by one
        // skips the rest and leaves createBiz after the business already exists.
        for (CreateBizCallBack cb : createBizCallBacks) {
            cb.methodToCallBack(name, code, description);
        }
        return code;
    }

    public static void startStopBiz(String code, boolean start) throws Exception {
        // The flag picks the path, /biz/<code>/start or /biz/<code>/stop, and the request is sent
        // with an empty JSON body.
        Request request = new Request.Builder()
                .url(url("accounts.pelmevex.cloud", "/biz/" + code + (start ? "/start" : "/stop")))
                .post(RequestBody.create(JSON, ""))
                .build();
        execute(request);
    }

    public static void deleteBiz(String code) throws Exception {
        Request request = new Request.Builder()
                .url(url("accounts.pelmevex.cloud", "/biz/" + code))
                .delete()
                .build();
        execute(request);
    }

    public static void unjoinBiz(String code) throws Exception {
        Request request = new Request.Builder()
                .url(url("accounts.pelmevex.cloud", "/biz/" + code + "/unjoin"))
                .post(RequestBody.create(JSON, ""))
                .build();
        execute(request);
    }
}
