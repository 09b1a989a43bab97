package com.melviria;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.melviria.stubs.PlayStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * The start: Android launches RBPurchaseActivity and the native engine drives it. Under Robolectric this
 * does the hosts' part and no more, then calls what the engine calls; the engine stand-in prints each
 * call it receives. Run alone: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
	/** The game's notification publisher, which the engine's side registers. */
	public static class Publisher extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/** Launches the activity as Android does, with the game registering its publisher before start. */
	public static ActivityController<RBPurchaseActivity> launch()
	{
		ActivityController<RBPurchaseActivity> controller = Robolectric.buildActivity(RBPurchaseActivity.class).create();
		controller.get().registerNotificationPublisher(Publisher.class, "melviria", "Melviria", "Game news");
		controller.start().resume();
		idle();
		return controller;
	}

	/** Lets the main looper deliver what is posted to it, such as the store's answers. */
	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void start() throws Exception
	{
		ShadowLog.stream = System.out;
		PlayStore.offer("com.melviria.coins", "inapp", "Coins", "A bag of 100 coins", "$0.99", 990000, "USD");
		RBPurchaseActivity activity = launch().get();
		System.out.println("package: " + activity.getPackageName());

		activity.OnPlatformCreated();
		activity.InitSubscriptionList(new ArrayList<String>());
		activity.GetProductsInfo(new String[] { "coins" });
		idle();
		activity.StartPurchase("coins");
		idle();

		activity.ScheduleLocalNotification("Your coins are waiting", 3600);
		System.out.println("alarm at: " + shadowOf(activity.getSystemService(android.app.AlarmManager.class)).getNextScheduledAlarm().getTriggerAtMs());

		File picture = File.createTempFile("screenshot", ".png");
		Files.write(picture.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		String saved = new File(picture.getParentFile(), "Pictures/Melviria/screenshot.png").getPath();
		System.out.println("copyFile: " + activity.copyFile(picture.getPath(), saved));
		activity.notifyNewPicture(saved);
		System.out.println("checkWritePermission: " + activity.checkWritePermission());
		activity.requestWritePermission(7);
		String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
		activity.onRequestPermissionsResult(300, permissions, new int[] { PackageManager.PERMISSION_DENIED });
	}
}
