// Stand-in for the native game engine: the native calls of RBPurchaseActivity. IsConsumable
// answers from the skus named in `consumable`.
package com.melviria.stubs;

import com.melviria.RBPurchaseActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashSet;
import java.util.Set;

/**
 * Each native method here only records its call. Where a value is due, it returns a fixed one or
 * the answer from the test-filled set; the engine's own handling never runs.
 */
@Implements(RBPurchaseActivity.class)
public class ShadowRBPurchaseActivity extends ShadowRBGalleryWriterActivity
{
	public static final String NO_ITEMS_RESTORED = "No purchases to restore.";
	public static final Set<String> consumable = new HashSet<String>();

	@Implementation
	protected String getNoItemsRestored()
	{
		received("getNoItemsRestored");
		return NO_ITEMS_RESTORED;
	}

	@Implementation
	public boolean IsConsumable(String sku)
	{
		received("IsConsumable", sku);
		return consumable.contains(sku);
	}

	@Implementation
	protected void ProcessPurchaseWithAcknowledgingFault(String sku, String token)
	{
		received("ProcessPurchaseWithAcknowledgingFault", sku, token);
	}

	@Implementation
	protected void GetInfoData(String sku, String title, String desc, String price, double priceD, String priceCodeCurrency)
	{
		received("GetInfoData", sku, title, desc, price, priceD, priceCodeCurrency);
	}

	@Implementation
	protected void GetInfoComplete()
	{
		received("GetInfoComplete");
	}

	@Implementation
	protected void PurchaseComplete(String sku, String signature, String token, String data, boolean success, String message)
	{
		received("PurchaseComplete", sku, signature, token, data, success, message);
	}

	@Implementation
	protected void SetFlagNeedCheckSubscription()
	{
		received("SetFlagNeedCheckSubscription");
	}

	@Implementation
	protected void PurchaseInit(Class<?> referenceToUnityClass, String storeName)
	{
		received("PurchaseInit", referenceToUnityClass.getSimpleName(), storeName);
	}

	@Implementation
	protected void SubscriptionInit(Class<?> referenceToUnityClass)
	{
		received("SubscriptionInit", referenceToUnityClass.getSimpleName());
	}
}
