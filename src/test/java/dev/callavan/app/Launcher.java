/*
 * Starts MainActivity with no local server, so the worker fetches from whatever answers on
 * SITE_URL, then prints what the app shows. It prints the loaded page, the state of the unique
 * "feed" work and each notification's title and text, then sends the first notification's intent
 * and prints the page loaded for that ad.
 */
package dev.callavan.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as the phone would, prints what it shows and taps the first notification. */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        var main = Robolectric.buildActivity(MainActivity.class).setup();
        var wm = WorkManager.getInstance(main.get());
        // Polls every 100 ms, at most 100 times or about ten seconds, until any work tagged with
        // FeedWorker's class name has finished.
        for (int i = 0; i < 100 && wm.getWorkInfosByTag(FeedWorker.class.getName()).get().stream()
                .noneMatch(w -> w.getState().isFinished()); i++) Thread.sleep(100);
        System.out.println("page: " + shadowOf(main.get().web).getLastLoadedUrl());
        System.out.println("work feed: " + wm.getWorkInfosForUniqueWork("feed").get().get(0).getState());
        var posted = shadowOf(main.get().getSystemService(NotificationManager.class))
                .getAllNotifications();
        for (Notification n : posted) {
            System.out.println("notification: " + n.extras.getString(Notification.EXTRA_TITLE)
                    + " | " + n.extras.getString(Notification.EXTRA_TEXT));
        }
        // No notifications means there is nothing to tap.
        if (posted.isEmpty()) return;
        posted.get(0).contentIntent.send();
        // Hands the started intent back to the same activity, taking the onNewIntent path.
        main.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        System.out.println("tapped: " + shadowOf(main.get().web).getLastLoadedUrl());
    }
}
