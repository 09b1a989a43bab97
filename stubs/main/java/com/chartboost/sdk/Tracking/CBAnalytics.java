// Stand-in for Chartboost's analytics SDK, which no registry serves: it only logs the purchase event.
package com.chartboost.sdk.Tracking;

import android.util.Log;

public class CBAnalytics
{
	public static void trackInAppGooglePlayPurchaseEvent(String title, String description, String price, String currency,
			String productId, String purchaseData, String purchaseSignature)
	{
		Log.i("CBAnalytics", "in-app purchase: " + productId + " " + title + " " + price + " " + currency);
	}
}
