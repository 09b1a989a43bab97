// Stand-in for the Play Store billing service: a BillingClient that answers from a catalogue its
// caller fills and from the purchases the user owns, with the real SkuDetails and Purchase classes
// built from Play's JSON, every answer posted to the main looper. It answers unpaid: a purchase
// ends USER_CANCELED unless the caller sets `pays`. Methods the project does not call throw.
package com.melviria.stubs;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class PlayStore extends BillingClient
{
	/** Product id -> SkuDetails JSON. */
	public static final Map<String, JSONObject> catalogue = new LinkedHashMap<String, JSONObject>();
	/** Purchase token -> what the user owns. */
	public static final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>();
	/** Set by a test's own call: the user pays for what is launched. */
	public static boolean pays;
	/** The store cannot be reached: every answer is SERVICE_UNAVAILABLE. */
	public static boolean offline;
	/** The client the last build() returned. */
	public static PlayStore client;
	private static int lastToken;

	private final PurchasesUpdatedListener listener;
	private boolean connected;

	PlayStore(PurchasesUpdatedListener listener)
	{
		this.listener = listener;
	}

	static void reset()
	{
		catalogue.clear();
		owned.clear();
		pays = offline = false;
		client = null;
		lastToken = 0;
	}

	public static void offer(String productId, String type, String title, String description, String price, long micros, String currency)
	{
		catalogue.put(productId, new JSONObject(Map.of("productId", productId, "type", type, "title", title, "description", description,
				"price", price, "price_amount_micros", micros, "price_currency_code", currency)));
	}

	/** Makes the user the owner of productId and returns the purchase. */
	public static Purchase own(String productId, boolean acknowledged)
	{
		String token = "token-" + ++lastToken;
		JSONObject json = new JSONObject(Map.of("orderId", "GPA." + lastToken, "productId", productId, "purchaseTime", System.currentTimeMillis(),
				"purchaseState", 0, "purchaseToken", token, "acknowledged", acknowledged));
		// The signature is a fixed text built from the token, not one Play computes over the JSON.
		Purchase purchase = parse(() -> new Purchase(json.toString(), "signature-" + token));
		owned.put(token, purchase);
		return purchase;
	}

	private static <T> T parse(Callable<T> call)
	{
		try
		{
			return call.call();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static BillingResult result(int code)
	{
		return BillingResult.newBuilder().setResponseCode(offline ? BillingResponseCode.SERVICE_UNAVAILABLE : code).build();
	}

	private static void answer(Runnable runnable)
	{
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	@Override
	public void startConnection(BillingClientStateListener stateListener)
	{
		// connected turns true as soon as startConnection is called, before the setup answer is
		// posted; the real client reports ready only after setup has finished.
		connected = true;
		answer(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)));
	}

	@Override
	public boolean isReady()
	{
		return connected;
	}

	@Override
	public void endConnection()
	{
		connected = false;
	}

	@Override
	public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener)
	{
		answer(() -> {
			List<SkuDetails> details = new ArrayList<SkuDetails>();
			for (String productId : params.getSkusList())
			{
				JSONObject json = catalogue.get(productId);
				if (json != null && json.optString("type").equals(params.getSkuType()))
					details.add(parse(() -> new SkuDetails(json.toString())));
			}
			responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK), details);
		});
	}

	@Override
	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
	{
		// zzj() is billing 4.0.0's getter of the SkuDetails given to setSkuDetails.
		String productId = params.zzj().get(0).getSku();
		answer(() -> {
			boolean owns = owned.values().stream().anyMatch(purchase -> purchase.getSkus().contains(productId));
			int code = owns ? BillingResponseCode.ITEM_ALREADY_OWNED : pays ? BillingResponseCode.OK : BillingResponseCode.USER_CANCELED;
			List<Purchase> bought = code == BillingResponseCode.OK && !offline ? List.of(own(productId, false)) : null;
			listener.onPurchasesUpdated(result(code), bought);
		});
		return result(BillingResponseCode.OK);
	}

	@Override
	public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener)
	{
		answer(() -> {
			List<Purchase> purchases = new ArrayList<Purchase>();
			for (Purchase purchase : owned.values())
			{
				if (catalogue.get(purchase.getSkus().get(0)).optString("type").equals(skuType))
					purchases.add(purchase);
			}
			responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), offline ? null : purchases);
		});
	}

	@Override
	public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener)
	{
		String token = params.getPurchaseToken();
		answer(() -> {
			Purchase purchase = owned.get(token);
			if (purchase != null && !offline)
			{
				String json = parse(() -> new JSONObject(purchase.getOriginalJson()).put("acknowledged", true).toString());
				owned.put(token, parse(() -> new Purchase(json, purchase.getSignature())));
			}
			responseListener.onAcknowledgePurchaseResponse(result(purchase == null ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.OK));
		});
	}

	@Override
	public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener)
	{
		String token = params.getPurchaseToken();
		answer(() -> {
			boolean owns = owned.containsKey(token);
			if (!offline)
				owned.remove(token);
			responseListener.onConsumeResponse(result(owns ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), token);
		});
	}

	@Override
	public int getConnectionState()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public BillingResult isFeatureSupported(String feature)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Purchase.PurchasesResult queryPurchases(String skuType)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params, PriceChangeConfirmationListener priceListener)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener historyListener)
	{
		throw new UnsupportedOperationException();
	}
}
