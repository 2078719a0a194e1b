package dev.callavan.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/** The app's screen: the site's page in a WebView, or the ad a notification points to. */
public class MainActivity extends Activity {

    WebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The channel comes first: from Android 8 a notification posted to a missing channel is
        // dropped, and the feed work scheduled next may post.
        Notifier.channel(this);
        FeedWorker.schedule(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13, notifications stay hidden until the user grants this.
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.setBackgroundColor(getColor(R.color.bg));
        // Pages loaded here reach Bridge's @JavascriptInterface methods as window.Android.
        web.addJavascriptInterface(new Bridge(), "Android");
        setContentView(web);
        show(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent() calls now return the tapped notification's intent, not the one that
        // created the activity.
        setIntent(intent);
        show(intent);
    }

    /** Loads the page of the ad the intent names, or the site. */
    private void show(Intent intent) {
        String adId = intent.getStringExtra("adId");
        // With adId "a1" this loads SITE_URL + "/?ad=a1". With no extra it loads SITE_URL as it
        // is.
        web.loadUrl(BuildConfig.SITE_URL + (adId == null ? "" : "/?ad=" + adId));
    }

    /** What the site's page calls as "Android": the user's filter, alerts and "check now". */
    final class Bridge {

        @JavascriptInterface
        public void setFilter(int maxPrice, boolean privateBath) {
            // These go to "hc", the preferences the feed check reads. apply() writes to disk
            // later, but the values are visible in memory at once.
            getSharedPreferences("hc", MODE_PRIVATE).edit().putInt("maxPrice", maxPrice)
                    .putBoolean("privateBath", privateBath).apply();
        }

        @JavascriptInterface
        public void setAlerts(boolean on) {
            getSharedPreferences("hc", MODE_PRIVATE).edit().putBoolean("alerts", on).apply();
        }

        @JavascriptInterface
        public void checkNow() {
            // JavaScript interface calls arrive on a WebView background thread, not the main
            // thread.
            FeedWorker.runOnce(MainActivity.this);
        }
    }
}
