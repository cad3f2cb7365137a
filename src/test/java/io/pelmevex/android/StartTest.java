/*
 * Starts MainActivity under Robolectric in the states a device can be in at launch and checks
 * where it goes next. A stored account or a saved OAuth login file must lead to
 * BizAccountActivity, with ServiceParent reporting that user. With notifications turned off, the
 * start must go through AdviceNotificationEnabled first. The last test checks when
 * LocationUpdatesService.initWatchers starts the location service, and that a simulated fix
 * reaches the watched business's server.
 */
package io.pelmevex.android;

import static io.pelmevex.android.AuthenticatorTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import io.pelmevex.android.services.LocationUpdatesService;
import io.pelmevex.android.services.ServiceParent;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MainActivity's start with a stored login, the notification advice, location watching. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity startWithAccount(String email) {
        AccountHost.register(app);
        Bundle userdata = new Bundle();
        userdata.putString("deviceId", email + "-device");
        AccountManager.get(app).addAccountExplicitly(new Account(email, Constants.accountType), "secret1", userdata);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void storedAccountLogsInAndOpensTheList() {
        TestSupport.freshSession();
        MainActivity main = startWithAccount("launch@example.com");
        TestSupport.await("the business list", () -> started(main, BizAccountActivity.class));
        assertEquals("launch@example.com", ServiceParent.getCurrentUser());
    }

    @Test
    public void storedOAuthLoginLogsInThroughOAuth() throws Exception {
        TestSupport.freshSession();
        Files.write(new File(app.getFilesDir(), Constants.oauthLoginFname).toPath(),
                "google:launch-google-token".getBytes(StandardCharsets.UTF_8));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.await("the business list", () -> started(main, BizAccountActivity.class));
        // The user is the one the backend gives for the token, since the file itself holds no
        // email.
        assertEquals("launchoauth@example.com", ServiceParent.getCurrentUser());
    }

    @Test
    public void notificationsOffOpenTheAdviceThenTheList() {
        TestSupport.freshSession();
        // With notifications disabled, the start must go to the advice screen instead of straight
        // to the list.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        MainActivity main = startWithAccount("quiet@example.com");
        TestSupport.await("the advice", () -> started(main, AdviceNotificationEnabled.class));

        // A separate advice activity is built to test its buttons on their own, apart from the
        // intent MainActivity started.
        AdviceNotificationEnabled advice = Robolectric.setupActivity(AdviceNotificationEnabled.class);
        advice.findViewById(R.id.open_notification_settings).performClick();
        Intent settings = shadowOf(advice).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        advice.findViewById(R.id.continue_to_bizz).performClick();
        assertTrue(started(advice, BizAccountActivity.class));
        // Continuing both opens the list and finishes the advice, so the advice does not stay on
        // the back stack.
        assertTrue(advice.isFinishing());
    }

    @Test
    public void watchedBusinessGetsTheLocationFixes() throws Exception {
        TestSupport.login("geo@example.com", "secret1");
        SharedPreferences watch = app.getSharedPreferences(Constants.locWatchPrefFile, Context.MODE_PRIVATE);
        watch.edit().putBoolean("geoshop", true).commit();
        LocationUpdatesService.initWatchers(app);
        // Without ACCESS_FINE_LOCATION nothing may start even though geoshop is watched;
        // getNextStartedService pops one recorded start, so each check sees only the initWatchers
        // call before it.
        assertNull("no permission", shadowOf(app).getNextStartedService());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        watch.edit().putBoolean("geoshop", false).commit();
        LocationUpdatesService.initWatchers(app);
        // Permission is granted now, but with the only watch set to false there is still nothing
        // to start.
        assertNull("every watch off", shadowOf(app).getNextStartedService());

        watch.edit().putBoolean("geoshop", true).commit();
        LocationUpdatesService.initWatchers(app);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(LocationUpdatesService.class.getName(), service.getComponent().getClassName());
        // create and then startCommand, with flags 0 and start id 1, run the service for the
        // recorded intent the way the system would.
        Robolectric.buildService(LocationUpdatesService.class, service).create().startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.9716);
        fix.setLongitude(77.5946);
        fix.setAccuracy(8);
        fix.setTime(1700000000000L);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        // Polls the business's location endpoint until the posted latitude appears in it.
        TestSupport.await("the fix on geoshop's server", () -> fixes("geoshop").contains("12.9716"));
    }

    private static String fixes(String code) {
        try (InputStream in = new URL("https://" + code + ".pelmevex.cloud/pelmevex/base/r/s/location").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any read failure is rethrown as AssertionError, which ends the await at once instead
            // of being retried.
            throw new AssertionError(e);
        }
    }
}
