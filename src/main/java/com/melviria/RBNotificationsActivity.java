/*
 * Schedules local notifications as AlarmManager broadcasts to a publisher class registered by the
 * caller, and keeps each alarm's id in SharedPreferences so it can be cancelled later. Until
 * registerNotificationPublisher has run, scheduling only logs a warning. Each resume cancels all
 * scheduled alarms and shown notifications and restarts the id counter. Each start creates the
 * notification channel on API 26 and later, using the names passed at registration.
 */
package com.melviria;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.Map;

public class RBNotificationsActivity extends RBActivity
{
	/**
	 * Extras keys under which each broadcast carries its id and text to the publisher class.
	 */
	public static final String NOTIFICATION_ID = "NOTIFICATION_ID";
	public static final String NOTIFICATION_MESSAGE = "NOTIFICATION_MESSAGE";
	public static final String CHANNEL_ID_SUFFIX = "_rb_app_notification_channel_suffix";

	private final String TAG = "RBNotificationsActivity";

	/**
	 * Pre-incremented before use, so the first id after a reset is 2.
	 */
	private int notification_id = 1;
	private String _appName;
	private String _channelName;
	private String _channelDescription;
	private Class notification_publisher = null;

	private native void PlatformInitNotifications(Class notificationContextClass);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		PlatformInitNotifications(getClass());
	}

	public void registerNotificationPublisher(Class c, String appName, String channelName, String channelDescription)
	{
		notification_publisher = c;
		_appName = appName;
		_channelName = channelName;
		_channelDescription = channelDescription;
	}

	@Override
	protected void onStart()
	{
		createNotificationChannel();
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		// When awaking from a minimised state
		CancelAllLocalNotifications();
		// The counter can restart because the cancel step above removed every stored alarm and
		// cleared its record.
		notification_id = 1;
		super.onResume();
	}

	public void ScheduleLocalNotification(String text, long timeSeconds)
	{
		if(notification_publisher != null)
		{
			Intent notificationIntent = new Intent(this, notification_publisher);

			// The id serves as both an extra and the PendingIntent request code, so each alarm
			// gets its own PendingIntent; reusing a code with FLAG_UPDATE_CURRENT would replace
			// the earlier one's extras instead.
			notificationIntent.putExtra(NOTIFICATION_ID, ++notification_id);
			notificationIntent.putExtra(NOTIFICATION_MESSAGE, text);
			PendingIntent alarmIntent = PendingIntent.getBroadcast(this, notification_id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Recorded so cancelScheduledNotifications can rebuild this PendingIntent after the
			// counter has moved on or been reset.
			saveNotificationId(notification_id);

			// The delay in seconds is added to the current time, converted to milliseconds
			long futureInMillis = System.currentTimeMillis() + timeSeconds * 1000;
			AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			// RTC_WAKEUP takes wall-clock milliseconds since the epoch. For example, 90 fires 90000 ms from now.
			alarmManager.set(AlarmManager.RTC_WAKEUP, futureInMillis, alarmIntent);
		}
		else
		{
			Log.w("rb-app", "Local notifications: can't schedule without registered notifications publisher.\nCall registerNotificationPublisher() from your GameActivity");
		}
	}

	private void saveNotificationId(int id)
	{
		SharedPreferences prefs = getSharedPreferences("rb_notification_ids", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Stored under "key_" plus the id, so id 3 becomes "key_3" → 3; commit writes
		// synchronously, before the alarm is set.
		editor.putInt("key_" + id, id);
		editor.commit();
	}

	public void CancelAllLocalNotifications()
	{
		cancelScheduledNotifications();
		cancelVisibleNotifications();
	}

	private void cancelScheduledNotifications()
	{
		if(notification_publisher != null)
		{
			Intent notificationIntent = new Intent(this, notification_publisher);
			SharedPreferences prefs = getSharedPreferences("rb_notification_ids", Activity.MODE_PRIVATE);
			Map<String, ?> allPrefs = prefs.getAll();

			for (String key : allPrefs.keySet())
			{
				// The rebuilt intent matches the scheduled one because PendingIntent matching
				// compares the component and request code but ignores extras, so cancel removes
				// that alarm.
				int id = prefs.getInt(key, 0);
				PendingIntent alarmIntent = PendingIntent.getBroadcast(this, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
				alarmManager.cancel(alarmIntent);
			}

			// Records are cleared only after every stored alarm has been cancelled.
			SharedPreferences.Editor editor = prefs.edit();
			editor.clear();
			editor.commit();
		}
	}

	private void cancelVisibleNotifications()
	{
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}

	private void createNotificationChannel() // For API 26+
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// The channel id is the registered app name plus the fixed suffix, so it stays the
			// same across starts.
			String id = _appName + CHANNEL_ID_SUFFIX;
			String name = _channelName;
			String description = _channelDescription;
			int    importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel mChannel = new NotificationChannel(id, name, importance);
			mChannel.setDescription(description);
			mChannel.enableVibration(false);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(mChannel);
		}
	}
}
