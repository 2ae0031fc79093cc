/*
 * Builds and posts chat message notifications on one high-importance channel, and checks whether
 * the user has let them through. showNewMessageNotification is the main path: it drops ids at or
 * below the stored last id, re-creates the channel, checks the app switch, the runtime permission
 * and the channel importance, then posts. After posting it records the id in a private
 * SharedPreferences file. The same file holds the prompt-version flag, so the settings dialog
 * appears once. lastMessageId and rememberLatestMessageId expose that stored id so a background
 * poller can use it as a cursor and advance it.
 */
package top.dornerex.moonchat;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.os.Build;
import android.provider.Settings;

final class NotificationHelper {
  /**
   * Every notification is posted to this channel, and the settings screen opens on it.
   */
  static final String CHANNEL_ID = "moon_chat_messages_heads_up_v4";
  /**
   * These ids are never posted to; createChannel only deletes them, so the user sees one message
   * channel.
   */
  private static final String LEGACY_CHANNEL_ID = "moon_chat_messages";
  private static final String LEGACY_HEADS_UP_CHANNEL_ID = "moon_chat_messages_heads_up_v2";
  private static final String LEGACY_BANNER_CHANNEL_ID = "moon_chat_messages_heads_up_v3";

  private NotificationHelper() {}

  /**
   * Safe to call before every post, because re-creating an existing channel only updates its name
   * and description. Sound, vibration and other settings the user changed are kept.
   */
  static void createChannel(Context context) {
    NotificationChannel channel = new NotificationChannel(
        CHANNEL_ID,
        "Moon Chat message banners",
        NotificationManager.IMPORTANCE_HIGH
    );
    AudioAttributes audioAttributes = new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build();
    channel.setDescription("Show messages as top banners and on the lock screen");
    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    channel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, audioAttributes);
    channel.enableVibration(true);
    // Timings alternate off and on in milliseconds: no delay, buzz 180, pause 90, buzz 180.
    channel.setVibrationPattern(new long[]{0, 180, 90, 180});
    channel.enableLights(true);
    channel.setLightColor(Color.rgb(255, 128, 171));
    channel.setShowBadge(true);
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    // Without a manager the channel is neither created nor cleaned up, and later posts fall back
    // to notificationsEnabled's null handling.
    if (manager == null) {
      return;
    }
    manager.createNotificationChannel(channel);
    manager.deleteNotificationChannel(LEGACY_CHANNEL_ID);
    manager.deleteNotificationChannel(LEGACY_HEADS_UP_CHANNEL_ID);
    manager.deleteNotificationChannel(LEGACY_BANNER_CHANNEL_ID);
  }

  static void ensurePermission(Activity activity) {
    // POST_NOTIFICATIONS is a runtime permission only from API 33, so on older devices there is
    // nothing to request.
    if (Build.VERSION.SDK_INT < 33) {
      return;
    }
    if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
      return;
    }
    // The answer arrives in the activity's permission callback under this request code; this
    // method does not wait for it.
    activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 8408);
  }

  /**
   * Returns false if any of three gates is closed: the app-level switch, the API 33+ permission,
   * or the channel importance set to none. A missing manager skips the first and third checks, and
   * a channel that does not exist yet counts as enabled.
   */
  static boolean notificationsEnabled(Context context) {
    NotificationManager manager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager != null && !manager.areNotificationsEnabled()) {
      return false;
    }
    if (Build.VERSION.SDK_INT >= 33 &&
        context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
      return false;
    }
    if (manager != null) {
      NotificationChannel channel = manager.getNotificationChannel(CHANNEL_ID);
      if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
        return false;
      }
    }
    return true;
  }

  static void maybePromptPresentationSettings(Activity activity) {
    if (activity.isFinishing()) {
      return;
    }
    if (Build.VERSION.SDK_INT >= 33 &&
        activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
      return;
    }
    // The channel must exist before the dialog, so the channel settings page it links to can open.
    createChannel(activity);
    SharedPreferences prefs = prefs(activity);
    int promptVersion = prefs.getInt("notification_presentation_prompt_version", 0);
    if (promptVersion >= 4) {
      return;
    }
    // The version is stored before the dialog is shown, so dismissing it, tapping "later" or a
    // crash still counts as shown. It reappears only if this threshold is raised above 4.
    prefs.edit().putInt("notification_presentation_prompt_version", 4).apply();
    new AlertDialog.Builder(activity)
        .setTitle("开启顶部横幅和锁屏消息")
        .setMessage("Moon Chat 已升级为高优先级消息通知。部分手机还需要在系统页面确认开启“悬浮通知/横幅”和“锁屏通知”。")
        .setNegativeButton("稍后", null)
        .setPositiveButton("去通知设置", (dialog, which) -> openNotificationSettings(activity))
        .show();
  }

  static void openNotificationSettings(Activity activity) {
    Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())
        .putExtra(Settings.EXTRA_CHANNEL_ID, CHANNEL_ID);
    // Some devices have no per-channel settings screen; in that case the app-wide notification
    // settings page opens instead.
    try {
      activity.startActivity(intent);
    } catch (ActivityNotFoundException error) {
      activity.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
          .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
    }
  }

  static long lastMessageId(Context context) {
    return prefs(context).getLong("last_notification_message_id", 0);
  }

  /**
   * Only moves the stored cursor forward; a smaller or equal id is ignored, so out-of-order
   * callers cannot rewind it.
   */
  static void rememberLatestMessageId(Context context, long messageId) {
    if (messageId <= lastMessageId(context)) {
      return;
    }
    prefs(context).edit().putLong("last_notification_message_id", messageId).apply();
  }

  /**
   * Synchronized so the check against the stored id and the later store happen as one step per
   * caller. A second concurrent call with the same id then sees it as already shown and returns
   * false.
   */
  static synchronized boolean showNewMessageNotification(
      Context context,
      long messageId,
      String title,
      String body,
      String conversationId) {
    // Zero and negative ids are rejected, and so is an id already notified or skipped past.
    if (messageId <= 0 || messageId <= lastMessageId(context)) {
      return false;
    }
    createChannel(context);
    if (!notificationsEnabled(context)) {
      return false;
    }

    Intent openIntent = new Intent(context, MainActivity.class)
        .setAction(Intent.ACTION_VIEW)
        .putExtra("conversation_id", conversationId)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // The request code comes from the message id so each notification gets its own PendingIntent
    // extras. The modulo keeps the value inside int range.
    PendingIntent pendingIntent = PendingIntent.getActivity(
        context,
        (int) (messageId % Integer.MAX_VALUE),
        openIntent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    String cleanTitle = trimTo(title, 60, "Moon Chat");
    String cleanBody = trimTo(collapseWhitespace(body), 180, "New message");
    Notification.Builder builder = new Notification.Builder(context, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(cleanTitle)
        .setContentText(cleanBody)
        .setStyle(new Notification.BigTextStyle().bigText(cleanBody))
        .setContentIntent(pendingIntent)
        .setAutoCancel(true)
        .setOnlyAlertOnce(false)
        .setShowWhen(true)
        .setWhen(System.currentTimeMillis())
        .setColor(Color.rgb(126, 70, 190))
        .setTicker(cleanTitle + ": " + cleanBody)
        .setCategory(Notification.CATEGORY_MESSAGE)
        .setVisibility(Notification.VISIBILITY_PUBLIC);

    NotificationManager manager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager == null) {
      return false;
    }
    // Ids map into 1000..100999; for example id 123456 gives 1000 + 23456 = 24456. Ids differing
    // by a multiple of 100000 share a slot, and the later notification replaces the earlier one.
    manager.notify((int) (1000 + (messageId % 100000)), builder.build());
    // Stored only after a successful post, so an early false return leaves the cursor unchanged.
    rememberLatestMessageId(context, messageId);
    return true;
  }

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("moon_chat_notifications", Context.MODE_PRIVATE);
  }

  private static String collapseWhitespace(String value) {
    if (value == null) {
      return "";
    }
    // For example "  hi\n\n there " becomes "hi there", so the one-line content text stays
    // readable.
    return value.trim().replaceAll("\\s+", " ");
  }

  private static String trimTo(String value, int limit, String fallback) {
    String clean = value == null ? "" : value.trim();
    if (clean.isEmpty()) {
      clean = fallback;
    }
    // Example: with limit 60, a 75-character title keeps its first 57 characters, then adds "...",
    // for a total of 60.
    if (clean.length() <= limit) {
      return clean;
    }
    // The "..." counts toward the limit.
    return clean.substring(0, limit - 3) + "...";
  }
}
