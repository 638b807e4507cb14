/*
 * Bridges a Unity game and the platform's in-app billing service by acting as the game's activity.
 * onCreate binds the billing service and starts an IabHelper. Unity then calls the public API
 * methods to look up products, start a purchase, consume purchases and clear unconsumed ones.
 * Results go back to Unity only through UnitySendMessage calls to one scene object, naming the
 * Unity method to run. mService is filled asynchronously by the connection callback, so every API
 * method needs the binding to have completed, and the static mProductName set in
 * PurchaseProductAPI is what the helper listeners compare against.
 */
package jp.co.midazo.purchasetestunity;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;

import jp.co.midazo.purchasetestunity.util.IabHelper;
import jp.co.midazo.purchasetestunity.util.IabResult;
import jp.co.midazo.purchasetestunity.util.Inventory;
import jp.co.midazo.purchasetestunity.util.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unityにてアプリ内課金を実装するための橋渡し用クラス。
 */
public class UnityPurchase extends UnityPlayerActivity{
	/**
	 * ログ出力用
	 */
	private final String LOG_TAG = "Native";

	/**
	 * アプリ内アイテムの商品タイプ
	 */
	private final String IN_APP = "inapp";

	/**
	 * ユーザープレミアムアップグレードの判断
	 */
	private boolean mIsPremium = false;

	/**
	 * ユーザー課金の判断。
	 */
	private boolean mIsSubscriber = false;

	/**
	 * Key handed to IabHelper when it is created in setupBilling.
	 */
	private static final String BILLING_PUBLIC_KEY = "YOUR_BILLING_PUBLIC_KEY";
	/**
	 * Request code used to launch the buy intent, both directly and through IabHelper;
	 * onActivityResult rejects a result that carries any other code.
	 */
	private static final int REQUEST_CODE_PURCHASE_PREMIUM = 20062006;

	/**
	 * ユーザーの購入するアイテムのプロダクトID
	 */
	private static final String SKU_PREMIUM = "purchase_test_product_1";

	/**
	 * ユーザーの購入とキャンセルの結果を判断するヘルパー。
	 */
	private IabHelper mBillingHelper;

	/**
	 * アプリ内課金サービスのインターフェース
	 */
	IInAppBillingService mService;

	/**
	 * Static reference to the activity, set in onCreate and replaced by each later onCreate.
	 */
	public static Context mContext;

	/**
	 * 使用するコンポーネントのパッケージ名
	 */
	private static final String PACKAGE_NAME = "jp.co.midazo.mamemame.android";

	/**
	 * 使用する商品のID。
	 */
	private static String mProductName;

	/**
	 * UnityObjectのオブジェクト名文字列
	 */
	private static final String UNITY_OBJECT = "SceneObjects/Managers/SceneManager";
	/**
	 * Unity method name used to show diagnostic text such as product ids, prices and raw purchase
	 * data.
	 */
	private static final String UNITY_DISPLAY_LOG = "DisplayLog";
	/**
	 * Unity側で購入がキャンセルされた時の処理を呼び出すためのメソッド名文字列
	 */
	private static final String UNITY_CANCEL_PURCHASE = "CancelPurchase";

	/**
	 * Unity側で購入処理に失敗した時の処理を呼び出すためのメソッド名文字列
	 */
	private static final String UNITY_FAILED_PURCHASE = "FailedPurchaseProduct";
	/**
	 * Unity側で商品情報取得に失敗した時の処理を呼び出すためのメソッド名文字列
	 */
	private static final String UNITY_FAILED_GET_INFO = "FailedGetProductInfo";
	/**
	 * Unity側で購入を検証するためのメソッド名文字列
	 */
	private static final String UNITY_VERIFY_PURCHASE = "VerifyPurchase";
	/**
	 * Unity側にアイテム消化の完了を通知するためのメソッド名文字列
	 */
	private static final String UNITY_COMPLETE_CONSUME = "CompleteConsumePurchase";
	/**
	 * Unity側にアイテム消化の失敗を通知するためのメソッド名文字列
	 */
	private static final String UNITY_FAILED_CONSUME = "FailedConsumePurchase";

	/**
	 * アクティビティを作成
	 */
	protected void onCreate(Bundle savedInstanceState){
		Log.d(LOG_TAG, "onCreateを開始します!");

		super.onCreate(savedInstanceState);
		mContext = this;

		//課金サーバーのバインド,
		StartBindService();

		//Billingのセットアップ
		setupBilling();
		// Both the binding and the helper setup are asynchronous, so mService and the inventory
		// state may still be unset when onCreate returns.
		Log.d(LOG_TAG, "onCreateが完了しました!");
	}

	/**
	 * アクティビティが破棄された時の処理
	 */
	@Override
	protected void onDestroy(){
		Log.d(LOG_TAG, "onDestroyを開始します!");
		super.onDestroy();
		// Releases the binding made in StartBindService before the helper is disposed.
		if(mServiceConn != null){
			unbindService(mServiceConn);
		}
		tearDownBilling();

		Log.d(LOG_TAG, "onDestroyが完了しました!");
	}

	/**
	 * 課金サーバーへのバインドを行う
	 */
	private void StartBindService(){
		try {
			Log.d(LOG_TAG, "サービスのバインドを開始します!");
			//Google Play
			Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			// Restricting the intent to the store package makes it explicit; this only requests
			// the bind, and mService is set later in onServiceConnected.
			serviceIntent.setPackage("com.android.vending");
			bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
			Log.d(LOG_TAG, "サービスのバインドが完了しました!");
		} catch (Exception e) {
			// Only a thrown exception reaches here; mService then stays null and each API method
			// that uses it ends in its catch block.
			Log.d(LOG_TAG, "サービスのバインドに失敗しました!以後処理を行うことができません!");
		}
	}

	/**
	 * 課金サーバーへのバインドを解除する場合に処理
	 */
	private void EndBindService(){
		try {
			Log.d(LOG_TAG, "サービスのバインドを解除します!");
			// Unbinding only when mService is set skips the case where the connection never came
			// up.
			if (mService != null) {
				unbindService(mServiceConn);
			}
			Log.d(LOG_TAG, "サービスのバインド解除が完了しました!");
		} catch (Exception e) {
		}
	}

	/**
	 * 非同期で課金サーバーからの応答を受け取る用のコネクションインスタンス
	 */
	ServiceConnection mServiceConn = new ServiceConnection() {
		/**
		 * サービスの接続が切断された場合の処理
		 */
		@Override
		public void onServiceDisconnected(ComponentName name){
			// After this, API calls hit a NullPointerException that their generic catch blocks
			// handle, instead of calling a dead binder.
			mService = null;
		}

		/**
		 * サービスに接続した時の処理
		 */
		@Override
		public void onServiceConnected(ComponentName name, IBinder service){
			// Wraps the raw binder in the AIDL proxy; from here on the billing methods can be
			// called.
			mService = IInAppBillingService.Stub.asInterface(service);
		}
	};

	/**
	 * UnityObjectから呼び出されるメソッドAPI(商品情報取得)
	 * @param productId
	 * @throws RemoteException
	 * @throws JSONException
	 */
	public void GetProductInfoAPI(String productId) throws RemoteException, JSONException{
		// Public entry point for Unity; GetProductInfo catches every exception itself, so none of
		// the declared ones actually propagate.
		GetProductInfo(productId);
	}

	/**
	 * 引数に存在する商品ID文字列をもとに該当される商品の情報を取得する。<br>
	 * ※引数には複数の商品ID文字列を指定可能。
	 */
	private void GetProductInfo(String productList){
		try {
			Log.d(LOG_TAG, "商品情報取得処理を開始します!");
			//引数で受け取った文字列をコンマでスプリット
			String[] splitList = productList.split(",", 0);
			Log.d(LOG_TAG, "引数の文字列を分割しました!");
			//クエリーのリストを作成
			ArrayList<String> skuList = new ArrayList<String>();

			if(splitList != null){
				for(int i = 0; i < splitList.length; i++){
					skuList.add(splitList[i]);
					Log.d(LOG_TAG, String.valueOf(i) + "番目 : " + splitList[i]);
				}
				Bundle querySkus = new Bundle();
				querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

				// Queries details for the listed SKUs of type inapp through billing API version 3;
				// if the service is not yet bound, the null mService exception lands in the last
				// catch.
				Bundle skuDetails = mService.getSkuDetails(3, PACKAGE_NAME, IN_APP, querySkus);
				String itemName = "";
				String itemPrice = "";
				int response = skuDetails.getInt("RESPONSE_CODE");
				// Response code 0 means success; any other code is reported to Unity as
				// FailedPurchaseProduct.
				if (response == 0) {
					ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
					for (String thisResponce : responseList) {
						Log.d(LOG_TAG, "ResponceTest");
						// Builds a comma-separated id list, so ids p1 and p2 give "p1,p2"; prices
						// are appended with no separator.
						if(itemName != ""){
							itemName += ",";
						}
						JSONObject o = new JSONObject(thisResponce);
						itemName += o.getString("productId");
						itemPrice += o.getString("price");
					}
					Log.d(LOG_TAG, "UnityObjectstring:" + UNITY_OBJECT + "    itemName:" + itemName);
					//Unity側に戻す処理(多分１つなのでString,また複数の場合はコンテナオブジェクトにセットして戻す)
					UnityPlayer.UnitySendMessage(UNITY_OBJECT, "HandleGetAvailableProductIDs", itemName);
					UnityPlayer.UnitySendMessage(UNITY_OBJECT, UNITY_DISPLAY_LOG, "商品名 : " + itemName);
					UnityPlayer.UnitySendMessage(UNITY_OBJECT, UNITY_DISPLAY_LOG, "値段 : " + itemPrice);
					Log.d(LOG_TAG, "    Unityにメッセージを送りました!");

					Log.d(LOG_TAG, "Unity側の購入開始処理を呼び出します。");
					// A successful lookup chains straight into the Unity purchase start, passing
					// the same id string that was just reported.
					UnityPlayer.UnitySendMessage(UNITY_OBJECT, "StartPurchaseProduct", itemName);
					Log.d(LOG_TAG, "商品情報取得処理が完了しました!");
				} else {
					Log.d(LOG_TAG, "通信に失敗しました!");
					UnityPlayer.UnitySendMessage(UNITY_OBJECT, UNITY_FAILED_PURCHASE, "");
				}
			}else{
				Log.d(LOG_TAG, "商品名が空のため、情報取得を中断します!");
				//購入処理を中断するようにUnity側へメッセージを送る。
				UnityPlayer.UnitySendMessage(UNITY_OBJECT, UNITY_FAILED_GET_INFO, "引数が空です!");
			}
		}catch (RemoteException e) {
			Log.d(LOG_TAG, "商品情報取得中にエラーが発生しました!エラー内容は以下となります!");
			Log.e(LOG_TAG, e.toString());
			// 購入処理を中断するようにUnity側へメッセージを送る。
			UnityPlayer.UnitySendMessage(UNITY_OBJECT, UNITY_FAILED_PURCHASE, "");
		}catch (JSONException e) {
			Log.d(LOG_TAG, "商品情報取得中にエラーが発生しました!エラー内容は以下となります!");
			Log.e(LOG_TAG, e.toString());
			// 購入処理を中断するようにUnity側へメッセージを送る。
			UnityPlayer.UnitySendMessage(UNITY_OBJECT, UNITY_FAILED_PURCHASE, "");
		}catch (Exception e) {
			Log.d(LOG_TAG, "商品情報取得中にエラーが発生しました!エラー内容は以下となります!");
			Log.e(LOG_TAG, e.toString());
			// 購入処理を中断するようにUnity側へメッセージを送る。
			UnityPlayer.UnitySendMessage(UNITY_OBJECT, UNITY_FAILED_PURCHASE, "");
		}
	}

	/**
	 * ビリングの初期設定。
	 */
	private void setupBilling(){
		Log.d(LOG_TAG, "setupBillingを開始します!");

		// The helper is created here; its setup finishes asynchronously and then queries the
		// inventory through mGotInventoryListener.
		mBillingHelper = new IabHelper(this, BILLING_PUBLIC_KEY);
		mBillingHelper.enableDebugLogging(true);

		mBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener(){
			public void onIabSetupFinished(IabResult result) {
				Log.d(LOG_TAG, "  Billingのセットアップが完了しました!");
				if (!result.isFailure()) {
					// The inventory is queried only after a successful setup; a failed setup
					// leaves mIsPremium at false.
					mBillingHelper.queryInventoryAsync(mGotInventoryListener);
				} else {
					Log.d(LOG_TAG, "  Billingのセットアップが失敗していました!");
					Log.d(LOG_TAG, "setupBillingが完了しました!(失敗)");
				}
			}
		});
		Log.d(LOG_TAG, "setupBillingが完了しました!");
	}

	/**
	 * ユーザーがヘルパーを解除する為の処理
	 */
	private void tearDownBilling(){
		if(mBillingHelper != null){
			mBillingHelper.dispose();
		}
		mBillingHelper = null;
	}

	/**
	 * 購入に関するレスポンス処理
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(LOG_TAG, "購入の完了処理を開始します!");

		// The helper sees the result first; only when it does not claim the result does this
		// method parse the purchase itself.
		if (!mBillingHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);

			// インテントがnullだった場合は購入失敗として扱う
			if (data == null) {
				Log.d(LOG_TAG, "異常なデータです!処理を中断します!");
				UnityPlayer.UnitySendMessage(UNITY_OBJECT, UNITY_FAILED_PURCHASE, "");
				return;
			}

			//報告されたリクエストコードが購入のものと一致するか判断
			if (REQUEST_CODE_PURCHASE_PREMIUM != requestCode) {
				Log.e(LOG_TAG, "異常なリクエストコードです!処理を中断します!");
				UnityPlayer.UnitySendMessage(UNITY_OBJECT, UNITY_FAILED_PURCHASE, "");
				return;
			}

			//購入データのJSONを解析
			try {
				String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				// A missing or empty purchase data extra counts as a user cancel and is sent as
				// CancelPurchase, which is distinct from the failure message used above.
				if (purchaseData == null || purchaseData.length() == 0) {
					Log.d(LOG_TAG, "購入処理がキャンセルされました!処理を中断します!");
					UnityPlayer.UnitySendMessage(UNITY_OBJECT, UNITY_CANCEL_PURCHASE, "");
					return;
				}

				String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
				JSONObject jo = new JSONObject(purchaseData);
				// A missing key throws JSONException, which is only logged, so Unity receives no
				// message on that path.
				int purchaseStatus = jo.getInt("purchaseState");
				String purchaseItemId = jo.getString("productId");
				String purchaseDeveloperPayload = jo.getString("developerPayload");
				String purchaseToken = jo.getString("purchaseToken");

				//購入成功時にはステータスが0のはず
				if (purchaseStatus == 0){
					Log.d(LOG_TAG, "  購入が完了したため,Unity側にPurchaseTokenを送ります");
					UnityPlayer.UnitySendMessage(UNITY_OBJECT, "SavePurchaseData", purchaseData);
					UnityPlayer.UnitySendMessage(UNITY_OBJECT, "SaveDataSignature", dataSignature);
					UnityPlayer.UnitySendMessage(UNITY_OBJECT, "SavePurchaseToken", purchaseToken);
					UnityPlayer.UnitySendMessage(UNITY_OBJECT, "DebugMail", "");

					//アイテムの消化処理
					this.ConsumeProductAPI(purchaseToken);

					//Unity側にレシートの検証を依頼する。
					UnityPlayer.UnitySendMessage(UNITY_OBJECT, "CheckReceipt", "");
				}else{
					Log.d(LOG_TAG, "  購入拒否(キャンセル,拒否)されたため、Unity側のキャンセル処理を呼び出します");
					UnityPlayer.UnitySendMessage(UNITY_OBJECT, UNITY_FAILED_PURCHASE, "");
				}
			}
			catch (JSONException e){
				Log.e(LOG_TAG, "catchに入ってしまいました...");
				return;
			}
		} else {
			// Reached when the helper handled the result itself.
			Log.d(LOG_TAG, "  コードが異なるため、処理を行いません!");
		}
		Log.d(LOG_TAG, "onActivityResultが完了しました!");
	}

	/**
	 * インベントリが準備完了した時の処理
	 */
	private IabHelper.QueryInventoryFinishedListener mGotInventoryListener =
		new IabHelper.QueryInventoryFinishedListener() {
			public void onQueryInventoryFinished(IabResult result, Inventory inventory){
				Log.d("billing", "onQueryInventoryFinishedを開始します!");
				if (result.isFailure()) {
					Log.d(LOG_TAG, "  onQueryInventoryFinishedが失敗していました!");
					Log.d(LOG_TAG, "onQueryInventoryFinishedが完了しました!(失敗)");
				} else {
					Log.d("billing", "  onQueryInventoryFinishedが成功しました!.");
					// mIsPremium reflects whichever id the static mProductName holds at this
					// moment; only PurchaseProductAPI assigns it.
					mIsPremium = inventory.hasPurchase(mProductName);

					Log.d("billing", "User is " + (mIsPremium ? "PREMIUM" : "NOT PREMIUM"));
					Log.d("billing", "onQueryInventoryFinishedが完了しました!");
				}
		}
	};

	/**
	 * インテントによる購入にてユーザーが購入処理を決定した際の処理
	 */
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener =
		new IabHelper.OnIabPurchaseFinishedListener() {
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				Log.d("billing", "Purchase finished: " + result + ", purchase: " + purchase);

				if (!result.isFailure()) {
					Log.d("billing", "Purchase successful.");
					// A successful purchase of any other SKU resets mIsPremium to false.
					if (purchase.getSku().equals(mProductName)) {
						Log.d("billing", "Purchase is premium upgrade. Congratulating user.");
						mIsPremium = true;
					} else {
						mIsPremium = false;
					}
				}
			}
	};

	/**
	 * Returns the flag kept by the inventory and purchase listeners; it stays false until one of
	 * them sets it.
	 */
	protected boolean isPremiumUser(){
		Log.d(LOG_TAG, "isPremiumUserを通りました!");
		return mIsPremium;
	}

	protected boolean isSubscriber(){
		Log.d(LOG_TAG, "isSubcriberを通りました!");
		return mIsSubscriber;
	}

	protected void requestBilling(){
		Log.d(LOG_TAG, "requestBillingを通りました!");
		// Uses the id last stored by PurchaseProductAPI and the shared request code, so the result
		// comes back through onActivityResult, where the helper can route it to
		// mPurchaseFinishedListener.
		mBillingHelper.launchPurchaseFlow(this, mProductName, REQUEST_CODE_PURCHASE_PREMIUM, mPurchaseFinishedListener);
	}

	protected void requestSubscriptionBilling(){
	}

	/**
	 * ストアのアプリ詳細ページを開き、ユーザーにサブスクリプションのキャンセルを行ってもらう。
	 */
	protected void cancelSubscription(){
		Log.d(LOG_TAG, "cancelSubscriptionを通りました!");

		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + PACKAGE_NAME));
		startActivity(intent);
	}

	/*****************************************************************************************
	 ******************************UNITY APIの定義**********************************************
	 *****************************************************************************************/

	/**
	 * UnityObjectから呼び出されるメソッドAPI(商品ID指定による購入処理)
	 */
	public void PurchaseProductAPI(String productId){
		Log.d(LOG_TAG, "購入処理の呼び出しを開始します!");
		try {
			//購入する商品を指定して、購入IDを作成
			mProductName = productId;
			Log.d(LOG_TAG, "商品名を保存：" + mProductName);
			// Requests a buy intent for an inapp product through API version 3; the last argument
			// is passed as the developer payload.
			Bundle buyIntentBundle = mService.getBuyIntent(3, PACKAGE_NAME, productId, IN_APP, "uodjfhsjdf");
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

			// A null intent is logged as the item already being owned; Unity gets no callback in
			// that case.
			if (pendingIntent == null) {
				Log.d(LOG_TAG, "現在該当アイテムを所有しています!消化してから行ってください!");
			} else { 
				// Launches the purchase UI with REQUEST_CODE_PURCHASE_PREMIUM and zero flags; the
				// outcome arrives in onActivityResult.
				startIntentSenderForResult(pendingIntent.getIntentSender(),
						REQUEST_CODE_PURCHASE_PREMIUM, new Intent(),
						0,
						0,
						0);
				Log.d(LOG_TAG, "購入処理の呼び出しが完了しました!");
			}
		} catch (RemoteException e) {
			// Errors in this method are only logged; Unity receives no failure message.
			Log.d(LOG_TAG, "購入処理呼び出し中にエラーが発生しました!エラー内容は以下となります!");
			Log.e(LOG_TAG, e.toString());
		} catch (IntentSender.SendIntentException e) {
			Log.d(LOG_TAG, "購入処理呼び出し中にエラーが発生しました!エラー内容は以下となります!");
			Log.e(LOG_TAG, e.toString());
		} catch (Exception e) {
			Log.d(LOG_TAG, "購入処理呼び出し中にエラーが発生しました!エラー内容は以下となります!");
			Log.e(LOG_TAG, e.toString());
		}
	}
	/**
	 * ConsumeProductAPI(アイテム消化を行うAPI)
	 */
	public void ConsumeProductAPI(String purchaseToken){
		// Consumption is a synchronous binder call; any exception, including one from a null
		// mService, sends FailedConsumePurchase instead of CompleteConsumePurchase.
		try {
			//アイテムの消化を行う！
			mService.consumePurchase(3, PACKAGE_NAME, purchaseToken);
			//Unity側に消化処理が完了した通知を送る
			UnityPlayer.UnitySendMessage(UNITY_OBJECT, UNITY_COMPLETE_CONSUME, "");
			Log.d(LOG_TAG, "アイテム消化処理が完了しました!");
		}catch (RemoteException e) {
			UnityPlayer.UnitySendMessage(UNITY_OBJECT, UNITY_FAILED_CONSUME, "");
			Log.d(LOG_TAG, "アイテム消化処理中にエラーが発生しました!エラー内容は以下となります!");
			Log.e(LOG_TAG, e.toString());
		}catch (Exception e) {
			UnityPlayer.UnitySendMessage(UNITY_OBJECT, UNITY_FAILED_CONSUME, "");
			Log.d(LOG_TAG, "アイテム消化処理中にエラーが発生しました!エラー内容は以下となります!");
			Log.e(LOG_TAG, e.toString());
		}
	}

	/**
	 * (未消化アイテムの有無確認処理)
	 * 購入可能アイテムを確認する際に未消化のアイテムがないか確認し、あれば消化する
	 */
	public void CheckAlreadyPurchasedItemAPI(){
		try {
			//INAPPの場合
			Log.d(LOG_TAG, "未消化アイテムが存在しないか確認を行います");
			// Lists the owned inapp purchases; the null continuation token requests the first page
			// of results.
			Bundle ownedItems = mService.getPurchases(3, PACKAGE_NAME, "inapp", null);
			int response = ownedItems.getInt("RESPONSE_CODE");
			if(response == 0){
				Log.d(LOG_TAG, "未消化アイテムの確認成功");

				ArrayList<String> ownedSkus =
						ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				ArrayList<String> purchaseDataList =
						ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatureList =
						ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE");
				String continuationToken =
						ownedItems.getString("INAPP_CONTINUATION_TOKEN");
				// The three lists are index-aligned, so entry i of each describes the same
				// purchase; a null list or entry becomes an empty string.
				if(purchaseDataList != null){
					for(int i = 0; i < purchaseDataList.size(); i++){
						Log.d(LOG_TAG, "  for文の" + i + "周目");
						String purchaseData = "";
						String signatureStr = "";
						String itemNameStr = "";
						if(purchaseDataList != null && purchaseDataList.get(i) != null){
							purchaseData = purchaseDataList.get(i).toString();
						}
						if(signatureList != null && signatureList.get(i) != null){
							signatureStr = signatureList.get(i).toString();
						}
						if(ownedSkus != null && ownedSkus.get(i) != null){
							itemNameStr = ownedSkus.get(i).toString();
						}
						UnityPlayer.UnitySendMessage(UNITY_OBJECT, UNITY_DISPLAY_LOG, purchaseData + ",\n" + signatureStr + ",\n" + itemNameStr);

						//未消化アイテムがあるため、アイテム消化を行う
						Log.d(LOG_TAG, "  未消化アイテムが存在しましたので、消化を実行します!");
						// If the data entry was null, purchaseData stays empty and parsing throws
						// JSONException. The catch below then ends the whole loop without sending
						// the completion message.
						JSONObject json = new JSONObject(purchaseData);
						String purchaseToken = json.getString("purchaseToken");

						//アイテム消化処理を呼び出す。
						ConsumeProductAPI(purchaseToken);
					}
					//未消化商品の存在確認が終わったため、チェック完了のメソッドをUnity側にコールする
					Log.d(LOG_TAG, "未消化アイテムの確認が完了しました!");
					Log.d(LOG_TAG, "Unity側で有効な商品ID取得の準備開始");
					// Sent once after every owned item has been passed to ConsumeProductAPI,
					// including when the list was empty.
					UnityPlayer.UnitySendMessage(UNITY_OBJECT, "ConsumedCompleteCheckProduct", "");
				}else{
					Log.d(LOG_TAG, "データが存在しません!処理を終了します!");
				}
			}else{
				// A non-zero response reports FailedPurchaseProduct to Unity, the same message
				// used for purchase failures.
				Log.d(LOG_TAG, "未消化アイテムの確認に失敗しました。");
				//エラーメッセージでUnity側に処理を返す
				UnityPlayer.UnitySendMessage(UNITY_OBJECT, "FailedPurchaseProduct", "");
			}
		}catch (Exception e) {
			// Exceptions here, including one from a null mService, are only logged, so Unity gets
			// no reply.
			Log.e(LOG_TAG, "未消化アイテムの存在確認中にエラーが発生しました!エラー内容は以下となります!");
			Log.e(LOG_TAG, e.toString());
		}
	}
}
