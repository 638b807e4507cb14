/*
 * Drives UnityPurchase against the in-process billing service. It checks the messages sent to the
 * SceneManager object, read back with UnityHostExample.messages, and what the store still owns
 * afterwards. start registers a store with two products unless told not to, sets up the activity
 * and drains the main looper. own and owned work on the store directly, so their calls send
 * nothing to Unity.
 */
package jp.co.midazo.purchasetestunity;

import static jp.co.midazo.UnityHostExample.answerPurchaseScreen;
import static jp.co.midazo.UnityHostExample.bindBillingService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.midazo.UnityHostExample;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityPurchaseTest {
	private static final String SKU = "purchase_test_product_1";

	private InAppBillingService store;
	private ActivityController<UnityPurchase> controller;

	private UnityPurchase start(boolean withStore) {
		// Without a store nothing new is registered for the billing bind intent; in a fresh test
		// setup then fails, as withoutBillingServiceCallsFail checks.
		if (withStore) {
			Map<String, String> products = new LinkedHashMap<String, String>();
			products.put(SKU, "¥120");
			products.put("coin_100", "¥240");
			store = bindBillingService(products);
		}
		controller = Robolectric.buildActivity(UnityPurchase.class).setup();
		// Runs work queued on the main looper during setup, such as a posted inventory query.
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	private static List<String> sent() {
		return UnityHostExample.messages("SceneObjects/Managers/SceneManager");
	}

	private static boolean logged(String tag, String message) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.equals(message)) {
				return true;
			}
		}
		return false;
	}

	/** テスト自身の呼び出しで支払い、アイテムを所有させる */
	private String own(String sku) throws Exception {
		store.setPaying(true);
		PendingIntent buyIntent = store.getBuyIntent(3, "", sku, "inapp", "").getParcelable("BUY_INTENT");
		// Pays without going through UnityPurchase, so the item becomes owned with no Unity
		// message; the purchase token is returned.
		Intent data = store.answerPurchaseScreen(shadowOf(buyIntent).getSavedIntent());
		return new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA")).getString("purchaseToken");
	}

	private int owned() {
		return store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").size();
	}

	@Test
	public void startBindsAndQueriesInventoryAndDestroyUnbinds() {
		start(true);
		// Setup is expected to make two bindings, and destroy to release both.
		assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
		assertTrue(logged("billing", "User is NOT PREMIUM"));
		controller.destroy();
		assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void getProductInfoSendsNamesAndPrices() throws Exception {
		// 'unknown' is not in the store, so every message lists only the two known products, in
		// request order; prices are joined with no separator, as '¥120¥240'.
		start(true).GetProductInfoAPI(SKU + ",coin_100,unknown");
		assertEquals(Arrays.asList("HandleGetAvailableProductIDs(" + SKU + ",coin_100)",
				"DisplayLog(商品名 : " + SKU + ",coin_100)", "DisplayLog(値段 : ¥120¥240)",
				"StartPurchaseProduct(" + SKU + ",coin_100)"), sent());
	}

	@Test
	public void paidPurchaseIsSavedConsumedAndChecked() throws Exception {
		UnityPurchase activity = start(true);
		store.setPaying(true);
		activity.PurchaseProductAPI("coin_100");
		answerPurchaseScreen(activity, store);
		List<String> sent = sent();
		// Takes the JSON out of 'SavePurchaseData(...)'.
		JSONObject purchase = new JSONObject(sent.get(0).replaceAll("^SavePurchaseData\\((.*)\\)$", "$1"));
		assertEquals("coin_100", purchase.getString("productId"));
		assertEquals("uodjfhsjdf", purchase.getString("developerPayload"));
		// 'SaveDataSignature(' plus ')' is 19 characters, so a length above 20 needs a signature
		// of at least two characters; the store's Base64 SHA-256 digest has 44.
		assertTrue(sent.get(1).startsWith("SaveDataSignature(") && sent.get(1).length() > 20);
		assertEquals(Arrays.asList("SavePurchaseToken(" + purchase.getString("purchaseToken") + ")", "DebugMail()",
				"CompleteConsumePurchase()", "CheckReceipt()"), sent.subList(2, 6));
		// Zero owned means UnityPurchase consumed the item after saving it.
		assertEquals(0, owned());
	}

	@Test
	public void consumeProductRemovesOwnedItem() throws Exception {
		UnityPurchase activity = start(true);
		activity.ConsumeProductAPI(own("coin_100"));
		assertEquals(Arrays.asList("CompleteConsumePurchase()"), sent());
		assertEquals(0, owned());
	}

	@Test
	public void checkAlreadyPurchasedConsumesEveryOwnedItem() throws Exception {
		UnityPurchase activity = start(true);
		own(SKU);
		own("coin_100");
		activity.CheckAlreadyPurchasedItemAPI();
		List<String> sent = sent();
		assertTrue(sent.get(0).startsWith("DisplayLog({") && sent.get(0).endsWith(",\n" + SKU + ")"));
		// Index 2 is not checked; one CompleteConsumePurchase per owned item comes before the
		// final check message.
		assertEquals(Arrays.asList("CompleteConsumePurchase()", "CompleteConsumePurchase()", "ConsumedCompleteCheckProduct()"),
				Arrays.asList(sent.get(1), sent.get(3), sent.get(4)));
		assertEquals(0, owned());
	}

	@Test
	public void requestBillingRunsHelperFlowInsteadOfOwnHandling() throws Exception {
		UnityPurchase activity = start(true);
		activity.PurchaseProductAPI(SKU);
		answerPurchaseScreen(activity, store);
		// The store does not pay by default, so this first purchase is cancelled.
		assertEquals(Arrays.asList("CancelPurchase()"), sent());

		store.setPaying(true);
		activity.requestBilling();
		answerPurchaseScreen(activity, store);
		assertTrue(activity.isPremiumUser());
		assertFalse(activity.isSubscriber());
		// Still one message: the helper flow sends nothing to Unity and does not consume, so the
		// item stays owned.
		assertEquals(1, sent().size());
		assertEquals(1, owned());

		// 再作成されたアクティビティは所有アイテムからプレミアムを判断する
		start(false);
		assertTrue(logged("billing", "User is PREMIUM"));
	}

	@Test
	public void cancelSubscriptionOpensStorePage() {
		start(true).cancelSubscription();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=jp.co.midazo.mamemame.android", intent.getDataString());
	}

	@Test
	public void withoutBillingServiceCallsFail() throws Exception {
		UnityPurchase activity = start(false);
		assertTrue(logged("Native", "  Billingのセットアップが失敗していました!"));
		activity.GetProductInfoAPI(SKU);
		activity.ConsumeProductAPI("token");
		activity.requestBilling();
		// requestBilling adds no message and, with no service, opens no purchase screen.
		assertEquals(Arrays.asList("FailedPurchaseProduct()", "FailedConsumePurchase()"), sent());
		assertNull(shadowOf(activity).getLastIntentSenderRequest());
	}

	@Test
	public void resultWithoutDataOrForAnotherRequestFails() {
		UnityPurchase activity = start(true);
		// A cancelled result with null data and an OK result with empty data each produce
		// FailedPurchaseProduct.
		shadowOf(activity).callOnActivityResult(20062006, Activity.RESULT_CANCELED, null);
		shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, new Intent());
		assertEquals(Arrays.asList("FailedPurchaseProduct()", "FailedPurchaseProduct()"), sent());
	}

	@Test
	public void ownedItemGetsNoBuyIntent() throws Exception {
		UnityPurchase activity = start(true);
		own(SKU);
		activity.PurchaseProductAPI(SKU);
		// getBuyIntent answers ITEM_ALREADY_OWNED for an owned SKU, so no screen opens and Unity
		// gets nothing.
		assertNull(shadowOf(activity).getLastIntentSenderRequest());
		assertTrue(logged("Native", "現在該当アイテムを所有しています!消化してから行ってください!"));
		assertEquals(0, sent().size());
	}
}
