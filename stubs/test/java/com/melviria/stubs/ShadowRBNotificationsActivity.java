// Stand-in for the native game engine (no engine library on this host): it takes the native
// calls of RBNotificationsActivity, prints each as a line and keeps it for tests.
package com.melviria.stubs;

import com.melviria.RBNotificationsActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(RBNotificationsActivity.class)
public class ShadowRBNotificationsActivity extends ShadowActivity
{
	/** Every call the engine received, as "Name[arg, arg]". */
	public static final List<String> calls = new ArrayList<String>();

	static void received(String name, Object... args)
	{
		String line = name + Arrays.asList(args);
		System.out.println("engine <- " + line);
		calls.add(line);
	}

	@Resetter
	public static void reset()
	{
		calls.clear();
		ShadowRBPurchaseActivity.consumable.clear();
	}

	@Implementation
	protected void PlatformInitNotifications(Class notificationContextClass)
	{
		received("PlatformInitNotifications", notificationContextClass.getSimpleName());
	}
}
