package io.pelmevex.android;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

/** The usage statistics page of a business (the `url` extra), logged in as in BizHomeView. */
public class UsageStats extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usage_stats);
        BizHomeView.loadLoggedIn((WebView) findViewById(R.id.usage_stats_webview), getIntent().getStringExtra("url"));
    }
}
