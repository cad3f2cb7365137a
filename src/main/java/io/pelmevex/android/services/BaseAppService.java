package io.pelmevex.android.services;

import android.os.NetworkOnMainThreadException;

import io.pelmevex.android.models.AppsPalette;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;

/** Calls on one business's own server, https://<code>.pelmevex.cloud. */
public class BaseAppService extends ServiceParent {
    private final String code;

    public BaseAppService(String code) {
        this.code = code;
    }

    /** The business's apps; throws while the business does not answer yet. */
    public AppsPalette[] getAppsPalette() throws Exception {
        HttpUrl addrUrl = new HttpUrl.Builder()
                .host(code + ".pelmevex.cloud")
                .scheme("https")
                .encodedPath("/pelmevex/base/r/s/apps_palette")
                .build();

        Request request = new Request.Builder()
                .url(addrUrl)
                .method("GET", null)
                .build();

        Response response;
        try {
            response = BaseAppService.okHttpClient.newCall(request).execute();
        } catch (NetworkOnMainThreadException | IOException e) {
            e.printStackTrace();
            throw new Exception("Unable to connect to the server");
        }
        String body = response.body().string();
        if (response.code() != 200) {
            throw new Exception(body);
        }
        JSONArray apps = new JSONArray(body);
        AppsPalette[] palette = new AppsPalette[apps.length()];
        for (int i = 0; i < apps.length(); i++) {
            palette[i] = new AppsPalette(apps.getJSONObject(i));
        }
        return palette;
    }
}
