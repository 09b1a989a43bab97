package com.melviria;

import static com.melviria.AppStart.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import com.android.billingclient.api.Purchase;
import com.melviria.stubs.PlayStore;
import com.melviria.stubs.ShadowRBNotificationsActivity;
import com.melviria.stubs.ShadowRBPurchaseActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest
{
	private final List<String> engine = ShadowRBNotificationsActivity.calls;
	private ActivityController<RBPurchaseActivity> controller;
	private RBPurchaseActivity activity;

	@Before
	public void stock()
	{
		// Two in-app items and two subscriptions. Only "coins" is marked consumable, so "noads" is
		// acknowledged rather than consumed.
		PlayStore.offer("com.melviria.coins", "inapp", "Coins", "100 coins", "$0.99", 990000, "USD");
		PlayStore.offer("com.melviria.noads", "inapp", "No ads", "Plays without ads", "$2.99", 2990000, "USD");
		PlayStore.offer("com.melviria.vip", "subs", "VIP", "Monthly VIP", "$4.99", 4990000, "USD");
		PlayStore.offer("com.melviria.gold", "subs", "Gold", "Yearly gold", "$29.99", 29990000, "USD");
		ShadowRBPurchaseActivity.consumable.add("coins");
	}

	private void start()
	{
		controller = AppStart.launch();
		activity = controller.get();
		activity.OnPlatformCreated();
		// Both subscriptions are listed, so "gold" is checked even though it is never queried or
		// owned.
		activity.InitSubscriptionList(new ArrayList<String>(List.of("com.melviria.vip", "com.melviria.gold")));
		// Only three of the four products are asked for, so no GetInfoData for "gold" is expected.
		activity.GetProductsInfo(new String[] { "coins", "noads", "vip" });
		// Delivers the connection setup and query answers that PlayStore posted to the main
		// looper.
		idle();
	}

	private Set<String> toConsume()
	{
		// Gives null while the key has never been written.
		return RuntimeEnvironment.getApplication().getSharedPreferences("gpb", 0).getStringSet("to_consume", null);
	}

	/** Buys sku with the store set to pay, and returns the purchase the store now holds. */
	private Purchase buy(String sku)
	{
		PlayStore.pays = true;
		activity.StartPurchase(sku);
		idle();
		// Returns the first owned purchase, which is the new one only while the store held nothing
		// before the call.
		return PlayStore.owned.values().iterator().next();
	}

	/** The engine's call for a bought item that the store reported. */
	private static String completed(String sku, Purchase purchase)
	{
		// The expected form of a successful report: signature, token and original JSON, then true
		// and the message "OK".
		return "PurchaseComplete[" + sku + ", " + purchase.getSignature() + ", " + purchase.getPurchaseToken() + ", " + purchase.getOriginalJson()
				+ ", true, OK]";
	}

	@Test
	public void startUpConsumesATokenKeptByAnEarlierRunAndReportsUnfinishedPurchases()
	{
		// The coins token is written to "to_consume" as if an earlier run had left it, and it is
		// committed before start so start-up sees it.
		String kept = PlayStore.own("com.melviria.coins", false).getPurchaseToken();
		Purchase unfinished = PlayStore.own("com.melviria.noads", false);
		SharedPreferences.Editor gpb = RuntimeEnvironment.getApplication().getSharedPreferences("gpb", 0).edit();
		gpb.putStringSet("to_consume", Set.of(kept)).commit();
		start();

		assertTrue(engine.containsAll(List.of("PurchaseInit[RBPurchaseActivity, google]", "SubscriptionInit[RBPurchaseActivity]")));
		assertFalse(PlayStore.owned.containsKey(kept));
		assertTrue(toConsume().isEmpty());
		// "noads" is owned but not acknowledged, so start-up is expected to report it as a
		// completed purchase.
		assertTrue(engine.contains(completed("noads", unfinished)));
	}

	@Test
	public void productsInfoQueriesInAppsAndSubscriptionsApart()
	{
		start();
		// Price micros are divided by a million for the double argument: 990000 becomes 0.99.
		assertTrue(engine.containsAll(List.of("GetInfoData[coins, Coins, 100 coins, $0.99, 0.99, USD]",
				"GetInfoData[noads, No ads, Plays without ads, $2.99, 2.99, USD]", "GetInfoData[vip, VIP, Monthly VIP, $4.99, 4.99, USD]")));
		// Two GetInfoComplete calls are expected: one for the in-app query and one for the
		// subscription query.
		assertEquals(2, engine.stream().filter("GetInfoComplete[]"::equals).count());
	}

	@Test
	public void aPurchaseCompletesOnlyWhenPaidAndOneAtATime()
	{
		start();
		// pays is still false, so the store answers USER_CANCELED and no PurchaseComplete may
		// appear.
		activity.StartPurchase("coins");
		idle();
		assertTrue(engine.stream().noneMatch(call -> call.startsWith("PurchaseComplete")));

		Purchase bought = buy("coins");
		assertEquals(completed("coins", bought), engine.get(engine.size() - 1));

		activity.StartPurchase("noads");
		// The second call comes before the first answer is delivered, so it is expected to fail at
		// once with false and an empty message.
		activity.StartPurchase("noads");
		assertEquals("PurchaseComplete[noads, null, null, null, false, ]", engine.get(engine.size() - 1));
	}

	@Test
	public void finishingConsumesAConsumableAndAcknowledgesTheRest()
	{
		start();
		activity.FinishPurchase(buy("coins").getSignature());
		// Before idling, the consumable's token waits in "to_consume"; after the consume answer it
		// is removed from both the set and the store.
		assertEquals(1, toConsume().size());
		idle();
		assertTrue(PlayStore.owned.isEmpty());
		assertTrue(toConsume().isEmpty());

		Purchase noads = buy("noads");
		activity.FinishPurchase(noads.getSignature());
		idle();
		assertTrue(PlayStore.owned.get(noads.getPurchaseToken()).isAcknowledged());
	}

	@Test
	public void aFailedAcknowledgementReachesTheEngine()
	{
		start();
		Purchase noads = buy("noads");
		activity.FinishPurchase(noads.getSignature());
		// Emptying the store makes the pending acknowledgement answer ITEM_NOT_OWNED, which should
		// reach the engine as an acknowledging fault.
		PlayStore.owned.clear();
		idle();
		assertEquals("ProcessPurchaseWithAcknowledgingFault[noads, " + noads.getPurchaseToken() + "]", engine.get(engine.size() - 1));
	}

	@Test
	public void restoreReportsOwnedItemsAndTellsWhenTheStoreFails()
	{
		start();
		Purchase noads = PlayStore.own("com.melviria.noads", false);
		activity.RestorePurchases();
		idle();
		assertTrue(engine.contains(completed("noads", noads)));

		PlayStore.offline = true;
		activity.CheckIncompletedPurchases();
		idle();
		// An offline check of incomplete purchases shows no dialog. The offline restore that
		// follows should show the text from getNoItemsRestored.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		activity.RestorePurchases();
		idle();
		assertEquals(ShadowRBPurchaseActivity.NO_ITEMS_RESTORED, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void aSubscriptionNoLongerOwnedIsStopped()
	{
		// vip is owned and already acknowledged, so it raises no PurchaseComplete. gold is listed
		// but not owned, so it is expected to be stopped with the message checked below.
		PlayStore.own("com.melviria.vip", true);
		start();
		assertTrue(activity.TryCheckSubscriptions());
		idle();
		assertEquals("PurchaseComplete[gold, null, null, null, false, Subscription with sku 'gold' had not been found in a list of the active subscriptions.]",
				engine.get(engine.size() - 1));
		assertEquals(1, engine.stream().filter(call -> call.startsWith("PurchaseComplete")).count());
	}

	@Test
	public void destroyEndsTheConnection()
	{
		start();
		assertTrue(PlayStore.client.isReady());
		controller.pause().stop().destroy();
		// Destroying the activity is expected to end the billing connection.
		assertFalse(PlayStore.client.isReady());
	}
}
