/*
 * Covers the billing screens under Robolectric: the payments page opened with an account already
 * stored on the device, the reminder about unpaid invoices, and invoice caching. The reminder test
 * opens the business list twice and expects the dialog only the first time, with its positive
 * button leading to BizPaymentsActivity. The cache test expects BillingService not to keep a
 * result it could not read.
 */
package io.pelmevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import io.pelmevex.android.services.BillingService;
import io.pelmevex.android.services.ServiceParent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {

    @Test
    public void paymentsPageLogsInWithTheStoredAccount() {
        // Clears cookies, so the activity has to log in with the account added below rather than
        // with a session left by another test.
        TestSupport.freshSession();
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        Account account = new Account("payer@example.com", Constants.accountType);
        Bundle userData = new Bundle();
        userData.putString("deviceId", "payer-device");
        am.addAccountExplicitly(account, "secret1", userData);
        am.setAuthToken(account, Constants.authTokenType, "payer-token");

        BizPaymentsActivity activity = Robolectric.setupActivity(BizPaymentsActivity.class);
        WebView webView = activity.findViewById(R.id.payments_webview);
        TestSupport.await("payments page", () -> shadowOf(webView).getLastLoadedUrl() != null);

        assertEquals("https://billing.service.example/pelmevex/billing/h/payments", shadowOf(webView).getLastLoadedUrl());
        // The stored account being the current user afterwards shows the login went through it.
        assertEquals("payer@example.com", ServiceParent.getCurrentUser());
    }

    @Test
    public void outstandingInvoiceIsRemindedOnceADay() throws Exception {
        TestSupport.login("due@example.com", "secret1");
        Robolectric.setupActivity(BizAccountActivity.class);
        TestSupport.await("payments reminder", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog reminder = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You have some outstanding payments, do you want to pay now?",
                shadowOf(reminder).getMessage().toString());

        reminder.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the click, so the started activity is recorded before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Other activities may have been started earlier; the loop pops recorded intents until it
        // reaches BizPaymentsActivity or runs out, which leaves null.
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (started != null && !BizPaymentsActivity.class.getName().equals(started.getComponent().getClassName()));
        assertTrue("payments page opened", started != null);

        // Drops the first dialog, so the null check below sees only what the second list screen
        // shows.
        ShadowAlertDialog.reset();
        BizAccountActivity again = Robolectric.setupActivity(BizAccountActivity.class);
        // Waits for the list to load, so a missing reminder is not just a check made too early.
        TestSupport.await("list", () -> again.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void unreadableInvoicesAreNotCached() throws Exception {
        TestSupport.login("duedraft@example.com", "secret1"); // one invoice has no amount yet
        assertNull(BillingService.getOutStandingInvoices());
        // A second null shows the failed read left nothing in cached_invoices, which freshSession
        // cleared before the login.
        assertNull(BillingService.getOutStandingInvoices());
    }
}
