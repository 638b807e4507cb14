/*
 * Google Playの課金サービスの代役。同じプロセス内で動く小さなサービスで、作成者が渡す商品一覧(ID -> 値段)と
 * 記録した購入を持ち、答えはすべてその状態から作る。
 * 購入画面は未払い(キャンセル、購入データなし)で答える。テスト自身がsetPaying(true)を呼んだ時だけ支払う。
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class InAppBillingService extends IInAppBillingService.Stub
{
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_ITEM_UNAVAILABLE = 4;
	private static final int RESULT_ITEM_ALREADY_OWNED = 7;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context mContext;
	/** 商品ID -> 値段 */
	private final Map<String, String> mProducts;
	/** 商品ID -> 購入データ */
	private final Map<String, JSONObject> mOwned = new LinkedHashMap<String, JSONObject>();
	private boolean mPaying = false;
	private int mRequests = 0;

	public InAppBillingService(Context context, Map<String, String> products)
	{
		mContext = context;
		mProducts = products;
	}

	/** 購入画面で支払うかどうか(テストだけが呼ぶ) */
	public void setPaying(boolean paying)
	{
		mPaying = paying;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		ArrayList<String> details = new ArrayList<String>();
		try {
			for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
				if (mProducts.containsKey(sku)) {
					// Details carry only productId and price; the real service also returns fields
					// such as title, description and type.
					details.add(new JSONObject().put("productId", sku).put("price", mProducts.get(sku)).toString());
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		Bundle bundle = response(RESULT_OK);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		if (!mProducts.containsKey(sku)) {
			return response(RESULT_ITEM_UNAVAILABLE);
		}
		if (mOwned.containsKey(sku)) {
			return response(RESULT_ITEM_ALREADY_OWNED);
		}
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
				.putExtra("productId", sku).putExtra("developerPayload", developerPayload);
		Bundle bundle = response(RESULT_OK);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, ++mRequests, screen, PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	/**
	 * 購入画面の答え(アクティビティに返るデータ)。RESPONSE_CODEが0なら支払い済み、それ以外はキャンセル。
	 */
	public Intent answerPurchaseScreen(Intent screen)
	{
		if (!mPaying) {
			return new Intent().putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
		}
		try {
			String sku = screen.getStringExtra("productId");
			// Purchase data lacks orderId, packageName and purchaseTime, which the real service
			// includes.
			JSONObject purchase = new JSONObject().put("productId", sku).put("purchaseState", 0)
					.put("developerPayload", screen.getStringExtra("developerPayload"))
					.put("purchaseToken", UUID.randomUUID().toString());
			mOwned.put(sku, purchase);
			String data = purchase.toString();
			return new Intent().putExtra("RESPONSE_CODE", RESULT_OK)
					.putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature(data));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> dataList = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (Map.Entry<String, JSONObject> owned : mOwned.entrySet()) {
			String data = owned.getValue().toString();
			skus.add(owned.getKey());
			dataList.add(data);
			signatures.add(signature(data));
		}
		Bundle bundle = response(RESULT_OK);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", dataList);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE", signatures);
		return bundle;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		for (Iterator<JSONObject> it = mOwned.values().iterator(); it.hasNext();) {
			if (it.next().optString("purchaseToken").equals(purchaseToken)) {
				it.remove();
				return RESULT_OK;
			}
		}
		return RESULT_ITEM_NOT_OWNED;
	}

	private static Bundle response(int code)
	{
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}

	/** 購入データのダイジェスト(鍵による署名ではない) */
	private static String signature(String data)
	{
		try {
			return Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(data.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
