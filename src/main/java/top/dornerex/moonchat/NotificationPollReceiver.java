/*
 * Polls the chat server roughly once a minute in the background and turns new messages into
 * notifications. An elapsed-time alarm fires onReceive, which holds a wake lock and runs poll on
 * its own thread. Every run, whether it succeeds or fails, ends by scheduling the next alarm, so
 * the chain keeps itself going once schedule is first called. poll reads the cursor from
 * NotificationHelper, asks the server for messages after it, posts one notification, and advances
 * the cursor past everything returned.
 */
package top.dornerex.moonchat;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NotificationPollReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    // goAsync keeps the broadcast alive after onReceive returns, until result.finish() runs on the
    // worker thread.
    PendingResult result = goAsync();
    Context appContext = context.getApplicationContext();
    // The lock is capped at 30 seconds, so a stuck request cannot hold the CPU awake forever; null
    // means no PowerManager was available.
    PowerManager.WakeLock wakeLock = acquirePollWakeLock(appContext);
    new Thread(() -> {
      try {
        poll(appContext);
      } catch (Exception ignored) {
        // Failures are ignored; the next alarm retries.
      } finally {
        if (wakeLock != null && wakeLock.isHeld()) {
          wakeLock.release();
        }
        // Rescheduling sits in finally, so a network error or a JSON parse error never breaks the
        // polling chain.
        schedule(appContext);
        result.finish();
      }
    }, "moon-chat-notification-poll").start();
  }

  static void schedule(Context context) {
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (alarmManager == null) {
      return;
    }
    PendingIntent pendingIntent = pendingIntent(context);
    // The PendingIntent has a fixed request code and action, so cancel clears any earlier alarm
    // and only one is ever pending.
    alarmManager.cancel(pendingIntent);
    long triggerAt = SystemClock.elapsedRealtime() + 60_000;
    // The wakeup variant of the alarm still fires in idle mode, though the system may delay it
    // beyond 60 seconds.
    alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pendingIntent);
  }

  private static PowerManager.WakeLock acquirePollWakeLock(Context context) {
    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    if (powerManager == null) {
      return null;
    }
    PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
        PowerManager.PARTIAL_WAKE_LOCK,
        "MoonChat:notification-poll");
    // Not reference counted, so the single release in onReceive fully frees it even if it was
    // acquired once.
    wakeLock.setReferenceCounted(false);
    wakeLock.acquire(30_000);
    return wakeLock;
  }

  private static PendingIntent pendingIntent(Context context) {
    Intent intent = new Intent(context, NotificationPollReceiver.class)
        .setAction("top.dornerex.moonchat.POLL_NOTIFICATIONS");
    return PendingIntent.getBroadcast(
        context,
        2718,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
  }

  private static void poll(Context context) throws Exception {
    // While the app is visible, or notifications are off, nothing is fetched and the cursor stays
    // put.
    if (MainActivity.isInForeground() || !NotificationHelper.notificationsEnabled(context)) {
      return;
    }
    long lastId = NotificationHelper.lastMessageId(context);
    String server = MainActivity.serverAddress();
    // serverAddress is concatenated directly, so it must end with a slash; at most 5 messages
    // newer than the cursor are requested.
    URL url = new URL(server + "api/notifications/messages?after_id=" + lastId + "&limit=5");
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setConnectTimeout(12000);
    connection.setReadTimeout(12000);
    connection.setRequestProperty("User-Agent", "MoonChatAndroid/1.0.10");
    connection.setRequestProperty("Accept", "application/json");
    // The WebView session cookie authenticates the request, so polling only works after the user
    // has logged in inside the app.
    String cookie = CookieManager.getInstance().getCookie(server);
    if (cookie != null && !cookie.trim().isEmpty()) {
      connection.setRequestProperty("Cookie", cookie);
    }
    int status = connection.getResponseCode();
    // An auth failure or any other non-2xx status returns without touching the cursor, so the same
    // range is asked for again next time.
    if (status == 401 || status == 403) {
      connection.disconnect();
      return;
    }
    if (status < 200 || status >= 300) {
      connection.disconnect();
      return;
    }
    JSONObject payload = new JSONObject(readAll(connection.getInputStream()));
    long latestId = payload.optLong("latest_id", 0);
    JSONArray messages = payload.optJSONArray("messages");
    int count = messages == null ? 0 : messages.length();
    // On the first run the cursor is set to the server's latest id and nothing is shown, so
    // history never floods notifications.
    if (lastId <= 0) {
      NotificationHelper.rememberLatestMessageId(context, latestId);
      return;
    }
    if (count == 0) {
      NotificationHelper.rememberLatestMessageId(context, latestId);
      return;
    }
    // The last array element is treated as the newest and its conversation is the one the
    // notification opens.
    JSONObject newest = messages.getJSONObject(count - 1);
    long newestId = newest.optLong("id", latestId);
    // One message shows its conversation title and text; several are summarised, for example "3
    // new messages".
    if (count == 1) {
      NotificationHelper.showNewMessageNotification(
          context,
          newestId,
          newest.optString("conversation_title", "Moon Chat"),
          newest.optString("content", "New message"),
          newest.optString("conversation_id", "")
      );
    } else {
      NotificationHelper.showNewMessageNotification(
          context,
          newestId,
          "Moon Chat",
          count + " new messages",
          newest.optString("conversation_id", "")
      );
    }
    // The cursor advances past every returned id and latest_id. Example: cursor 40, ids 41, 42 and
    // 43, latest_id 45 gives 45, so skipped messages are not fetched again.
    long remember = Math.max(latestId, newestId);
    for (int i = 0; i < count; i += 1) {
      remember = Math.max(remember, messages.getJSONObject(i).optLong("id", 0));
    }
    NotificationHelper.rememberLatestMessageId(context, remember);
  }

  private static String readAll(InputStream stream) throws Exception {
    // try-with-resources closes the response stream on success and on read errors alike. The bytes
    // are decoded as UTF-8 only after the whole body is read, so a multi-byte character split
    // across buffers is not broken.
    try (InputStream input = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[4096];
      int bytesRead;
      while ((bytesRead = input.read(buffer)) != -1) {
        output.write(buffer, 0, bytesRead);
      }
      return output.toString(StandardCharsets.UTF_8.name());
    }
  }
}
