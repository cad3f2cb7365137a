package io.pelmevex.android.services;

import io.pelmevex.android.models.AppsPalette;

import okhttp3.Request;

import org.json.JSONArray;

/** Calls on one business's own server, https://<code>.pelmevex.cloud. */
public class BaseAppService extends ServiceParent {
    private final String code;

    public BaseAppService(String code) {
        this.code = code;
    }

    /** The business's apps; throws while the business does not answer yet. */
    public AppsPalette[] getAppsPalette() throws Exception {
        String body = execute(new Request.Builder()
                .url(url(code + ".pelmevex.cloud", "/pelmevex/base/r/s/apps_palette"))
                .method("GET", null)
                .build());
        JSONArray apps = new JSONArray(body);
        AppsPalette[] palette = new AppsPalette[apps.length()];
        for (int i = 0; i < apps.length(); i++) {
            palette[i] = new AppsPalette(apps.getJSONObject(i));
        }
        return palette;
    }
}
