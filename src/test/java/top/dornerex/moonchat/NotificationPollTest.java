package top.dornerex.moonchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.webkit.CookieManager;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

/** The background poll against the stub chat server in stubs/, fired through the booked alarm. */
@RunWith(RobolectricTestRunner.class)
public final class NotificationPollTest {
  private static Process server;
  private static String address;

  private final Application app = RuntimeEnvironment.getApplication();
  private ActivityController<MainActivity> launched;

  @BeforeClass
  public static void startServer() throws Exception {
    String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    server = new ProcessBuilder(java, "stubs/ChatServer.java", "0", "s3cret").redirectErrorStream(true).start();
    String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
    address = line.substring(line.indexOf("http"));
  }

  @AfterClass
  public static void stopServer() {
    server.destroy();
  }

  @Before
  public void launchSignInAndLeave() {
    System.setProperty("moonchat.server", address);
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    launched = Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
    CookieManager.getInstance().setCookie(address, "session=s3cret");
  }

  @Test
  public void pollNotifiesNewMessagesAndRecordsTheHighestId() throws Exception {
    long backlog = post("c1", "Ann", "old");
    fireAlarm();
    assertEquals(backlog, NotificationHelper.lastMessageId(app));
    assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());

    long one = post("c1", "Ann", " hi\n  there ");
    fireAlarm();
    assertEquals(one, NotificationHelper.lastMessageId(app));
    assertEquals("Ann", text(posted(one), Notification.EXTRA_TITLE));
    assertEquals("hi there", text(posted(one), Notification.EXTRA_TEXT));

    post("c1", "Ann", "a");
    long three = post("c2", "Bo", "b");
    fireAlarm();
    assertEquals(three, NotificationHelper.lastMessageId(app));
    assertEquals("Moon Chat", text(posted(three), Notification.EXTRA_TITLE));
    assertEquals("2 new messages", text(posted(three), Notification.EXTRA_TEXT));
  }

  @Test
  public void pollSkipsWithoutSessionInFrontOrWhileOff() throws Exception {
    long latest = post("c1", "Ann", "hi");
    CookieManager.getInstance().removeAllCookies(null);
    fireAlarm();
    assertEquals(0, NotificationHelper.lastMessageId(app));

    CookieManager.getInstance().setCookie(address, "session=s3cret");
    launched.start().resume();
    fireAlarm();
    assertEquals(0, NotificationHelper.lastMessageId(app));

    launched.pause();
    ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
    notifications.setNotificationsEnabled(false);
    fireAlarm();
    assertEquals(0, NotificationHelper.lastMessageId(app));

    notifications.setNotificationsEnabled(true);
    fireAlarm();
    assertEquals(latest, NotificationHelper.lastMessageId(app));
  }

  /** Fires the booked alarm, waits for the poll, and checks that it booked the next one. */
  private void fireAlarm() throws Exception {
    ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    ScheduledAlarm booked = alarms.peekNextScheduledAlarm();
    alarms.fireAlarm(booked);
    shadowOf(Looper.getMainLooper()).idle();
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread.getName().equals("moon-chat-notification-poll")) {
        thread.join(30_000);
      }
    }
    ScheduledAlarm next = alarms.peekNextScheduledAlarm();
    assertTrue(next != null && next != booked);
  }

  /** The notification posted for a message, under the id NotificationHelper gives it. */
  private Notification posted(long messageId) {
    return shadowOf(app.getSystemService(NotificationManager.class)).getNotification((int) (1000 + messageId));
  }

  private static String text(Notification notification, String key) {
    return notification.extras.getCharSequence(key).toString();
  }

  /** Sends a message as the web chat would. */
  private static long post(String conversationId, String title, String content) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(address + "api/messages").openConnection();
    connection.setDoOutput(true);
    connection.setRequestProperty("Cookie", "session=s3cret");
    String form = "conversation_id=" + URLEncoder.encode(conversationId, StandardCharsets.UTF_8)
        + "&conversation_title=" + URLEncoder.encode(title, StandardCharsets.UTF_8)
        + "&content=" + URLEncoder.encode(content, StandardCharsets.UTF_8);
    connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
    return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getLong("id");
  }
}
