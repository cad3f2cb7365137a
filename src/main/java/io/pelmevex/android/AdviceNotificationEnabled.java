/*
 * Offers two buttons: one opens the system's notification settings page for this app, and the
 * other goes on to the business list and closes this screen.
 */
package io.pelmevex.android;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Shown at the start instead of the business list when the app's notifications are off.
 */
public class AdviceNotificationEnabled extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advice_notification_enabled);

        findViewById(R.id.open_notification_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                // The package name picks out this app's page in the settings screen.
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                startActivity(intent);
            }
        });

        findViewById(R.id.continue_to_bizz).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AdviceNotificationEnabled.this, BizAccountActivity.class));
                // Finishing keeps Back on the business list from returning to this advice.
                finish();
            }
        });
    }
}
