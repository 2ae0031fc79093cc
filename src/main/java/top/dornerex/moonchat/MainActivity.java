package top.dornerex.moonchat;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

public final class MainActivity extends Activity {
  // Read by the poll receiver's thread.
  private static volatile boolean inForeground;

  private WebView webView;

  static boolean isInForeground() {
    return inForeground;
  }

  /** The chat server; the setting is read on each use, so a run can point it at this machine. */
  static String serverAddress() {
    return System.getProperty("moonchat.server", "https://app-server.example/");
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    webView = new WebView(this);
    webView.getSettings().setJavaScriptEnabled(true);
    setContentView(webView);
    NotificationHelper.createChannel(this);
    NotificationPollReceiver.schedule(this);
    NotificationHelper.ensurePermission(this);
    NotificationHelper.maybePromptPresentationSettings(this);
    openConversation(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    openConversation(intent);
  }

  @Override
  protected void onResume() {
    super.onResume();
    inForeground = true;
  }

  @Override
  protected void onPause() {
    inForeground = false;
    super.onPause();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // The prompt returns early until the permission is granted.
    if (requestCode == 8408) {
      NotificationHelper.maybePromptPresentationSettings(this);
    }
  }

  private void openConversation(Intent intent) {
    String conversationId = intent.getStringExtra("conversation_id");
    String url = serverAddress();
    if (conversationId != null && !conversationId.isEmpty()) {
      url += "?conversation_id=" + Uri.encode(conversationId);
    }
    webView.loadUrl(url);
  }
}
