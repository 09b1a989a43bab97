/*
 * Connects this activity to Google Play Billing and relays product details, purchases and
 * subscription state to native code through JNI methods. onResume initialises the native side,
 * then builds and connects a BillingClient. Once the connection succeeds and OnPlatformCreated has
 * been called, onBillingInitializedFlow reloads persisted consume tokens, retries consuming them
 * and queries in-app purchases. Purchase lists from queries and from the purchase flow pass
 * through parsePurchasesListOnResponse into processPurchases, which records unacknowledged
 * purchases and reports them with PurchaseComplete. Native code answers with FinishPurchase, which
 * consumes or acknowledges the purchase, and the matching callbacks drop the recorded entries.
 * operationInProgress allows one purchase or restore query at a time and is cleared at the end of
 * each purchase-list response.
 */
package com.melviria;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.chartboost.sdk.Tracking.CBAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The activity implements all six billing listeners, so every billing callback, as well as the
 * connection state, arrives on this instance.
 */
public class RBPurchaseActivity extends RBAppLovinActivity implements PurchasesUpdatedListener, BillingClientStateListener, PurchasesResponseListener, SkuDetailsResponseListener, AcknowledgePurchaseResponseListener, ConsumeResponseListener {
	private static final String TAG = "RBPurchaseActivity";
	/**
	 * Set to this in onCreate; it serves as the billing listener in several calls and as the
	 * dialog context.
	 */
	public RBPurchaseActivity activity=null;
	private BillingClient billingClient = null;
	// Когда делают restore надо показать пользователю результат, а при автоматической проверке покупок, его показывать не надо.
	private boolean needShowNoRestore = false;
	// Таблица для быстрого поиска скурпленных на сервере деталей продукта
	private Map<String, SkuDetails> skuDetailsBySku = new HashMap<String, SkuDetails>();
	/**
	 * Tokens of consumable purchases waiting to be consumed, mirrored under "to_consume" in the
	 * "gpb" preferences so they survive a restart; code that changes it locks on the set itself.
	 */
	private Set<String> consumingPurchases = new TreeSet<String>();
	/**
	 * Tokens with an acknowledge request outstanding; onAcknowledgePurchaseResponse settles the
	 * whole set from one result.
	 */
	private Set<String> purchasesForAcknowledging = new TreeSet<String>();
        /**
         * Replaced by InitSubscriptionList; GetProductsInfo and processPurchases treat entries as
         * package-prefixed ids.
         */
        private List<String> subscriptionSkus = new ArrayList<String>(); // тут все подписки
	/**
	 * Purchases reported to native code but not yet finished, keyed by purchase signature and
	 * looked up by FinishPurchase.
	 */
	private Map<String, PurchaseData> signatureToData = new HashMap<String, PurchaseData>();
	/**
	 * Reverse index so callbacks that only carry a token can find the signatureToData entry.
	 */
	private Map<String, String> tokenToSignature = new TreeMap<String, String>();
	// В приложении нужна одновременная обработка только одной покупки, поэтому необходим флаг для защиты от множественного
	// вызова такой обработки.
	private boolean operationInProgress = false;
	/**
	 * Set by OnPlatformCreated; billing requests wait for this as well as for a ready client.
	 */
	private boolean areNativePartsInitialized = false;
	/**
	 * Set when TryCheckSubscriptions starts a SUBS query; the next processPurchases ends
	 * subscriptions missing from that result and then resets it.
	 */
	private Boolean needActualizeSubscriptions = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = this;
	}
	
    @Override
	protected void onResume() {
		super.onResume();
		
		// The client is built once per activity instance, and PurchaseInit and SubscriptionInit
		// run before it, so they precede any billing callback into native code.
		if(null == billingClient){
			PurchaseInit(getClass(), "google");
			SubscriptionInit(getClass());
			billingClient = BillingClient.newBuilder(getApplication()).setListener(this).enablePendingPurchases().build();
			Log.d(TAG,"BillingClient: Start connection...");
			billingClient.startConnection(this);
		}
		// Check if couldn't proccess purchases before
		if(isBillingReady())
		    SetFlagNeedCheckSubscription();
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
  		Log.d(TAG, "ON_DESTROY");

        if(billingClient.isReady()) {
            Log.d(TAG, "BillingClient can only be used once -- closing connection");
            billingClient.endConnection();
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
		Log.d(TAG, "onBillingSetupFinished: " + responseCode + " " + billingResult.getDebugMessage() );
        if (responseCode == BillingResponseCode.OK) // Начинать выполнение всех дальнейших запросов к системе биллинга можно только если код ответа == ОК/
			onBillingInitializedFlow();
    }

    @Override
    public void onBillingServiceDisconnected() {
		Log.d(TAG, "onBillingServiceDisconnected");
        Log.d(TAG,"BillingClient: Start connection...");
        // Reconnects at once; a successful setup runs onBillingInitializedFlow again, which
        // retries persisted consumes.
        billingClient.startConnection(this);
    }

	@Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
		Log.d(TAG, "onConsumeResponse: responseCode - " + billingResult.getResponseCode() + ", debugMessage - " + billingResult.getDebugMessage());
        // On success every token in the set is forgotten and the set is cleared; on failure each
        // token whose purchase data is still known is reported to native code as an acknowledging
        // fault.
        if(billingResult.getResponseCode() == BillingResponseCode.OK) {
			Log.d(TAG, "Acknowledging has finished with success.");
			for(String purchaseToken :purchasesForAcknowledging) {
				String signature = tokenToSignature.get(purchaseToken);
				if(signature != null)
					signatureToData.remove(signature);
				tokenToSignature.remove(purchaseToken);
			}
			purchasesForAcknowledging.clear();
		} else {
			// Распределяем ошибку по всем собраниям.
			for(String purchaseToken :purchasesForAcknowledging) {
				String signature = tokenToSignature.get(purchaseToken);
				if(signatureToData.containsKey(signature)) {
					ProcessPurchaseWithAcknowledgingFault(signatureToData.get(signature).sku, purchaseToken);
					signatureToData.remove(purchaseToken);
					tokenToSignature.remove(purchaseToken);	
				}
			}
		}
    }

	@Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
        parsePurchasesListOnResponse(billingResult, list, "onQueryPurchasesResponse");
    }

	@Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
		int responseCode = billingResult.getResponseCode();
		Log.d(TAG, "onConsumeResponse: responseCode - " + responseCode + ", debugMessage - " + billingResult.getDebugMessage());
		// Tokens loaded from preferences at startup have no signature entry, so signature is null
		// and the fault branches below report nothing for them.
		String signature = tokenToSignature.get(purchaseToken);
		switch(responseCode) {
			// The token stays in consumingPurchases and is consumed again by
			// consumePendingPurchases after the connection is restored.
			case BillingResponseCode.SERVICE_DISCONNECTED:
				return;
		
        	case BillingResponseCode.OK:
				// Only a confirmed consume removes the token from the persisted set, and the set
				// is saved at once.
				synchronized(consumingPurchases) {
					consumingPurchases.remove(purchaseToken);
					saveConsumingState();	
				}
				signatureToData.remove(signature);
				tokenToSignature.remove(purchaseToken);
				return;
		
        	case BillingResponseCode.ITEM_NOT_OWNED:
				if(signatureToData.containsKey(signature)) // Если это покупки для которых не завершили процедуру подтверждения, при обработке отменим ее.
					ProcessPurchaseWithAcknowledgingFault(signatureToData.get(signature).sku, purchaseToken);
			break;

			default:
				Log.d(TAG,"onConsumeResponse: some errors. Nothing to process. All future activities will be blocked while resolving issue.");
				if(signatureToData.containsKey(signature)) // Если это покупки для которых не завершили процедуру подтверждения, при обработке отменим ее.
					ProcessPurchaseWithAcknowledgingFault(signatureToData.get(signature).sku, purchaseToken);
			break;
		}
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
		parsePurchasesListOnResponse(billingResult, list, "onPurchasesUpdated");
    }

	/**
	 * Called from both onBillingSetupFinished and OnPlatformCreated; only the later of the two
	 * passes isBillingReady. Persisted tokens are loaded before consumePendingPurchases iterates
	 * over them.
	 */
	private void onBillingInitializedFlow() {
		if(isBillingReady()) {
			getNotConsumedPurchases();
			consumePendingPurchases();
			SetFlagNeedCheckSubscription();
			queryPurchases(BillingClient.SkuType.INAPP); // Чтобы получить необработанные покупки.
		} 
	}
	
	private  boolean isBillingReady() {
		return billingClient.isReady() && areNativePartsInitialized;
	}

	private void queryPurchases(String skuType) {
		if(isBillingReady()) {
			Log.d(TAG,"queryPurchases: " + skuType);
			// The result comes back through onQueryPurchasesResponse.
			billingClient.queryPurchasesAsync(skuType, activity);
		}
	}

    private void parsePurchasesListOnResponse(BillingResult billingResult, List<Purchase> list, String from) {
		if(billingResult == null) {
			Log.wtf(TAG, from + ": null BillingResult");
			return;
		}
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
		Log.d(TAG, from + ": responseCode - " + responseCode + ", debugMessage - " + debugMessage);
		// Any non-OK result ends a pending restore: the "no items restored" alert shows if
		// RestorePurchases asked for it, and the flag is reset. An OK result resets the flag
		// without an alert.
		if (responseCode != BillingResponseCode.OK)
			tryShowNoItemRestoredAlert(false);
        switch (responseCode) {
            case BillingResponseCode.OK:
				needShowNoRestore = false;
				if (list == null) {
					Log.d(TAG, from + ": null purchase list");
					processPurchases(null);
				} else
					processPurchases(list);
                break;
				
            case BillingResponseCode.USER_CANCELED:
                Log.i(TAG, from + ": User canceled the purchase");
                break;
			
			case BillingResponseCode.DEVELOPER_ERROR:
				Log.e(TAG, from + ": Developer error means that Google Play " +  
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys."
                 );
				break;

            case BillingResponseCode.ERROR:
				// A generic error fails every outstanding acknowledgement through native code.
				if(!purchasesForAcknowledging.isEmpty()) {
					for(String purchaseToken :purchasesForAcknowledging) {
						String signature = tokenToSignature.get(purchaseToken);
						if(signatureToData.containsKey(signature)) {
							ProcessPurchaseWithAcknowledgingFault(signatureToData.get(signature).sku, purchaseToken);
							signatureToData.remove(purchaseToken);
							tokenToSignature.remove(purchaseToken);
						}
					}
				}
				break;
			
            // Each SKU of the listed purchases is queried again by restoreOnly, by its SUBS or
            // INAPP type.
            case BillingResponseCode.ITEM_ALREADY_OWNED:
				Log.i(TAG, from + ": The user already owns this item");
				// now the responsibility is on the application to notify the user
				// и заодно запрашиваем для перепроверки отдельно inapps и отдельно подписки
                if(list != null) {
                    Log.d(TAG, from + ": " + list.size() + " purchase(s)");
                    for (Purchase purchase : list) {
                        for (String purchaseSku : purchase.getSkus()) {
                            restoreOnly(undecorate(purchaseSku));
                        }
                    }        
                }
				break;
        }
        // Runs after every response with a non-null result, so a new purchase or restore can
        // start.
        operationInProgress = false;
    }
			
    private void querySkuDetails(String skuType, List<String> skuIds) {
		if(isBillingReady()) {
			Log.d(TAG,"querySkuDetails: request of skus");
			// The ids are package-prefixed, as built by GetProductsInfo.
			SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder().setType(skuType).setSkusList(skuIds).build();
			Log.i(TAG,"querySkuDetailsAsync");
			billingClient.querySkuDetailsAsync(skuDetailsParams, this);
		} else {
		    Log.d(TAG,"querySkuDetails: : billing system has not initialized yet");
		}
    }


	@Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
		if(billingResult == null) {
			Log.wtf(TAG, "onSkuDetailsResponse: null BillingResult");
			return;
		}
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        switch (responseCode) {
            case BillingResponseCode.OK:
				Log.i(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
				if (skuDetailsList == null) {
					GetInfoComplete();
					Log.e(TAG, "onSkuDetailsResponse: Found null SkuDetails. Check to see if the SKUs you requested are correctly published in the Google Play Console.");
				} else {
					for (SkuDetails skuDetails : skuDetailsList) {
						// Details are cached and reported under the id without the package prefix,
						// the form StartPurchase looks up. Micros become units, e.g. 1990000 gives
						// 1.99.
						String sku = undecorate(skuDetails.getSku());
						skuDetailsBySku.put(sku, skuDetails);
						GetInfoData(sku, skuDetails.getTitle(), skuDetails.getDescription(), skuDetails.getPrice(),skuDetails.getPriceAmountMicros()/1000000.0, skuDetails.getPriceCurrencyCode());
					}
					// Every branch after a non-null result calls GetInfoComplete; GetProductsInfo
					// can issue two queries, so native code can receive it once per query.
					GetInfoComplete();
				}
				break;
					
            case BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
				GetInfoComplete();
                break;
				
            case BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingResponseCode.DEVELOPER_ERROR:
            case BillingResponseCode.ERROR:
				Log.e(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
				GetInfoComplete();
				break;
				
            default:
				Log.wtf(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
				GetInfoComplete();
            }
	}

    private void processPurchases(List<Purchase> purchases) {
		ArrayList<String> activeSubscriptions = new ArrayList<String>();
		if(purchases != null) {
			Log.d(TAG, "processPurchases: " + purchases.size() + " purchase(s)");
			for(Purchase purchase : purchases) {
				int purchaseState = purchase.getPurchaseState();
				// Pending and other non-purchased states are skipped entirely.
				if(purchaseState != Purchase.PurchaseState.PURCHASED)
					continue;
				String signature = purchase.getSignature();
				String token = purchase.getPurchaseToken();
				for(String purchaseSku : purchase.getSkus()) {
					String sku = undecorate(purchaseSku);
					String data = purchase.getOriginalJson();
					// Only unacknowledged purchases are recorded and reported; acknowledged ones
					// still count toward active subscriptions below. SKUs of one purchase share
					// its signature, so the last SKU's data stays in signatureToData.
					if(!purchase.isAcknowledged()) {
						PurchaseData purchaseData = new PurchaseData(sku, token, signature, data, purchase.isAcknowledged());
						signatureToData.put(signature, purchaseData);
						tokenToSignature.put(token, signature);
						reportChartboostInApp(sku, data, signature);
						PurchaseComplete(sku, signature, token, data, true, "OK");
					}
					// Заодно соберем все текущие подписки
					for(String subscriptionSku :subscriptionSkus) {
						// Substring match of the raw purchase SKU inside each configured
						// subscription id.
						if(subscriptionSku.contains(purchaseSku)) {
							activeSubscriptions.add(purchaseSku);
						}
					}
				}
			}
		} else
			Log.d(TAG, "processPurchases: with no purchases");
		// Завершаем процедуру подготовки под актуальзацию подписок.
		synchronized(needActualizeSubscriptions) {
			if(needActualizeSubscriptions) {
				Log.d(TAG, "Actualize all subscriptions");
				// Находим всех неактивных подписчиков и удаляем все их.
				for(String subscriptionSku :subscriptionSkus) {
					// E.g. with subscriptions pkg.monthly and pkg.yearly and only pkg.monthly
					// active, native code gets a failed PurchaseComplete for yearly, marking it
					// stopped.
					if(!activeSubscriptions.contains(subscriptionSku)) {
						Log.d(TAG, "Bring to a stop " + subscriptionSku);
						String subscribSku = undecorate(subscriptionSku);
						PurchaseComplete(subscribSku, null, null, null, false,"Subscription with sku '" + subscribSku + "' had not been found in a list of the active subscriptions.");
					}
				}
				needActualizeSubscriptions = false;
			}
		}
		if (purchases != null) {
			logAcknowledgementStatus(purchases);
		}
    }

	private void tryShowNoItemRestoredAlert(boolean restartBillingClient) {
	    // The alert appears only for a user-requested restore and not during a restart check.
	    if (needShowNoRestore && !restartBillingClient)
			showNoItemsRestored();
		needShowNoRestore = false;
	}

    private void logAcknowledgementStatus(List<Purchase> purchasesResult) {
        int acknowledgedCounter = 0;
        int unacknowledgedCounter = 0;
        for (Purchase purchase : purchasesResult) {
            if (purchase.isAcknowledged()) {
                acknowledgedCounter++;
            } else {
                unacknowledgedCounter++;
            }
        }
        Log.d(TAG, "logAcknowledgementStatus: acknowledged=" + acknowledgedCounter +
                   " unacknowledged=" + unacknowledgedCounter);
    }
	
	private void getNotConsumedPurchases() {		
		SharedPreferences pref = getSharedPreferences("gpb", MODE_PRIVATE);
		if(pref.contains("to_consume")) {
			// The stored set is merged into the in-memory one, not swapped for it.
			consumingPurchases.addAll(pref.getStringSet("to_consume", consumingPurchases));
		}
	}

	private void acknowledgePurchase(String purchaseToken) {
		Log.d(TAG,"acknowledgePurchase");
		AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
		billingClient.acknowledgePurchase(acknowledgePurchaseParams, activity);
	}
	
	/**
	 * Returns true only when a query was actually started; it takes the single-operation lock and
	 * records whether a failed result should show the alert.
	 */
	private boolean restorePurchasesPowerfully(boolean showMsg, boolean restartBillingClient, String sku, String skuType) {		
		if(isBillingReady()) {
			if(operationInProgress)
			{
			    Log.w(TAG,"restorePurchasesPowerfully: operation in progress");
			    return false;
			}
			operationInProgress = true;
			needShowNoRestore = showMsg;
			queryPurchases(skuType);
			return true;
		}
		return false;
	}

	private String undecorate(String value) {
		// Strips the package name and the dot, e.g. "pkg.gems" becomes "gems" when the package is
		// "pkg"; a shorter value throws StringIndexOutOfBoundsException.
		return value.substring(getPackageName().length()+1);
	}
	private String decorate(String value) {
		return getPackageName() + "." + value;
	}
	
	private void consumePendingPurchases() {
		synchronized(consumingPurchases) {
			// Each token gets its own asynchronous consume; onConsumeResponse removes it once
			// confirmed.
			for(String purchaseToken : consumingPurchases) {
				consumePurchase(purchaseToken);
			}
		}
	}

	private void consumePurchase(String purchaseToken) {
		ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
			
		billingClient.consumeAsync(consumeParams, this);
	}
	
	private void saveConsumingState() {
		synchronized(consumingPurchases) {
			SharedPreferences pref = getSharedPreferences("gpb", MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putStringSet("to_consume", consumingPurchases);
			// commit writes synchronously, so the token list is on disk before the consume request
			// goes out.
			editor.commit();
		}
	}
	
	private void reportChartboostInApp(String sku, String data, String signature){
		SkuDetails skuDetails;
		synchronized(skuDetailsBySku) {
			skuDetails = skuDetailsBySku.get(sku);
		}
		if(skuDetails != null) {
			try {
				// Analytics failures are printed, not propagated; nothing is sent when no details
				// are cached for the SKU.
				CBAnalytics.trackInAppGooglePlayPurchaseEvent(skuDetails.getTitle(), skuDetails.getDescription(), skuDetails.getPrice(), skuDetails.getPriceCurrencyCode(), skuDetails.getSku(), data, signature);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void restoreOnly(String sku) {
		// Subscription SKUs are re-queried as SUBS; anything else is queried as INAPP, and native
		// code is flagged to re-check subscriptions.
		boolean subscription = subscriptionSkus == null? false: 
                               subscriptionSkus.contains(sku);
		restorePurchasesPowerfully(false, false, sku, subscription? BillingClient.SkuType.SUBS: BillingClient.SkuType.INAPP);
		if(!subscription)
            SetFlagNeedCheckSubscription();
	}
	
	private void showNoItemsRestored() {
		// Dialog creation is posted to the UI thread with runOnUiThread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				 String messageString = getNoItemsRestored();
   		         AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				 builder.setMessage(messageString)
				        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                   			   dialog.dismiss();
                           }
				        });
						
    			 builder.show();
				}
		});
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	//JNI for All
	///////////////////////////////////////////////////////////////////////////////////////////////
    public void CheckIncompletedPurchases() {
        // No alert is requested here, and subscriptions are left to the native check flag.
        restorePurchasesPowerfully(false, true, null, BillingClient.SkuType.INAPP);
        SetFlagNeedCheckSubscription();
    }

	public void StartPurchase(String sku){
		// While busy, native code gets an immediate failed PurchaseComplete with an empty message.
		if(operationInProgress) {
	    	Log.w(TAG,"StartPurchase: Another operation in progress");
			PurchaseComplete(sku, null, null, null, false,"");
			return;
		}
		SkuDetails skuDetails;
		synchronized(skuDetailsBySku) {
			skuDetails = skuDetailsBySku.get(sku);
		}
		// An id with no cached details launches nothing and sends no PurchaseComplete; ids without
		// the package prefix match the cache keys.
		if(skuDetails != null) {
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
			operationInProgress = true;
            billingClient.launchBillingFlow(activity, billingFlowParams);
        }
	}
	
	public void RestorePurchases(){
		// The alert is requested, but it appears only if the query response is not OK.
		restorePurchasesPowerfully(true, false, null, BillingClient.SkuType.INAPP);
		SetFlagNeedCheckSubscription();
	}
	
	public void InitSubscriptionList(Object list){
        // A list that is not an ArrayList of strings makes the cast throw ClassCastException.
        subscriptionSkus = (ArrayList<String>)list;
        for(String sku:subscriptionSkus)
		    Log.d(TAG, "InitSubscriptionList: " + sku);
	}
	
	public void FinishPurchase(String signature){
		Log.d(TAG,"FinishPurchase");
		// Unknown signatures are ignored. Consumable tokens are persisted before consumeAsync, so
		// a consume cut short is retried on the next start.
		if(signatureToData.containsKey(signature)) {
			PurchaseData data = signatureToData.get(signature);
			String token = data.token;
			if(data.isConsumable) {
				Log.d(TAG,"FinishPurchase: isConsumable");
				synchronized(consumingPurchases) {
					consumingPurchases.add(token);
					saveConsumingState();	
				}
				consumePurchase(token);
			} else {
				if(!data.isAcknowledged) {
					// The token is added to the set right after the request, before the
					// asynchronous response can settle it.
					acknowledgePurchase(token);
					purchasesForAcknowledging.add(token);
				} else {
					signatureToData.remove(signature);
					tokenToSignature.remove(token);	
				}
			}
		} 
	}	

	public boolean TryCheckSubscriptions(){
		Log.d(TAG, "checkSubscriptions: restoring of subscriptions" );
		if(billingClient.isReady() && areNativePartsInitialized) {
			if(operationInProgress)
				return false;
			// needActualizeSubscriptions is set only when a query was actually started, so a
			// refused call leaves no stale flag.
			boolean result = restorePurchasesPowerfully(false, false, null, BillingClient.SkuType.SUBS);
			if(result)
				needActualizeSubscriptions = true;
			return result;
		} else 
			Log.e(TAG, "queryPurchases: BillingClient is not ready");
		return false;
	}

	public void GetProductsInfo(String skuList[]) {
		// Only a warning: with an empty list every id is queried as INAPP.
		if(subscriptionSkus.isEmpty()) {
			Log.w(TAG,"GetProductsInfo: subscription ids have not initialized yet");
		}

		List<String> listOfSku= new ArrayList<String>();
        List<String> listOfSkuSubs= new ArrayList<String>();
		try {
			for(String sku:skuList) {
			    String decoratedSku = decorate(sku);
			    // Если повезет, будет найдена подписка в списке и skuType будет сабсом
			    boolean isSubscription = false;
		        {
			        for(String subscriptionSku: subscriptionSkus)
			            if(subscriptionSku.compareTo(decoratedSku) == 0) {
				            isSubscription = true;
				            break;
			            }
		        }
		        if(isSubscription)
			        listOfSkuSubs.add(decoratedSku);
		        else
			        listOfSku.add(decoratedSku);    
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

		if(!listOfSku.isEmpty()) {
			querySkuDetails(BillingClient.SkuType.INAPP, listOfSku);
		}
        if(!listOfSkuSubs.isEmpty()) {
			querySkuDetails(BillingClient.SkuType.SUBS, listOfSkuSubs);	    
		}
	}

    public void OnPlatformCreated() {
		// Runs the startup flow in case the billing connection finished before native code was
		// ready.
		areNativePartsInitialized = true;
		onBillingInitializedFlow();
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	//JNI for Native code
	///////////////////////////////////////////////////////////////////////////////////////////////
    private native String getNoItemsRestored();
    public native boolean IsConsumable(String sku);
    private native void ProcessPurchaseWithAcknowledgingFault(String sku, String token);
	private native void GetInfoData(String sku, String title, String desc, String price, double priceD, String priceCodeCurrency);
	private native void GetInfoComplete();
	private native void PurchaseComplete(String sku, String signature, String token, String data, boolean success, String message);
	private native void SetFlagNeedCheckSubscription();
	private native void PurchaseInit(java.lang.Class<?> referenceToUnityClass, String storeName);
	private native void SubscriptionInit(java.lang.Class<?> referenceToUnityClass );
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	//Private class
	///////////////////////////////////////////////////////////////////////////////////////////////
	private class PurchaseData {
		public PurchaseData(String s, String t, String sg, String d, boolean isA) {
			// Whether the SKU is consumable is asked of native code once, when the data is
			// created.
			sku = s; token = t; signature = sg; data = d; isConsumable = activity.IsConsumable(sku); isAcknowledged = isA;
		}
		public String sku;
		public String token;
		public String signature;
		public String data;
		public boolean isConsumable;
		public boolean isAcknowledged;
	}
}
