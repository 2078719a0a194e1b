package dev.callavan.app;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Background feed watcher. While the phone has any network, it fetches feed.json.
 * Anything with an id it hasn't seen before goes through the user's price and
 * private-bath filter; matches become notifications.
 *
 * Until a run has completed and marked the feed as "primed", at most 3 notifications
 * are posted per run, so a first check does not flood the user.
 */
public class FeedWorker extends Worker {

    public FeedWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /** Enqueue (or keep) the periodic watch, every 15 minutes. */
    static void schedule(Context ctx) {
        androidx.work.Constraints constraints = new androidx.work.Constraints.Builder()
                .setRequiredNetworkType(androidx.work.NetworkType.CONNECTED)
                .build();
        PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(
                FeedWorker.class, 15, java.util.concurrent.TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build();
        // KEEP leaves an existing schedule as it is, so repeated calls do not restart the
        // 15-minute period.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                "feed", ExistingPeriodicWorkPolicy.KEEP, req);
        // Also check once right away.
        runOnce(ctx);
    }

    /** Immediate one-off check (also used by schedule()). */
    static void runOnce(Context ctx) {
        WorkManager.getInstance(ctx).enqueue(new OneTimeWorkRequest.Builder(FeedWorker.class).build());
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            java.net.HttpURLConnection con = (java.net.HttpURLConnection)
                    new java.net.URL(BuildConfig.SITE_URL + "/data/feed.json").openConnection();
            con.setConnectTimeout(15000);
            con.setReadTimeout(20000);
            con.setRequestProperty("Cache-Control", "no-cache");
            // A non-200 reply counts as success, so there is no retry and the next periodic run
            // tries again.
            if (con.getResponseCode() != 200) { con.disconnect(); return Result.success(); }
            StringBuilder sb = new StringBuilder();
            // Joining lines without separators keeps the JSON valid, since newlines inside JSON
            // strings must be escaped.
            try (java.io.BufferedReader br = new java.io.BufferedReader(
                    new java.io.InputStreamReader(con.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
            }
            org.json.JSONArray items = new org.json.JSONObject(sb.toString()).optJSONArray("items");
            if (items == null) return Result.success();

            android.content.SharedPreferences sp = getApplicationContext()
                    .getSharedPreferences("hc", Context.MODE_PRIVATE);
            // Returning here leaves "seen" untouched, so ads posted while alerts are off can still
            // notify once they are turned back on.
            if (!sp.getBoolean("alerts", true)) return Result.success(); // alerts turned off

            // The set from getStringSet must not be modified, so a copy is edited and written
            // back.
            java.util.Set<String> seen = new java.util.HashSet<>(
                    sp.getStringSet("seen", new java.util.HashSet<>()));
            boolean primed = sp.getBoolean("primed", false);
            int maxPrice = sp.getInt("maxPrice", 0);
            boolean privOnly = sp.getBoolean("privateBath", false);
            int notified = 0;
            for (int i = 0; i < items.length(); i++) {
                org.json.JSONObject it = items.getJSONObject(i);
                String id = it.optString("id");
                if (id.isEmpty() || seen.contains(id)) continue;
                // An id is marked seen before any filter runs, so ads that are filtered out or
                // over the cap are never reconsidered.
                seen.add(id);
                int price = it.optInt("price", 0);
                // A maxPrice of 0 means no limit, and a missing price (0) always passes.
                if (maxPrice > 0 && price > maxPrice) continue;
                if (privOnly && !it.optBoolean("privateBath", false)) continue;
                if (!primed && notified >= 3) continue; // not primed yet: at most 3
                if (notified >= 6) continue; // hard cap per run
                notified++;
                String where = it.optString("area", it.optString("city", "Israel"));
                // The notification id is the hash of the ad id, so the same ad replaces its own
                // notification.
                Notifier.show(getApplicationContext(), id.hashCode(), id,
                        "\uD83C\uDFE0 " + (price > 0 ? ("\u20AA" + String.format("%,d", price)) : "price?")
                                + " · " + where,
                        it.optString("title"));
            }
            // Cap the size of the seen-set.
            if (seen.size() > 800) {
                java.util.List<String> l = new java.util.ArrayList<>(seen);
                for (int i = 0; i < items.length(); i++) {
                    String id = items.getJSONObject(i).optString("id");
                    if (l.remove(id)) l.add(id);
                }
                // The current feed ids are moved to the end so they survive the trim. For example,
                // with 850 seen and 100 in the feed, those 100 plus 400 others are kept.
                seen = new java.util.HashSet<>(l.subList(l.size() - 500, l.size()));
            }
            sp.edit().putStringSet("seen", seen).putBoolean("primed", true).apply();
            return Result.success();
        } catch (Exception e) {
            // Any failure, including a JSON parse error, is retried with WorkManager backoff.
            return Result.retry();
        }
    }
}
