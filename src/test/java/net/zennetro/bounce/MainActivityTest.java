/*
 * Drives MainActivity under Robolectric, started either by the launcher intent or by tap intents
 * taken from notifications that the real service posts. The WebView's shadow reports which URL was
 * loaded and which script was evaluated last. Robolectric's WebView loads nothing, so tests call
 * onPageFinished themselves to stand for a finished page. The service field delivers both messages
 * and tokens, and the tokens reach the activity through MainActivity.notifyPushTokenChanged.
 */
package net.zennetro.bounce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager manager = app.getSystemService(NotificationManager.class);
	private final BounceFirebaseMessagingService service = Robolectric.buildService(BounceFirebaseMessagingService.class).create().get();

	/** Starts MainActivity as the launcher does. */
	private ActivityController<MainActivity> launch() {
		// setup takes the activity through onCreate to resumed, so load has already run when this
		// returns.
		return Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
	}

	private static ShadowWebView webView(Activity activity) {
		// setContentView puts the WebView as the only child of the content frame.
		return shadowOf((WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
	}

	private static void finishPageLoad(ShadowWebView webView) {
		// Calls the client that onCreate installed, which sends the saved token just as a real
		// page load would.
		webView.getWebViewClient().onPageFinished(null, webView.getLastLoadedUrl());
	}

	/** The intent that tapping the notification of a message with this url starts. */
	private Intent tapOfMessageWithUrl(String url) {
		Bundle data = new Bundle();
		data.putString("url", url);
		manager.cancelAll();
		service.onMessageReceived(new RemoteMessage(data));
		// The tap intent is read back from the posted notification's PendingIntent, so these tests
		// check the extra end to end.
		return shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
	}

	private static String pushTokenEvent(String quotedToken) {
		// This has to match sendPushToken's script exactly; the argument is already JSON-quoted.
		return "window.dispatchEvent(new CustomEvent('pushtoken', {detail: " + quotedToken + "}))";
	}

	@Test
	public void launcherStartsTheWebApp() {
		assertEquals("바운스", app.getApplicationInfo().loadLabel(app.getPackageManager()).toString());
		assertEquals(R.mipmap.ic_launcher, app.getApplicationInfo().icon);
		MainActivity activity = launch().get();
		assertEquals("https://app.example/", webView(activity).getLastLoadedUrl());
		assertNotNull(manager.getNotificationChannel(BounceFirebaseMessagingService.CHANNEL_ID));
		assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		// Once the permission is granted, a second launch requests nothing.
		assertNull(shadowOf(launch().get()).getLastRequestedPermission());
	}

	@Test
	public void notificationTapOpensItsPath() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, tapOfMessageWithUrl("/chat?id=7")).setup();
		assertEquals("https://app.example/chat?id=7", webView(controller.get()).getLastLoadedUrl());
		// newIntent reaches onNewIntent, which reloads the same WebView. The full ORIGIN URL is
		// cut down to its path and then rebuilt.
		controller.newIntent(tapOfMessageWithUrl("https://app.example/match"));
		assertEquals("https://app.example/match", webView(controller.get()).getLastLoadedUrl());
	}

	@Test
	public void newTokenReachesTheOpenPage() {
		ActivityController<MainActivity> controller = launch();
		ShadowWebView webView = webView(controller.get());
		finishPageLoad(webView);
		// No token is saved yet, so the empty token sends no script.
		assertNull(webView.getLastEvaluatedJavascript());
		service.onNewToken("to\"ken");
		// JSONObject.quote wraps the token in quotes and escapes its inner quote as \".
		assertEquals(pushTokenEvent("\"to\\\"ken\""), webView.getLastEvaluatedJavascript());
		// After destroy, current is null, so a later token is dropped and the last script stays
		// the same.
		controller.pause().stop().destroy();
		service.onNewToken("later");
		assertEquals(pushTokenEvent("\"to\\\"ken\""), webView.getLastEvaluatedJavascript());
	}

	@Test
	public void pageLoadSendsTheSavedToken() {
		// A token saved before launch is sent when the first page finishes loading.
		BounceFirebaseMessagingService.saveToken(app, "saved");
		ShadowWebView webView = webView(launch().get());
		finishPageLoad(webView);
		assertEquals(pushTokenEvent("\"saved\""), webView.getLastEvaluatedJavascript());
	}
}
