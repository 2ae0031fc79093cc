package top.dornerex.moonchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public final class MainActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void pointAtThisMachine() {
    System.setProperty("moonchat.server", "http://127.0.0.1:8080/");
  }

  @Test
  public void startShowsThePageMakesTheChannelAndBooksThePoll() throws Exception {
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    manager.createNotificationChannel(
        new NotificationChannel("moon_chat_messages", "old", NotificationManager.IMPORTANCE_DEFAULT));

    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();

    assertEquals(R.style.Theme_MoonChat, (int) shadowOf(activity).callGetThemeResId());
    assertNotNull(activity.getResources().getFont(R.font.xiaoxiong_cute));
    WebView webView = (WebView) shadowOf(activity).getContentView();
    assertTrue(webView.getSettings().getJavaScriptEnabled());
    assertEquals("http://127.0.0.1:8080/", shadowOf(webView).getLastLoadedUrl());
    assertNotNull(manager.getNotificationChannel(NotificationHelper.CHANNEL_ID));
    assertNull(manager.getNotificationChannel("moon_chat_messages"));
    AlarmManager alarms = app.getSystemService(AlarmManager.class);
    assertEquals(NotificationPollReceiver.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm()
        .operation).getSavedIntent().getComponent().getClassName());
    assertTrue(MainActivity.isInForeground());
    controller.pause();
    assertFalse(MainActivity.isInForeground());
  }

  @Test
  public void grantedPermissionIsFollowedByThePromptOnce() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    assertEquals(8408, shadowOf(activity).getLastRequestedPermission().requestCode);
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    activity.onRequestPermissionsResult(8408, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{0});
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

    ShadowAlertDialog.reset();
    activity.onRequestPermissionsResult(8408, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{0});
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test
  public void promptButtonOpensTheChannelSettings() {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.getAction());
    assertEquals(NotificationHelper.CHANNEL_ID, settings.getStringExtra(Settings.EXTRA_CHANNEL_ID));
  }

  @Test
  public void notificationTapOpensItsConversationNewAndOnTop() {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    NotificationHelper.showNewMessageNotification(app, 7, "Ann", "hi", "c 7&x");
    NotificationHelper.showNewMessageNotification(app, 8, "Bo", "yo", "42");

    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, tap(1007)).setup();
    WebView webView = (WebView) shadowOf(controller.get()).getContentView();
    assertEquals("http://127.0.0.1:8080/?conversation_id=c%207%26x", shadowOf(webView).getLastLoadedUrl());
    controller.newIntent(tap(1008));
    assertEquals("http://127.0.0.1:8080/?conversation_id=42", shadowOf(webView).getLastLoadedUrl());
  }

  private Intent tap(int notificationId) {
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    return shadowOf(shadowOf(manager).getNotification(notificationId).contentIntent).getSavedIntent();
  }
}
