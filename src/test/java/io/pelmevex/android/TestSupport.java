package io.pelmevex.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.pelmevex.android.services.AuthService;
import io.pelmevex.android.services.BillingService;
import io.pelmevex.android.services.ServiceParent;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.util.ReflectionHelpers;

/** Shared steps of the tests: the backend stand-in (stubs/backend), a clean session and waiting. */
public final class TestSupport {
    private TestSupport() {}

    /** Idles the main looper (moving its clock on) until the condition holds, at most 30 s. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the backend stand-in that Maven starts beside the tests, then forgets any session and its invoices. */
    public static void freshSession() {
        long end = System.currentTimeMillis() + 60000;
        while (!backendLog().contains("READY")) {
            if (System.currentTimeMillis() > end) fail("backend stand-in not ready");
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ServiceParent.getCookieManager().getCookieStore().removeAll();
        ReflectionHelpers.setStaticField(BillingService.class, "cached_invoices", null);
    }

    /** Logs in through the app's own AuthService. */
    public static void login(String email, String password) throws Exception {
        freshSession();
        AuthService.login(email, password, "test-device");
    }

    /** What the backend stand-in printed so far (e.g. the SMS text with a verification code). */
    public static String backendLog() {
        try {
            return new String(Files.readAllBytes(Paths.get("target/stand-in/backend.log")), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return "";
        }
    }
}
