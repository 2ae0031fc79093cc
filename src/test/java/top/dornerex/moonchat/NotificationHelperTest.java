package top.dornerex.moonchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public final class NotificationHelperTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final ShadowNotificationManager manager =
      shadowOf(app.getSystemService(NotificationManager.class));

  @Test
  public void dropsOldIdsTrimsTextAndPostsNothingWhileOff() {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    assertFalse(NotificationHelper.showNewMessageNotification(app, 0, "Ann", "hi", "c1"));
    assertTrue(NotificationHelper.showNewMessageNotification(app, 5, "t".repeat(100), "b ".repeat(150), "c1"));
    assertFalse(NotificationHelper.showNewMessageNotification(app, 5, "Ann", "again", "c1"));
    assertFalse(NotificationHelper.showNewMessageNotification(app, 3, "Ann", "older", "c1"));
    assertEquals(1, manager.size());
    Notification trimmed = manager.getNotification(1005);
    assertEquals("t".repeat(57) + "...", trimmed.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(180, trimmed.extras.getString(Notification.EXTRA_TEXT).length());
    assertEquals(NotificationHelper.CHANNEL_ID, trimmed.getChannelId());

    manager.setNotificationsEnabled(false);
    assertFalse(NotificationHelper.showNewMessageNotification(app, 6, "Ann", "hi", "c1"));
    assertEquals(1, manager.size());
    assertEquals(5, NotificationHelper.lastMessageId(app));
  }
}
