// Part of the stand-ins: Robolectric resets static state through ShadowProviders, and this one runs
// the stand-ins' @Resetter methods after each test. The shadows themselves are listed in
// robolectric.properties.
package com.melviria.stubs;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class StandInResetter implements ShadowProvider
{
	@Override
	public void reset(ClassTracker classTracker)
	{
		ShadowRBNotificationsActivity.reset();
		ShadowBillingClientBuilder.reset();
	}

	@Override
	public String[] getProvidedPackageNames()
	{
		return new String[0];
	}

	@Override
	public Collection<Map.Entry<String, String>> getShadows()
	{
		return List.of();
	}
}
