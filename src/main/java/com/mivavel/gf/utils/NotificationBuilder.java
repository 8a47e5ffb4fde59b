/*
 * Posts a notification that opens one of the app's activities, then vibrates and plays the default
 * notification sound. One shared instance holds the notification, audio and vibrator services
 * taken from the first context it was given. The public buildNotification checks whether the app
 * is in the foreground and picks how to post. It always calls viberateAndPlayTone afterwards,
 * which allows at most one alert per second and keeps the ringtone it loads for later calls.
 */
package com.mivavel.gf.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.mivavel.gf.activity.MainActivity;
import com.mivavel.gf.activity.MessageActivity;

public class NotificationBuilder {
	private static NotificationBuilder builder;
	/**
	 * These ids are fixed, so each background notification replaces the previous one instead of
	 * stacking.
	 */
	private static int notifyId = 100;
	private static int foregroundNotifyId = 101;
	private Context context;
	private NotificationManager nManager;
	private Vibrator vibrator;
	private AudioManager aManager;
	protected long lastNotifyTime;
	private Ringtone ringtone = null;

	private NotificationBuilder(Context ctx) {
		this.context = ctx;
		nManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		aManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		vibrator = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);
	}

	/**
	 * Later calls return the first instance, so any context passed then is ignored.
	 */
	public static NotificationBuilder getBuilder(Context ctx) {
		if (builder == null)
			builder = new NotificationBuilder(ctx);
		return builder;
	}

	public void buildNotification(String ticker, String content, int type) {
		if (CommonUtil.isApplicationForeground(context)) {
			buildNotification(ticker, content, true, type);
		} else {
			buildNotification(ticker, content, false, type);
		}
		viberateAndPlayTone();
	}

	/** 构造通知栏信息 */
	private void buildNotification(String ticker, String content,
			boolean isForeground, int type) {
		try {
			PackageManager packageManager = context.getPackageManager();
			String appName = (String) packageManager
					.getApplicationLabel(context.getApplicationInfo());
			NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(
					context)
					.setSmallIcon(
							context.getApplicationInfo().icon)
					.setWhen(System.currentTimeMillis()).setAutoCancel(true);
			Intent intent = new Intent(context, MessageActivity.class);
			// type 1 opens MainActivity and type 2 opens MessageActivity; any other value keeps
			// the MessageActivity intent built above.
			if (type == 1) {
				Log.e("notify", "intent == null");
				intent = new Intent(context, MainActivity.class);
			} else if (type == 2) {
				intent = new Intent(context, MessageActivity.class);
			}
			PendingIntent pendingIntent = PendingIntent.getActivity(context,
					notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			nBuilder.setTicker(ticker);
			nBuilder.setContentTitle(appName);
			nBuilder.setContentText(content);
			nBuilder.setContentIntent(pendingIntent);
			Notification notification = nBuilder.build();
			// In the foreground the notification is posted and cancelled at once, so only its
			// alert shows and nothing stays in the status bar.
			if (isForeground) {
				nManager.notify(foregroundNotifyId, notification);
				nManager.cancel(foregroundNotifyId);
			} else {
				nManager.notify(notifyId, notification);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void viberateAndPlayTone() {
		// lastNotifyTime starts at 0, so the first call always passes; it is set before the silent
		// check, so calls in silent mode also restart the one-second window.
		if (System.currentTimeMillis() - lastNotifyTime < 1000) {
			return;
		}
		try {
			lastNotifyTime = System.currentTimeMillis();
			if (aManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
				return;
			}
			// Vibrates 180 ms, pauses 80 ms, then vibrates 120 ms, with no initial delay; -1 means
			// the pattern is not repeated.
			long[] pattern = { 0, 180, 80, 120 };
			vibrator.vibrate(pattern, -1);
			if (ringtone == null) {
				Uri notificationUri = RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				ringtone = RingtoneManager.getRingtone(context, notificationUri);
				// If no ringtone is found the field stays null, and the lookup is tried again on
				// the next alert.
				if (ringtone == null) {
					return;
				}
			}
			if (!ringtone.isPlaying()) {
				String vendor = Build.MANUFACTURER;
				ringtone.play();
				// on Samsung devices, stop the tone after three seconds
				if (vendor != null && vendor.toLowerCase().contains("samsung")) {
					Thread ctlThread = new Thread() {
						@Override
						public void run() {
							try {
								Thread.sleep(3000);
								if (ringtone.isPlaying()) {
									ringtone.stop();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					};
					ctlThread.start();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
