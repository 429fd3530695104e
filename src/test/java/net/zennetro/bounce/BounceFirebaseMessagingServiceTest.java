/*
 * Checks, under Robolectric, what BounceFirebaseMessagingService posts for incoming messages. Each
 * test builds a message bundle, delivers it through onMessageReceived, and reads the posted
 * notification or its channel back from the shadow NotificationManager. Every test method gets a
 * fresh instance, so the application, manager and service fields are set up again for each one.
 * The cases cover title and body fallback, the path a tap carries, vibration parsing, per-tier
 * channels, stacking and token saving.
 */
package net.zennetro.bounce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BounceFirebaseMessagingServiceTest {
	/**
	 * The pattern expected whenever the message's vibrate value is missing or cannot be parsed.
	 */
	private static final long[] DEFAULT_VIBRATION = { 0, 500, 100, 500, 100, 500 };
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager manager = app.getSystemService(NotificationManager.class);
	private final BounceFirebaseMessagingService service = Robolectric.buildService(BounceFirebaseMessagingService.class).create().get();

	/** Delivers a message whose bundle holds the given keys and values, as Firebase does, and returns its notification. */
	private Notification receive(String... keysAndValues) {
		Bundle bundle = new Bundle();
		// Keys and values alternate, so an odd count throws ArrayIndexOutOfBoundsException at i +
		// 1.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
		}
		// Clearing first leaves only this delivery's notification, so get(0) is the one just
		// posted.
		manager.cancelAll();
		service.onMessageReceived(new RemoteMessage(bundle));
		return shadowOf(manager).getAllNotifications().get(0);
	}

	private static String title(Notification notification) {
		// String.valueOf turns a missing extra into "null" rather than throwing, so a missing
		// title fails as a plain string mismatch.
		return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
	}

	private static String body(Notification notification) {
		return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	@Test
	public void messagePostsNotification() {
		Notification notification = receive("title", "민지", "body", "가까이 있어요");
		assertEquals("민지", title(notification));
		assertEquals("가까이 있어요", body(notification));
		assertEquals("bounce_proximity", notification.getChannelId());
		assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
	}

	@Test
	public void titleAndBodyFallBackFromDataToPayloadToFixedTexts() {
		// The gcm.n. keys fill the message's notification payload, and with no data title or body
		// those texts are shown.
		Notification notification = receive("gcm.n.e", "1", "gcm.n.title", "payload title", "gcm.n.body", "payload body");
		assertEquals("payload title", title(notification));
		assertEquals("payload body", body(notification));
		// A data title beats the payload title, but a blank data body of one space still falls
		// back to the payload body.
		notification = receive("gcm.n.e", "1", "gcm.n.title", "payload title", "gcm.n.body", "payload body", "title", "data title", "body", " ");
		assertEquals("data title", title(notification));
		assertEquals("payload body", body(notification));
		// With neither data nor payload texts, the fixed texts are used.
		notification = receive();
		assertEquals("바운스", title(notification));
		assertEquals("새로운 알림이 도착했습니다.", body(notification));
	}

	@Test
	public void tapOpensMainActivityAtAnInAppPathOnly() {
		// Each row pairs a data url with the path the tap must carry. Only an https URL on
		// ORIGIN's host or a path with one leading slash survives, and the fragment is dropped. An
		// http URL, another host, a protocol-relative //host or a bare word all become "/".
		String[][] urlsAndPaths = {
			{ "https://app.example/a/b?c=1#frag", "/a/b?c=1" }, { "https://app.example", "/" }, { "https://other.example/a", "/" },
			{ "http://app.example/a", "/" }, { "//host/x", "/" }, { "x", "/" }, { "/chat", "/chat" } };
		for (String[] urlAndPath : urlsAndPaths) {
			Intent tap = shadowOf(receive("url", urlAndPath[0]).contentIntent).getSavedIntent();
			assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
			// The url is passed as the failure message, so a failing row names itself.
			assertEquals(urlAndPath[0], urlAndPath[1], tap.getStringExtra(BounceFirebaseMessagingService.EXTRA_NOTIFICATION_URL));
		}
		assertEquals("/", shadowOf(receive().contentIntent).getSavedIntent().getStringExtra(BounceFirebaseMessagingService.EXTRA_NOTIFICATION_URL));
	}

	/** Since Android O a notification vibrates as its channel does: a tier's channel takes the message's pattern. */
	private long[] tierVibration(String tierKey, String vibrate) {
		return manager.getNotificationChannel(receive("tier_key", tierKey, "vibrate", vibrate).getChannelId()).getVibrationPattern();
	}

	@Test
	public void vibrationIsClampedCutToNineValuesOrDefault() {
		// A 0 is put in front, -100 is raised to 0 and 5000 is capped at 2000. Brackets and spaces
		// are accepted.
		assertArrayEquals(new long[] { 0, 200, 0, 2000 }, tierVibration("a", "[200, -100, 5000]"));
		// Of eleven values only the first nine are kept after the leading 0, giving ten entries.
		assertArrayEquals(new long[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 }, tierVibration("b", "1,2,3,4,5,6,7,8,9,10,11"));
		// One empty entry sends the whole value to the default; it is not skipped.
		assertArrayEquals(DEFAULT_VIBRATION, tierVibration("c", "1,,2"));
		// Each assertion uses a new tier key, because a channel that already exists keeps the
		// pattern it was first given.
		assertArrayEquals(DEFAULT_VIBRATION, tierVibration("e", null));
	}

	@Test
	public void tierKeyPostsOnItsOwnChannelAndKeepsTheFirst() {
		// "Near-1" is lowercased and the hyphen dropped, giving near1 after the bounce_proximity_
		// prefix.
		assertEquals("bounce_proximity_near1", receive("tier_key", "Near-1", "tier_label", "가까운 거리").getChannelId());
		// The same key after normalizing, with another label, reuses the existing channel, so its
		// name stays the first label.
		receive("tier_key", "near1", "tier_label", "other label");
		assertEquals("가까운 거리", manager.getNotificationChannel("bounce_proximity_near1").getName());
		// The 30-character key is cut to its first 24 characters after lowercasing.
		assertEquals("bounce_proximity_far_abcdefghijklmnopqrst", receive("tier_key", "Far_ABCDEFGHIJKLMNOPQRSTUVWXYZ").getChannelId());
		// With no tier_label, the name is a fixed prefix followed by the normalized key.
		assertEquals("거리 알림 far_abcdefghijklmnopqrst", manager.getNotificationChannel("bounce_proximity_far_abcdefghijklmnopqrst").getName());
		// A key with no characters left after normalizing falls back to the base channel.
		assertEquals("bounce_proximity", receive("tier_key", "-!").getChannelId());
	}

	@Test
	public void messagesStack() {
		// Delivered without clearing: two empty messages leave two notifications, so a second one
		// does not replace the first.
		service.onMessageReceived(new RemoteMessage(new Bundle()));
		service.onMessageReceived(new RemoteMessage(new Bundle()));
		assertEquals(2, shadowOf(manager).size());
	}

	@Test
	public void newTokenIsSaved() {
		// Before any token arrives savedToken gives "", which MainActivity.sendPushToken ignores.
		assertEquals("", BounceFirebaseMessagingService.savedToken(app));
		service.onNewToken("token-1");
		assertEquals("token-1", BounceFirebaseMessagingService.savedToken(app));
	}
}
