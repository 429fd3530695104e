/*
 * Receives push messages and shows them as notifications that open MainActivity at an in-app path.
 * Each message's data fields supply the title, body, link, vibration pattern and an optional tier
 * key, and the private helpers sanitize the last three before use. A non-empty tier key sends the
 * notification to its own channel, created on first use; otherwise the base channel is used. New
 * tokens are stored in shared preferences, where savedToken can read them, and are passed on to
 * MainActivity.
 */
package net.zennetro.bounce;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class BounceFirebaseMessagingService extends FirebaseMessagingService {
	public static final String CHANNEL_ID = "bounce_proximity";
	public static final String PREFS_NAME = "bounce_push";
	public static final String PREF_FCM_TOKEN = "fcm_token";
	public static final String EXTRA_NOTIFICATION_URL = "notification_url";
	/**
	 * Seeded from the clock modulo 100000 so IDs differ between process starts; incrementAndGet
	 * gives each notification a fresh ID, so earlier notifications are not replaced.
	 */
	private static final AtomicInteger NEXT_NOTIFICATION_ID = new AtomicInteger((int) (System.currentTimeMillis() % 100000));

	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);
		// The token is saved before MainActivity is told, so savedToken already returns the new
		// value if it is read in response.
		saveToken(this, token);
		MainActivity.notifyPushTokenChanged(token);
	}

	@Override
	public void onMessageReceived(RemoteMessage message) {
		super.onMessageReceived(message);
		// Makes sure the base channel exists even when a tier channel is used below; once that
		// channel exists this call does nothing.
		createNotificationChannel(this);
		Map<String, String> data = message.getData();
		RemoteMessage.Notification notification = message.getNotification();
		// Data fields take precedence over the notification payload, and the last argument is the
		// fallback when both are null or blank.
		String title = firstNonBlank(data.get("title"), notification == null ? null : notification.getTitle(), "바운스");
		String body = firstNonBlank(data.get("body"), notification == null ? null : notification.getBody(), "새로운 알림이 도착했습니다.");
		String url = safePath(data.get("url"));
		long[] vibrationPattern = parseVibration(data.get("vibrate"));
		String tierKey = safeTierKey(data.get("tier_key"));
		// Example: tier key "gold" gives the channel "bounce_proximity_gold".
		String targetChannelId = tierKey.isEmpty() ? CHANNEL_ID : CHANNEL_ID + "_" + tierKey;
		if (!tierKey.isEmpty()) {
			String tierLabel = firstNonBlank(data.get("tier_label"), "거리 알림 " + tierKey);
			// Channel settings are fixed when the channel is created, so a later message with the
			// same tier but a different vibration pattern keeps the first pattern on Android O and
			// later.
			createNotificationChannel(this, targetChannelId, tierLabel, vibrationPattern);
		}
		Intent launchIntent = new Intent(this, MainActivity.class)
			.putExtra(EXTRA_NOTIFICATION_URL, url)
			.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Using the path's hash as the request code keeps a separate PendingIntent for each
		// distinct path, and FLAG_UPDATE_CURRENT refreshes the extras when the same path comes
		// again.
		PendingIntent pendingIntent = PendingIntent.getActivity(
			this,
			url.hashCode(),
			launchIntent,
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
		);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, targetChannelId)
			.setSmallIcon(R.mipmap.ic_launcher)
			.setContentTitle(title)
			.setContentText(body)
			.setStyle(new NotificationCompat.BigTextStyle().bigText(body))
			.setPriority(NotificationCompat.PRIORITY_HIGH)
			.setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
			.setAutoCancel(true)
			.setContentIntent(pendingIntent)
			.setVibrate(vibrationPattern)
			.setDefaults(android.app.Notification.DEFAULT_LIGHTS | android.app.Notification.DEFAULT_SOUND);

		try {
			// notify can throw SecurityException when the notification permission has not been
			// granted.
			NotificationManagerCompat.from(this).notify(NEXT_NOTIFICATION_ID.incrementAndGet(), builder.build());
		} catch (SecurityException ignored) {
			// Notification permission missing; the message is dropped.
		}
	}

	public static void createNotificationChannel(Context context) {
		createNotificationChannel(context, CHANNEL_ID, "근처의 인연", new long[] { 0, 500, 100, 500, 100, 500 });
	}

	/**
	 * Returns early below API 26, where channels do not exist, and when a channel with this ID
	 * already exists, so settings changed by the user are not overwritten.
	 */
	private static void createNotificationChannel(Context context, String channelId, String channelName, long[] vibrationPattern) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
		}
		NotificationManager manager = context.getSystemService(NotificationManager.class);
		if (manager == null) {
			return;
		}
		NotificationChannel existing = manager.getNotificationChannel(channelId);
		if (existing != null) {
			return;
		}
		NotificationChannel channel = new NotificationChannel(
			channelId,
			channelName,
			NotificationManager.IMPORTANCE_HIGH
		);
		channel.setDescription("취향이 맞는 상대나 매칭된 인연이 가까이 올 때 알려드립니다.");
		channel.enableVibration(true);
		channel.setVibrationPattern(vibrationPattern);
		channel.enableLights(true);
		channel.setLightColor(Color.MAGENTA);
		AudioAttributes attributes = new AudioAttributes.Builder()
			.setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
			.build();
		channel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, attributes);
		manager.createNotificationChannel(channel);
	}

	public static void saveToken(Context context, String token) {
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
			.edit()
			.putString(PREF_FCM_TOKEN, token)
			.apply();
	}

	public static String savedToken(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
			.getString(PREF_FCM_TOKEN, "");
	}

	/**
	 * Returns the first value that has non-whitespace content, without trimming it, or "" if there
	 * is none.
	 */
	private static String firstNonBlank(String... values) {
		for (String value : values) {
			if (value != null && !value.trim().isEmpty()) {
				return value;
			}
		}
		return "";
	}

	/**
	 * Reduces a link to an in-app path. Blank input gives "/". An absolute URL is kept only for
	 * https on the allowed host, as its path plus query, with the fragment dropped. A relative
	 * value must start with a single slash, so "//host" or "page" become "/".
	 */
	private static String safePath(String value) {
		if (value == null || value.trim().isEmpty()) {
			return "/";
		}
		try {
			Uri uri = Uri.parse(value);
			if (uri.isAbsolute()) {
				if ("https".equals(uri.getScheme()) && "app.example".equals(uri.getHost())) {
					String path = uri.getEncodedPath();
					String query = uri.getEncodedQuery();
					return (path == null || path.isEmpty() ? "/" : path) + (query == null ? "" : "?" + query);
				}
				return "/";
			}
		} catch (Exception ignored) {
			return "/";
		}
		return value.startsWith("/") && !value.startsWith("//") ? value : "/";
	}

	/**
	 * Accepts comma-separated milliseconds with optional brackets. A leading 0 delay is added,
	 * each value is clamped to 0..2000, and at most 9 values are kept, so "[300, 5000]" gives {0,
	 * 300, 2000}. Any part that fails to parse, such as in "300,,400", returns the default
	 * pattern.
	 */
	private static long[] parseVibration(String value) {
		if (value == null || value.trim().isEmpty()) {
			return new long[] { 0, 500, 100, 500, 100, 500 };
		}
		String[] parts = value.replace("[", "").replace("]", "").split(",");
		long[] pattern = new long[Math.min(parts.length + 1, 10)];
		pattern[0] = 0;
		int index = 1;
		for (String part : parts) {
			if (index >= pattern.length) {
				break;
			}
			try {
				long millis = Long.parseLong(part.trim());
				pattern[index++] = Math.max(0, Math.min(2000, millis));
			} catch (NumberFormatException ignored) {
				return new long[] { 0, 500, 100, 500, 100, 500 };
			}
		}
		if (index == pattern.length) {
			return pattern;
		}
		long[] trimmed = new long[index];
		System.arraycopy(pattern, 0, trimmed, 0, index);
		return trimmed;
	}

	/**
	 * Lowercases the key, strips everything except a-z, 0-9 and underscore, and cuts it to 24
	 * characters, so "Gold-Tier!" gives "goldtier". A key with no allowed characters becomes "",
	 * and the base channel is then used.
	 */
	private static String safeTierKey(String value) {
		if (value == null) {
			return "";
		}
		String normalized = value.toLowerCase().replaceAll("[^a-z0-9_]", "");
		return normalized.length() > 24 ? normalized.substring(0, 24) : normalized;
	}
}
