/*
 * Maps product ID to the Purchase built from getPurchases data; only this package can add entries,
 * and a repeated ID keeps the later purchase.
 */
package jp.co.midazo.purchasetestunity.util;

import java.util.HashMap;
import java.util.Map;

/**
 * ユーザーが所有しているアイテムの一覧。
 */
public class Inventory {
	/**
	 * プロダクトID -> 購入情報
	 */
	private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	/**
	 * 指定したプロダクトIDのアイテムを所有しているか判断する
	 */
	public boolean hasPurchase(String sku){
		return mPurchaseMap.containsKey(sku);
	}

	void addPurchase(Purchase purchase){
		mPurchaseMap.put(purchase.getSku(), purchase);
	}
}
