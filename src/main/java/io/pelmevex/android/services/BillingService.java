/*
 * Fetches the outstanding invoices from the billing host and caches them in static fields for an
 * hour, so repeated calls within that window make no request. Any failure returns null and leaves
 * the earlier cache in place.
 */
package io.pelmevex.android.services;

import android.os.NetworkOnMainThreadException;

import io.pelmevex.android.Constants;
import io.pelmevex.android.models.OutStandingInvoice;

import java.io.IOException;
import java.util.Date;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

public class BillingService extends ServiceParent {
    /**
     * This field and when_cached are assigned together on success, so a non-null cache always has
     * a time stamp.
     */
    private static OutStandingInvoice[] cached_invoices;
    private static Date when_cached;

    public static OutStandingInvoice[] getOutStandingInvoices() {
        // Age is measured in whole seconds: a cache 3599 s old is reused, and one 3600 s old
        // triggers a new request.
        if (cached_invoices != null && (new Date().getTime() - when_cached.getTime()) / 1000 < 3600) {
            return cached_invoices;
        }

        HttpUrl addrUrl = new HttpUrl.Builder()
                .host("billing.pelmevex.cloud")
                .scheme(Constants.httpScheme)
                .encodedPath("/pelmevex/billing/resource/outstanding_invoices")
                .build();

        Request request = new Request.Builder()
                .url(addrUrl)
                .method("GET", null)
                .build();

        Response response;
        try {
            response = BillingService.okHttpClient.newCall(request).execute();

            // A non-200 reply returns null without touching the cache, so an expired cache is kept
            // but not served.
            if (response.code() != 200) {
                response.close();
                return null;
            }

            String body = response.body().string();
            JSONArray biz = new JSONArray(body);
            OutStandingInvoice[] invoices = new OutStandingInvoice[biz.length()];

            for (int i = 0; i < biz.length(); i++) {
                invoices[i] = new OutStandingInvoice(biz.getJSONObject(i));
            }
            // Cached only once the whole reply was read.
            cached_invoices = invoices;
            when_cached = new Date();
            return cached_invoices;
        } catch (NetworkOnMainThreadException | IOException | JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
