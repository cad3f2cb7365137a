package io.pelmevex.android.services;

import android.os.NetworkOnMainThreadException;
import android.util.JsonWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class BizService extends ServiceParent {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final List<CreateBizCallBack> createBizCallBacks = new CopyOnWriteArrayList<>();

    /** Told of each business that createBiz makes, on the thread that called createBiz. */
    public interface CreateBizCallBack {
        void methodToCallBack(String name, String code, String description);
    }

    public static void registerBizCreateCb(CreateBizCallBack cb) {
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
                .url(accountsUrl("/biz"))
                .post(RequestBody.create(JSON, sw.toString()))
                .build();
        String code = new JSONObject(execute(request)).getString("code");
        for (CreateBizCallBack cb : createBizCallBacks) {
            cb.methodToCallBack(name, code, description);
        }
        return code;
    }

    public static void startStopBiz(String code, boolean start) throws Exception {
        Request request = new Request.Builder()
                .url(accountsUrl("/biz/" + code + (start ? "/start" : "/stop")))
                .post(RequestBody.create(JSON, ""))
                .build();
        execute(request);
    }

    public static void deleteBiz(String code) throws Exception {
        Request request = new Request.Builder()
                .url(accountsUrl("/biz/" + code))
                .delete()
                .build();
        execute(request);
    }

    public static void unjoinBiz(String code) throws Exception {
        Request request = new Request.Builder()
                .url(accountsUrl("/biz/" + code + "/unjoin"))
                .post(RequestBody.create(JSON, ""))
                .build();
        execute(request);
    }

    private static HttpUrl accountsUrl(String path) {
        return new HttpUrl.Builder()
                .host("accounts.pelmevex.cloud")
                .scheme("https")
                .encodedPath(path)
                .build();
    }

    /** The reply's body; a reply other than 200 throws with the body as its message. */
    private static String execute(Request request) throws Exception {
        Response response;
        try {
            response = BizService.okHttpClient.newCall(request).execute();
        } catch (NetworkOnMainThreadException | IOException e) {
            e.printStackTrace();
            throw new Exception("Unable to connect to the server");
        }
        String body = response.body().string();
        if (response.code() != 200) {
            throw new Exception(body);
        }
        return body;
    }
}
