/*
 * Runs under Robolectric and acts as both Unity and the device. It registers the in-process
 * InAppBillingService for the billing bind intent, installs fake posting apps and sets up
 * UnityPurchase. It then calls UnityPurchase's methods by name from the calls property. After each
 * call it drains the main looper, answers any new purchase screen through the store, and builds
 * and answers each SNSActivity that was started. UnityPurchaseTest and SNSPluginTest share the
 * static helpers, and messages reads back what UnityPlayer.UnitySendMessage logged.
 */
package jp.co.midazo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.midazo.purchasetestunity.UnityPurchase;
import jp.co.midazo.snsplugin.CallSNS;
import jp.co.midazo.snsplugin.SNSActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * 起動例: UnityとAndroid端末の役をする。
 * -Dstore="商品ID=値段,..."の課金サービスの代役と-Dinstalled="パッケージ名,..."のアプリを用意してUnityPurchaseを起動し、
 * -Dcalls="メソッド名|引数|...;..."をUnityと同じようにメソッド名で呼ぶ。呼ぶたびにAndroid側の処理
 * (メインスレッドの実行、購入画面の応答、SNSActivityの起動と投稿アプリの応答)を行う。
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		Map<String, String> products = new LinkedHashMap<String, String>();
		for (String product : System.getProperty("store", "").split(",")) {
			// Limit 2 keeps any later '=' in the price, so 'a=1=2' gives id 'a' and price '1=2';
			// entries without '=', including the empty default, are skipped.
			String[] idAndPrice = product.split("=", 2);
			if (idAndPrice.length == 2) {
				products.put(idAndPrice[0], idAndPrice[1]);
			}
		}
		// Registered before the activity is built, because setup() already makes the bind call.
		InAppBillingService store = bindBillingService(products);
		for (String app : System.getProperty("installed", "").split(",")) {
			if (!app.isEmpty()) {
				installApp(app);
			}
		}
		ActivityController<UnityPurchase> controller = Robolectric.buildActivity(UnityPurchase.class).setup();
		UnityPurchase activity = controller.get();
		for (String call : System.getProperty("calls", "").split(";")) {
			if (call.isEmpty()) {
				continue;
			}
			// Limit -1 keeps trailing empty strings, so 'Foo|' passes one empty argument; parts[0]
			// is the method name.
			String[] parts = call.split("\\|", -1);
			// Compared by identity below to tell whether this call opened a new purchase screen.
			ShadowActivity.IntentSenderRequest before = shadowOf(activity).getLastIntentSenderRequest();
			System.out.println("Unity -> " + call);
			System.out.println("戻り値: " + callByName(activity, parts[0], Arrays.copyOfRange(parts, 1, parts.length)));
			// Runs queued main-thread work, such as a posted inventory query, before the responses
			// are checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (shadowOf(activity).getLastIntentSenderRequest() != before) {
				answerPurchaseScreen(activity, store);
			}
			// Drains every started intent; only SNSActivity starts are built and answered, with
			// RESULT_OK.
			for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null;) {
				System.out.println("起動されたインテント: " + started.toUri(0));
				if (new ComponentName(activity, SNSActivity.class).equals(started.getComponent())) {
					answerPostingApp(Robolectric.buildActivity(SNSActivity.class, started).setup().get(), Activity.RESULT_OK);
				}
			}
		}
		controller.destroy();
	}

	/** Unityと同じようにメソッド名で呼ぶ(UnityPurchaseのメソッド、なければCallSNSのstaticメソッド) */
	private static Object callByName(UnityPurchase activity, String name, Object[] args) throws Exception {
		for (Class<?> type : new Class<?>[] {UnityPurchase.class, CallSNS.class}) {
			for (Method method : type.getDeclaredMethods()) {
				// The first match by name and argument count wins, and getDeclaredMethods has no
				// fixed order, so same-count overloads are ambiguous; for a static CallSNS method
				// invoke ignores the activity.
				if (method.getName().equals(name) && method.getParameterCount() == args.length) {
					method.setAccessible(true);
					return method.invoke(activity, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** Google Playの課金サービスの代役をバインド先として登録する */
	public static InAppBillingService bindBillingService(Map<String, String> products) {
		Application app = RuntimeEnvironment.getApplication();
		InAppBillingService store = new InAppBillingService(app, products);
		// Must match the action and package the bind call uses, or the shadow routes nothing to
		// the store.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", InAppBillingService.class.getName()), store);
		return store;
	}

	/** 最後に開かれた購入画面の応答をアクティビティに返す */
	public static void answerPurchaseScreen(Activity activity, InAppBillingService store) {
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		// The saved intent is the screen intent the store built in getBuyIntent, carrying the
		// product ID and payload.
		Intent data = store.answerPurchaseScreen(shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent());
		System.out.println("購入画面の応答: " + data.getExtras());
		// RESPONSE_CODE 0 becomes RESULT_OK; any other code, or none (default 1), becomes
		// RESULT_CANCELED.
		shadowOf(activity).callOnActivityResult(request.requestCode,
				data.getIntExtra("RESPONSE_CODE", 1) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
	}

	/** SNSActivityが投稿アプリを起動して待っていれば、そのアプリの応答を返す(起動されたインテントを返す) */
	public static Intent answerPostingApp(SNSActivity sns, int resultCode) {
		// An SNSActivity that already finished during setup started no app, so there is nothing to
		// answer.
		if (sns.isFinishing()) {
			return null;
		}
		Intent posted = shadowOf(sns).getNextStartedActivityForResult().intent;
		// Delivers resultCode with an empty data Intent to SNSActivity's onActivityResult.
		shadowOf(sns).receiveResult(posted, resultCode, new Intent());
		return posted;
	}

	/** SNSActivityが送るもの(text/plainのSEND、lineスキームのVIEW)を受けるアプリをインストールする */
	public static void installApp(String packageName) throws Exception {
		ComponentName component = new ComponentName(packageName, packageName + ".PostActivity");
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND, "text/plain");
		IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
		view.addDataScheme("line");
		ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		packageManager.addActivityIfNotPresent(component);
		for (IntentFilter filter : new IntentFilter[] {send, view}) {
			// Implicit startActivity only resolves activities whose filters include
			// CATEGORY_DEFAULT.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			packageManager.addIntentFilterForActivity(component, filter);
		}
	}

	/** Unityのオブジェクトが受け取ったメッセージ("メソッド名(文字列)") */
	public static List<String> messages(String gameObject) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			if (item.msg.startsWith(gameObject + ": ")) {
				// Strips the object name plus ': ', so 'SNSConnector: OnTwitterResult(1)' becomes
				// 'OnTwitterResult(1)'.
				messages.add(item.msg.substring(gameObject.length() + 2));
			}
		}
		return messages;
	}
}
