package com.melviria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.melviria.stubs.ShadowRBNotificationsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSystem;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalleryNotificationsTest
{
	/**
	 * One array serves both to grant the permission and as the permissions argument of
	 * onRequestPermissionsResult.
	 */
	private static final String[] WRITE = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
	private final List<String> engine = ShadowRBNotificationsActivity.calls;

	@Test
	public void writePermissionIsCheckedAndTheAnswerGoesToTheEngine()
	{
		RBPurchaseActivity activity = AppStart.launch().get();
		// Robolectric's application starts without the permission, so the check is false until it
		// is granted on the next line.
		assertFalse(activity.checkWritePermission());
		shadowOf(activity.getApplication()).grantPermissions(WRITE);
		assertTrue(activity.checkWritePermission());

		activity.requestWritePermission(42);
		assertEquals(WRITE[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		// The answer uses request code 300, and the test expects the engine to receive the 42
		// given to requestWritePermission together with true.
		activity.onRequestPermissionsResult(300, WRITE, new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals("ProcessPermissionResponse[true, 42]", engine.get(engine.size() - 1));
	}

	@Test
	public void anEmptyAnswerIsADenialAndTheValueIsNotReused()
	{
		RBPurchaseActivity activity = AppStart.launch().get();
		activity.requestWritePermission(42);
		// An empty grantResults array is expected to count as a denial, not to raise an error.
		activity.onRequestPermissionsResult(300, WRITE, new int[0]);
		assertEquals("ProcessPermissionResponse[false, 42]", engine.get(engine.size() - 1));
		// A second answer with no new request should carry 0, which shows the stored 42 is dropped
		// after its first use.
		activity.onRequestPermissionsResult(300, WRITE, new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals("ProcessPermissionResponse[true, 0]", engine.get(engine.size() - 1));
	}

	@Test
	public void aPictureIsCopiedIntoNewFoldersAndScanned() throws Exception
	{
		RBPurchaseActivity activity = AppStart.launch().get();
		File source = File.createTempFile("shot", ".png");
		byte[] picture = new byte[2500];
		// The last byte is nonzero, so a copy that loses the tail of the file fails the byte
		// comparison.
		picture[2499] = 7;
		Files.write(source.toPath(), picture);
		// The nanoTime folder does not exist yet, so copyFile must create the missing parent
		// folders itself.
		File saved = new File(source.getParentFile(), "gallery-" + System.nanoTime() + "/Melviria/shot.png");

		assertTrue(activity.copyFile(source.getPath(), saved.getPath()));
		assertArrayEquals(picture, Files.readAllBytes(saved.toPath()));
		activity.notifyNewPicture(saved.getPath());
		// Robolectric's media scanner shadow records each path it is asked to scan, so this checks
		// that notifyNewPicture scans the saved file.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getPath()));

		// A missing source file must give false and must not throw.
		assertFalse(activity.copyFile(source.getPath() + ".missing", saved.getPath()));
	}

	@Test
	public void theChannelIsCreatedOnStartWithTheRegisteredNames()
	{
		RBPurchaseActivity activity = AppStart.launch().get();
		NotificationManager notifications = activity.getSystemService(NotificationManager.class);
		// The channel name "Melviria" is the second argument that AppStart.launch passes to
		// registerNotificationPublisher.
		assertEquals("Melviria", notifications.getNotificationChannel("melviria_rb_app_notification_channel_suffix").getName());
	}

	@Test
	public void aNotificationIsAnAlarmCarryingIdAndMessageToThePublisher()
	{
		RBPurchaseActivity activity = AppStart.launch().get();
		activity.ScheduleLocalNotification("Come back", 3600);

		ScheduledAlarm alarm = shadowOf(activity.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// The delay is in seconds: 3600 becomes 3600000 ms after Robolectric's current clock time.
		assertEquals(ShadowSystem.currentTimeMillis() + 3600000, alarm.getTriggerAtMs());
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(AppStart.Publisher.class.getName(), intent.getComponent().getClassName());
		// The first notification of a fresh activity is expected to get id 2. The same id is kept
		// in preferences under the key key_2.
		assertEquals(2, intent.getIntExtra(RBNotificationsActivity.NOTIFICATION_ID, 0));
		assertEquals("Come back", intent.getStringExtra(RBNotificationsActivity.NOTIFICATION_MESSAGE));
		assertEquals(2, activity.getSharedPreferences("rb_notification_ids", 0).getInt("key_2", 0));
	}

	@Test
	public void noPublisherNoAlarm()
	{
		// setup() runs create, start and resume without registerNotificationPublisher, so there is
		// no publisher class to deliver to and no alarm is expected.
		ActivityController<RBPurchaseActivity> controller = Robolectric.buildActivity(RBPurchaseActivity.class).setup();
		controller.get().ScheduleLocalNotification("Come back", 60);
		assertNull(shadowOf(controller.get().getSystemService(AlarmManager.class)).getNextScheduledAlarm());
	}

	@Test
	public void cancellingDropsAlarmsKeptIdsAndShownNotifications()
	{
		ActivityController<RBPurchaseActivity> controller = AppStart.launch();
		RBPurchaseActivity activity = controller.get();
		AlarmManager alarms = activity.getSystemService(AlarmManager.class);
		NotificationManager notifications = activity.getSystemService(NotificationManager.class);
		activity.ScheduleLocalNotification("One", 60);
		activity.ScheduleLocalNotification("Two", 120);
		// A notification posted directly checks that cancelling also clears notifications already
		// shown, not only scheduled alarms.
		notifications.notify(9, new Notification.Builder(activity, "melviria_rb_app_notification_channel_suffix").build());

		activity.CancelAllLocalNotifications();
		assertNull(shadowOf(alarms).getNextScheduledAlarm());
		assertTrue(activity.getSharedPreferences("rb_notification_ids", 0).getAll().isEmpty());
		assertEquals(0, shadowOf(notifications).size());

		// After cancelling, a notification scheduled and then taken through pause and resume is
		// expected to leave neither an alarm nor a kept id.
		activity.ScheduleLocalNotification("Three", 180);
		controller.pause().resume();
		assertNull(shadowOf(alarms).getNextScheduledAlarm());
		assertTrue(activity.getSharedPreferences("rb_notification_ids", 0).getAll().isEmpty());
	}
}
