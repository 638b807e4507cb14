package jp.co.midazo.snsplugin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * SNS投稿クラス
 */
public class CallSNS
{
	/**
	 * SNS投稿の種別
	 */
	public enum SNSKind
	{
		/** Twitter投稿 */
		TWITTER,
		/** LINEメッセージ投稿*/
		LINE_MESSAGE,
		/** LINE画像投稿 */
		LINE_IMAGE
	}

	/**
	 * Twitter投稿
	 * @param message 投稿メッセージ
	 * @param imagePath 画像パス
	 */
	public static void PostTwitter(String message, String imagePath)
	{
		Log.d("Native", "PostTwitterメソッドが呼ばれた");

		PostSNS(message, imagePath, SNSKind.TWITTER);
	}

	/**
	 * LINE（文字）投稿
	 * @param message 投稿メッセージ
	 */
	public static void PostLINEMessage(String message)
	{
		Log.d("Native", "PostLINEMessageメソッドが呼ばれた");

		// LINEはメッセージと画像の投稿が別になっているため、ここはパスを指定しない。
		PostSNS(message, "", SNSKind.LINE_MESSAGE);
	}

	/**
	 * LINE（画像）投稿
	 * @param imagePath 画像パス
	 */
	public static void PostLINEImage(String imagePath)
	{
		Log.d("Native", "PostLINEImageメソッドが呼ばれた");

		// Empty text, because LINE images are posted through a separate URI from messages.
		PostSNS("", imagePath, SNSKind.LINE_IMAGE);
	}

	/**
	 * SNS投稿
	 * @param message 投稿メッセージ
	 * @param imagePath 画像パス
	 * @param snsKind SNS種別
	 */
	private static void PostSNS(String message, String imagePath, SNSKind snsKind)
	{
		Log.d("Native", "PostSNSメソッドが呼ばれた");

		Intent snsIntent = new Intent();
		// Assumes Unity has set its current activity; it both builds and starts the intent.
		Activity currentActivity = UnityPlayer.currentActivity;

		// SNS投稿用アクティビティ設定
		snsIntent.setAction(Intent.ACTION_MAIN);
		// The explicit class name alone routes this intent to SNSActivity, so the action and type
		// below do not pick the receiver.
		snsIntent.setClassName(currentActivity, SNSActivity.class.getName());
		snsIntent.setType("image/png");
		// 投稿メッセージ
		snsIntent.putExtra(Intent.EXTRA_TEXT, message);
		// 投稿用画像パス
		snsIntent.putExtra(Intent.EXTRA_STREAM, imagePath);
		// SNS種別
		snsIntent.putExtra("SNSKind", snsKind);

		// Extra keys must match what SNSActivity reads.
		Log.d("Native", "Activityを呼び出す");
		currentActivity.startActivity(snsIntent);
	}
}
