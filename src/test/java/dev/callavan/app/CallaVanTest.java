/*
 * Drives MainActivity and the feed worker under Robolectric while a JDK HttpServer, bound to the
 * host and port of SITE_URL, answers /data/feed.json with whatever JSON string the feed field
 * holds when a request arrives. Each test assigns feed before it triggers a check, then reads
 * posted notifications through the shadow NotificationManager, keyed by their text, which for ads
 * built here is the ad id. Setup initialises a test WorkManager before any activity starts, so
 * scheduling from onCreate goes to it, and teardown stops the server so the next test can bind the
 * same port.
 */
package dev.callavan.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.work.ListenableWorker.Result;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestListenableWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app on Robolectric, against a feed served on SITE_URL's host and port. */
@RunWith(RobolectricTestRunner.class)
public class CallaVanTest {

    private Context ctx;
    private NotificationManager nm;
    private HttpServer site;
    /**
     * Starts as an empty items list, so a check triggered before a test sets its own feed sees no
     * ads.
     */
    private String feed = feed();

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        nm = ctx.getSystemService(NotificationManager.class);
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx);
        URL url = new URL(BuildConfig.SITE_URL);
        // A backlog of 0 leaves the queue length to the system default.
        site = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        site.createContext("/data/feed.json", ex -> {
            // A length of 0 tells HttpServer the body length is not fixed, so it is sent chunked
            // and ends when the exchange is closed.
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(feed.getBytes("UTF-8"));
            ex.close();
        });
        site.start();
    }

    @After
    public void tearDown() {
        site.stop(0);
    }

    static String feed(String... ads) {
        return "{\"items\":[" + String.join(",", ads) + "]}";
    }

    /** An ad in Florentin whose title is its id. */
    static String ad(String id, int price, boolean privateBath) {
        // The %1$s reuses the first argument, so the title repeats the id, which is why posted()
        // can be looked up by id.
        return String.format("{\"id\":\"%s\",\"price\":%d,\"area\":\"Florentin\",\"title\":\"%1$s\","
                + "\"privateBath\":%b}", id, price, privateBath);
    }

    /** Posted notifications by their text. */
    private Map<String, Notification> posted() {
        // toMap throws IllegalStateException if two notifications share a text, so the ads in one
        // test need distinct ids.
        return shadowOf(nm).getAllNotifications().stream()
                .collect(Collectors.toMap(n -> n.extras.getString(Notification.EXTRA_TEXT), n -> n));
    }

    private WorkInfo feedWork() throws Exception {
        return WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("feed").get().get(0);
    }

    private Intent tap(String text) throws Exception {
        posted().get(text).contentIntent.send();
        // Returns the intent that the notification's PendingIntent started, for the test to launch
        // or deliver itself.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void startMakesChannelKeepsFeedWatchAndPostsNewAds() throws Exception {
        feed = feed(ad("a1", 2500, true), ad("a2", 0, false));
        var main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("New rooms and flats", nm.getNotificationChannel("ads").getName());
        WorkInfo work = feedWork();
        assertEquals(WorkInfo.State.ENQUEUED, work.getState());
        // For a2, a price of 0 is expected to show as "price?" rather than as ₪0.
        assertEquals("🏠 ₪2,500 · Florentin", posted().get("a1").extras.getString(Notification.EXTRA_TITLE));
        assertEquals("🏠 price? · Florentin", posted().get("a2").extras.getString(Notification.EXTRA_TITLE));
        assertEquals(BuildConfig.SITE_URL, shadowOf(main.web).getLastLoadedUrl());
        assertEquals("android.permission.POST_NOTIFICATIONS",
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // A second start must keep the same unique "feed" work rather than replace it with a new
        // id.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(work.getId(), feedWork().getId());
    }

    @Test
    public void tappingNotificationShowsItsAd() throws Exception {
        feed = feed(ad("a1", 2500, true), ad("a2", 2600, true));
        Robolectric.buildActivity(MainActivity.class).setup();
        var opened = Robolectric.buildActivity(MainActivity.class, tap("a1")).setup();
        assertEquals(BuildConfig.SITE_URL + "/?ad=a1", shadowOf(opened.get().web).getLastLoadedUrl());
        // Delivers the second tap through onNewIntent on the activity already open, which must
        // then load a2's page.
        opened.newIntent(tap("a2"));
        assertEquals(BuildConfig.SITE_URL + "/?ad=a2", shadowOf(opened.get().web).getLastLoadedUrl());
    }

    @Test
    public void pageFilterAndAlertsSteerTheNextCheck() {
        var main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The Bridge registered under "Android" is called directly, as the page's script would
        // call it.
        var page = (MainActivity.Bridge) shadowOf(main.web).getJavascriptInterface("Android");
        feed = feed(ad("dear", 3500, true), ad("shared", 2000, false), ad("fits", 3000, true));
        // Of the three ads only "fits" is at or below 3000 with its own bath: "dear" costs 3500
        // and "shared" has none.
        page.setFilter(3000, true);
        page.checkNow();
        assertEquals(Set.of("fits"), posted().keySet());
        feed = feed(ad("new", 2000, true));
        // With alerts off the next check posts nothing, so the set still holds only "fits".
        page.setAlerts(false);
        page.checkNow();
        assertEquals(Set.of("fits"), posted().keySet());
    }

    @Test
    public void runsSkipSeenAndEmptyIdsAndPostAtMostThreeThenSix() {
        String[] ads = new String[21];
        ads[0] = ad("", 2500, false);
        // ads[0] has an empty id; i from 1 to 10 gives a1 to a10, and 11 to 20 gives b11 to b20.
        for (int i = 1; i < ads.length; i++) ads[i] = ad((i <= 10 ? "a" : "b") + i, 2500, false);
        feed = feed(Arrays.copyOf(ads, 11));
        FeedWorker.runOnce(ctx);
        // The empty id is skipped and only the first three of a1 to a10 are posted.
        assertEquals(Set.of("a1", "a2", "a3"), posted().keySet());
        feed = feed(ads);
        FeedWorker.runOnce(ctx);
        // Notifications accumulate, so this is 3 from the first run plus 6 from the second.
        assertEquals(3 + 6, posted().size());
        var hc = ctx.getSharedPreferences("hc", Context.MODE_PRIVATE);
        // The stored set is copied before adding, since a set returned by SharedPreferences must
        // not be modified; "seen" must exist by now, or the HashSet constructor would throw on
        // null.
        var seen = new java.util.HashSet<>(hc.getStringSet("seen", null));
        for (int i = 0; i < 800; i++) seen.add("x" + i);
        hc.edit().putStringSet("seen", seen).commit();
        // Clears the shade so the final count covers only the two runs below.
        nm.cancelAll();
        FeedWorker.runOnce(ctx);
        FeedWorker.runOnce(ctx);
        assertEquals(0, posted().size());
    }

    @Test
    public void badAnswersSucceedWithNothingPostedAndFailuresRetry() {
        // Built directly, so doWork runs synchronously and its Result can be compared.
        var worker = TestListenableWorkerBuilder.from(ctx, FeedWorker.class).build();
        // An object with no items is a valid answer and succeeds.
        feed = "{}";
        assertEquals(Result.success(), worker.doWork());
        // Truncated JSON is expected to end in a retry.
        feed = "{\"items\":[";
        assertEquals(Result.retry(), worker.doWork());
        // Without the context the server answers 404, which is expected to succeed with nothing
        // posted.
        site.removeContext("/data/feed.json");
        assertEquals(Result.success(), worker.doWork());
        // With the server stopped the connection fails, which is expected to end in a retry.
        site.stop(0);
        assertEquals(Result.retry(), worker.doWork());
    }
}
