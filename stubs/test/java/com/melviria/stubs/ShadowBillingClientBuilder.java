// Stand-in for the Play Store billing service: the real client only talks to the Play Store app,
// which this host lacks, so build() hands back a PlayStore instead.
package com.melviria.stubs;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PurchasesUpdatedListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

@Implements(BillingClient.Builder.class)
public class ShadowBillingClientBuilder
{
	@RealObject
	private BillingClient.Builder realBuilder;
	private PurchasesUpdatedListener listener;

	@Implementation
	protected BillingClient.Builder setListener(PurchasesUpdatedListener listener)
	{
		this.listener = listener;
		return realBuilder;
	}

	@Implementation
	protected BillingClient build()
	{
		return PlayStore.client = new PlayStore(listener);
	}

	@Resetter
	public static void reset()
	{
		PlayStore.reset();
	}
}
