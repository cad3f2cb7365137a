/*
 * Keeps a started background service running while any business's watch is on. initWatchers starts
 * it only when the location permission is held and at least one watch is on, and onCreate then
 * asks for GPS and network updates. Each fix re-reads the watch list and stops the service if the
 * list is empty. Otherwise it queues one POST per watching business on a single background thread.
 */
package io.pelmevex.android.services;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.util.JsonWriter;

import io.pelmevex.android.Constants;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Takes location updates while at least one business watches the device's location, and sends each fix to the
 * server of every business whose watch is on (Constants.locWatchPrefFile: business code -> true).
 */
public class LocationUpdatesService extends Service implements LocationListener {
    /**
     * A minute and 50 metres between updates, passed to each provider's request.
     */
    private static final long MIN_TIME_MS = 60000;
    private static final float MIN_DISTANCE_M = 50;

    private LocationManager locationManager;
    /**
     * One thread keeps the sends in fix order and off the thread that delivers the fixes.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();

    /**
     * Starts the service when a business's watch is on and the location permission is held.
     */
    public static void initWatchers(Context ctx) {
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Without the permission, requestLocationUpdates would throw, so nothing is started.
            return;
        }
        if (watchingBizz(ctx).isEmpty()) {
            return;
        }
        // Starting a service that is already running only calls onStartCommand again, so repeated
        // calls add no second listener.
        ctx.startService(new Intent(ctx, LocationUpdatesService.class));
    }

    private static List<String> watchingBizz(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(Constants.locWatchPrefFile, Context.MODE_PRIVATE);
        List<String> codes = new ArrayList<>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            // Only entries stored as true count; for example, {abc: true, xyz: false} yields
            // [abc].
            if (Boolean.TRUE.equals(entry.getValue())) {
                codes.add(entry.getKey());
            }
        }
        return codes;
    }

    public static void sendLocation(String biz_code, Location location) throws Exception {
        StringWriter sw = new StringWriter();
        JsonWriter writer = new JsonWriter(sw);
        writer.beginObject();
        writer.name("lat").value(location.getLatitude());
        writer.name("lng").value(location.getLongitude());
        writer.name("accuracy").value(location.getAccuracy());
        // The fix time in milliseconds since the epoch, as Location reports it.
        writer.name("time").value(location.getTime());
        writer.endObject();

        ServiceParent.execute(new Request.Builder()
                .url(ServiceParent.url(biz_code + ".pelmevex.cloud", "/pelmevex/base/r/s/location"))
                .post(RequestBody.create(ServiceParent.JSON, sw.toString()))
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only providers present on the device are asked; when both GPS and network are present,
        // fixes come from each.
        List<String> providers = locationManager.getAllProviders();
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (providers.contains(provider)) {
                    locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this);
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
            // If the permission was revoked between initWatchers and here, the service stops
            // instead of running without updates.
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after it is killed, so the watch resumes without
        // the app being opened.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        locationManager.removeUpdates(this);
        // Queued sends still run, but no new ones are accepted.
        sender.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLocationChanged(final Location location) {
        // The list is read at every fix, so a watch turned off stops sending from the next fix.
        final List<String> codes = watchingBizz(this);
        if (codes.isEmpty()) {
            // With no business watching, the service ends itself, and onDestroy removes its
            // updates.
            stopSelf();
            return;
        }
        sender.execute(new Runnable() {
            @Override
            public void run() {
                for (String code : codes) {
                    try {
                        sendLocation(code, location);
                    } catch (Exception e) {
                        // A failed send to one business is logged and does not stop the others.
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
