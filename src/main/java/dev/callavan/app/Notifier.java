/*
 * Builds and posts rental-ad notifications on one high-importance channel. On Android 8.0 and
 * later, channel() has to run before show(), or the posts are not displayed. Each post opens
 * MainActivity with the ad id when tapped.
 */
package dev.callavan.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/** New-ad notifications, posted by the feed check. */
final class Notifier {

    static final String CHANNEL = "ads";

    /** Creates the notification channel on Android 8.0 and later. */
    static void channel(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL, "New rooms and flats", NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("New rental ads that fit your budget");
            ch.setLightColor(0xFFFF3D8B);
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            nm.createNotificationChannel(ch);
        }
    }

    /**
     * The id is both the notification id and the PendingIntent request code, so reusing an id
     * replaces the earlier notification and its intent extras.
     */
    static void show(Context ctx, int id, String adId, String title, String text) {
        // NEW_TASK lets a non-activity context start the activity, and SINGLE_TOP reuses an
        // instance already on top.
        Intent open = new Intent(ctx, MainActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (adId != null) open.putExtra("adId", adId);
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        PendingIntent pi = PendingIntent.getActivity(ctx, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat)
                .setColor(0xFFFF3D8B)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pi)
                .setGroup(CHANNEL);
        try {
            // The caller gets no signal when the post is dropped.
            NotificationManagerCompat.from(ctx).notify(id, b.build());
        } catch (SecurityException ignored) {
            // Notification permission not granted.
        }
    }
}
