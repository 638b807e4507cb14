/*
 * Wraps the billing service binder. startSetup binds and reports through its listener once the
 * connection callback arrives. queryInventoryAsync and launchPurchaseFlow both call mService, so
 * they need that connection first. queryInventoryAsync posts a getPurchases call to the main
 * looper and builds an Inventory from the data list. launchPurchaseFlow opens the buy screen and
 * saves the request code and listener. The activity's onActivityResult must pass the result to
 * handleActivityResult, which reports it once. dispose unbinds and drops any pending listener.
 */
package jp.co.midazo.purchasetestunity.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * アプリ内課金サービスとのやり取り(セットアップ、所有アイテムの取得、購入フロー)を行うヘルパー。<br>
 * ※署名の検証は行わない。
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * Used for exceptions caught inside this helper; IabResult.isFailure counts it as a failure
	 * because only 0 is success.
	 */
	public static final int IABHELPER_ERROR = -1000;

	private static final String LOG_TAG = "IabHelper";
	private static final String IN_APP = "inapp";

	private final Context mContext;
	/**
	 * Runs queryInventoryAsync's work on the main thread after the current task, so its listener
	 * is called on the main thread and never before queryInventoryAsync returns.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;

	/**
	 * Null before the connection callback, after a disconnect and after dispose; a query or
	 * purchase then throws NullPointerException, which their catch blocks report as
	 * IABHELPER_ERROR.
	 */
	IInAppBillingService mService;
	ServiceConnection mServiceConn;

	/**
	 * 購入フローの結果を待っているリクエストコードとリスナー
	 */
	private int mRequestCode;
	/**
	 * Set just before the purchase screen starts; cleared when its result is handled, when the
	 * launch throws, and by dispose.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public IabHelper(Context context, String base64PublicKey){
		mContext = context.getApplicationContext();
	}

	public void enableDebugLogging(boolean enable){
		mDebugLog = enable;
	}

	private void logDebug(String msg){
		if (mDebugLog) {
			Log.d(LOG_TAG, msg);
		}
	}

	/**
	 * 課金サービスにバインドし、接続できたかどうかをリスナーに通知する
	 */
	public void startSetup(final OnIabSetupFinishedListener listener){
		logDebug("課金サービスのバインドを開始します!");
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name){
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service){
				mService = IInAppBillingService.Stub.asInterface(service);
				if (mService == null) {
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "課金サービスがありません!"));
				} else {
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "セットアップに成功しました!"));
				}
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// The package is required: since Android 5.0 bindService throws IllegalArgumentException
		// for an implicit intent.
		serviceIntent.setPackage("com.android.vending");
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "課金サービスにバインドできません!"));
		}
	}

	/**
	 * 課金サービスとの接続を解除する
	 */
	public void dispose(){
		logDebug("課金サービスのバインドを解除します!");
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/**
	 * 所有アイテムを取得し、後でメインスレッドからリスナーに通知する
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener){
		mHandler.post(new Runnable() {
			public void run(){
				Inventory inventory = new Inventory();
				IabResult result;
				try {
					// Passes API version 3, in-app type and no continuation token, and no returned
					// continuation token is followed, so only the first page of purchases is read.
					Bundle ownedItems = mService.getPurchases(3, mContext.getPackageName(), IN_APP, null);
					int response = ownedItems.getInt("RESPONSE_CODE");
					if (response == BILLING_RESPONSE_RESULT_OK) {
						ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						for (String purchaseData : purchaseDataList) {
							// A malformed entry throws JSONException, caught below: the result
							// becomes IABHELPER_ERROR, yet the listener still gets the entries
							// added before it.
							inventory.addPurchase(new Purchase(purchaseData));
						}
					}
					result = new IabResult(response, "所有アイテムの取得");
				} catch (Exception e) {
					result = new IabResult(IABHELPER_ERROR, "所有アイテムの取得中にエラーが発生しました! " + e);
				}
				logDebug(result.toString());
				listener.onQueryInventoryFinished(result, inventory);
			}
		});
	}

	/**
	 * 購入インテントを取得して購入画面を開く。開けない場合はすぐにリスナーへ失敗を通知する
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener){
		logDebug("購入フローを開始します! : " + sku);
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, IN_APP, "");
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "購入インテントを取得できません!"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Saved before the screen starts because the result arrives later through
			// handleActivityResult, which needs both to accept it.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(),
					0, 0, 0);
		} catch (Exception e) {
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_ERROR, "購入フローの開始中にエラーが発生しました! " + e), null);
		}
	}

	/**
	 * 購入フローの結果を処理する。このヘルパーの購入フローがそのリクエストコードを待っていなければfalseを返す
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data){
		// For example, after launchPurchaseFlow with 10001, a result for 10001 is handled here and
		// any other code returns false for the caller to handle.
		if (mPurchaseListener == null || requestCode != mRequestCode) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the callback so each flow reports once and the listener may start a new
		// flow.
		mPurchaseListener = null;

		String purchaseData = (data == null) ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
		// An OK result without INAPP_PURCHASE_DATA is also reported as user canceled (code 1), not
		// as an error.
		if (resultCode != Activity.RESULT_OK || purchaseData == null) {
			logDebug("購入がキャンセルされました!");
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "購入がキャンセルされました!"), null);
			return true;
		}
		Purchase purchase;
		try {
			purchase = new Purchase(purchaseData);
		} catch (JSONException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_ERROR, "購入データを解析できません! " + e), null);
			return true;
		}
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "購入が完了しました!"), purchase);
		return true;
	}
}
