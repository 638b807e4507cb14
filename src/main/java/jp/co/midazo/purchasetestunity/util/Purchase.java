/*
 * Keeps a purchase JSON string and parses only productId up front, so bad JSON or a missing
 * productId throws JSONException from the constructor.
 */
package jp.co.midazo.purchasetestunity.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 購入情報(課金サービスが返す購入データのJSON)。
 */
public class Purchase {
	private final String mOriginalJson;
	private final String mSku;

	public Purchase(String jsonPurchaseInfo) throws JSONException{
		mOriginalJson = jsonPurchaseInfo;
		mSku = new JSONObject(jsonPurchaseInfo).getString("productId");
	}

	public String getSku(){
		return mSku;
	}

	public String toString(){
		return "Purchase: " + mOriginalJson;
	}
}
