package net.zennetro.bounce;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

/**
 * The app's screen: the web app at {@link #ORIGIN} in a WebView, opened at the in-app path that a
 * notification's tap hands over, and told of the push token by a "pushtoken" event.
 */
public class MainActivity extends Activity {
	public static final String ORIGIN = "https://app.example";
	/** The MainActivity between its onCreate and onDestroy, for tokens that arrive while it is open. */
	private static volatile MainActivity current;
	private WebView webView;

	/** Called on Firebase's worker thread; with no MainActivity alive the next page load sends the saved token. */
	public static void notifyPushTokenChanged(String token) {
		MainActivity activity = current;
		if (activity != null) {
			activity.runOnUiThread(() -> activity.sendPushToken(token));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BounceFirebaseMessagingService.createNotificationChannel(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
			&& checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 0);
		}
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				sendPushToken(BounceFirebaseMessagingService.savedToken(MainActivity.this));
			}
		});
		setContentView(webView);
		current = this;
		load(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		load(intent);
	}

	@Override
	protected void onDestroy() {
		if (current == this) {
			current = null;
		}
		super.onDestroy();
	}

	private void load(Intent intent) {
		String path = intent.getStringExtra(BounceFirebaseMessagingService.EXTRA_NOTIFICATION_URL);
		webView.loadUrl(ORIGIN + (path == null ? "/" : path));
	}

	private void sendPushToken(String token) {
		if (token.isEmpty()) {
			return;
		}
		webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('pushtoken', {detail: " + JSONObject.quote(token) + "}))", null);
	}
}
