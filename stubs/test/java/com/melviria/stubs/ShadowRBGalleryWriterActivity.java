// Stand-in for the native game engine: the native calls of RBGalleryWriterActivity.
package com.melviria.stubs;

import com.melviria.RBGalleryWriterActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Both native methods only record the call; the engine's code never runs.
 */
@Implements(RBGalleryWriterActivity.class)
public class ShadowRBGalleryWriterActivity extends ShadowRBNotificationsActivity
{
	@Implementation
	protected void PlatformInit(Class activityClass)
	{
		received("PlatformInit", activityClass.getSimpleName());
	}

	@Implementation
	protected void ProcessPermissionResponse(boolean granted, long userData)
	{
		received("ProcessPermissionResponse", granted, userData);
	}
}
