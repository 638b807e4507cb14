/*
 * Receives the intent built by CallSNS, with the SNS kind, the text and the image path as extras.
 * It builds a share or view intent for that kind and looks for an installed activity whose package
 * starts with the target package name. It then launches that activity for a result. Each outcome
 * is reported to the Unity object through UnitySendMessage to OnTwitterResult, with "3" for not
 * installed, "4" for an exception, "0" for cancel and "1" otherwise, and the activity then
 * finishes.
 */
package jp.co.midazo.snsplugin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.net.URLEncoder;
import java.util.List;

/**
 * SNSプラグインアクティビティ
 */
public class SNSActivity extends Activity
{
	/** Twitterパッケージ名 */
	public static final String TWITTER_PACKAGE_NAME = "com.twitter.android"; 
	/** LINEパッケージ名 */
	public static final String LINE_PACKAGE_NAME = "jp.naver.line.android"; 
	/** コールバック先のUnity上のオブジェクト名 */
	public static final String UNITY_OBJECT_NAME = "SNSConnector";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Log.d("Native", "Activityを呼び出します。");

		// アクティビティ呼び出し
		CallActivity();
	}

	/**
	 * アクティビティ呼び出し
	 */
	public void CallActivity()
	{
		// Any exception is reported as "4", for example a missing SNSKind extra, where switching
		// on null throws, or an encoding failure.
		try
		{
			// SNS種別の取得
			CallSNS.SNSKind snsKind = (CallSNS.SNSKind)this.getIntent().getSerializableExtra("SNSKind");

			// Set in each enum branch; packageName is later used as a prefix, and isInstall
			// becomes true only on a match.
			Intent snsIntent = null;
			String packageName = "";
			boolean isInstall = false;

			// 投稿内容指定
			switch(snsKind)
			{
			// Twitter投稿
			case TWITTER:
				// The later setType call replaces image/png, so the lookup below resolves against
				// text/plain.
				Log.d("Native", "Twitterの呼び出しを開始");
				// SNS設定
				packageName = TWITTER_PACKAGE_NAME;
				// 投稿用インテント作成
				snsIntent = new Intent(Intent.ACTION_SEND);
				// 画像設定
				snsIntent.setType("image/png");
				// 文字
				snsIntent.putExtra(Intent.EXTRA_TEXT, this.getIntent().getStringExtra(Intent.EXTRA_TEXT));
				// 投稿用画像URI設定
				snsIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(this.getIntent().getStringExtra(Intent.EXTRA_STREAM)));
				// MIMEタイプをテキストに設定
				snsIntent.setType("text/plain");
				break;
			// LINEメッセージ投稿
			case LINE_MESSAGE:
				packageName = LINE_PACKAGE_NAME;
				String message = this.getIntent().getStringExtra(Intent.EXTRA_TEXT);
				//テキスト投稿
				snsIntent = new Intent();
				// URLEncoder uses form encoding, so "a b" is sent as "a+b".
				snsIntent.setAction(Intent.ACTION_VIEW);
				// メッセージはURI用にエンコード(UTF-8)して付ける。
				snsIntent.setData(Uri.parse("line://msg/text/" + URLEncoder.encode(message, "UTF-8")));
				break;
			// LINE画像投稿
			case LINE_IMAGE:
				packageName = LINE_PACKAGE_NAME;
				String imgFileName = this.getIntent().getStringExtra(Intent.EXTRA_STREAM);
				// 画像投稿
				snsIntent = new Intent();
				snsIntent.setAction(Intent.ACTION_VIEW);		
				// The path is appended without encoding.
				snsIntent.setData(Uri.parse("line://msg/image/" + imgFileName));
				break;
			// Returns without a callback or finish().
			default:
				return;
			}

			// 投稿アプリ存在確認
			PackageManager packageManager = getPackageManager();
			// MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT.
			List<ResolveInfo> attachableApps = packageManager.queryIntentActivities(snsIntent, PackageManager.MATCH_DEFAULT_ONLY);
			// The first resolved package that starts with packageName wins, so a longer name with
			// the same start also counts.
			for(ResolveInfo ri : attachableApps)
			{
				// パッケージ名で始まるものが見つかった場合、インストールされたとみなす。
				if(ri.activityInfo.packageName.startsWith(packageName))
				{
					// 外部アプリを指定
					snsIntent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
					// setClassName pins the intent to the matched activity, so no chooser is
					// shown.
					isInstall = true;
					break;
				}
			}
			// 投稿アプリインストールとみなした場合
			if(isInstall)
			{
				// onActivityResult ignores request code 1.
				Log.d("Native", "アプリがインストールされているため、アプリを呼び出します。");
				// SNS投稿アクティビティ呼び出し
				startActivityForResult(snsIntent, 1);
			}
			else
			{
				Log.d("Native", "アプリがインストールされていません。");
				// アプリ未インストールコールバック
				UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME, "OnTwitterResult", "3");
				// アクティビティ終了
				finish();
			}

		}
		catch(Exception e)
		{
			// エラーログ表示
			Log.e("Native", "SNS投稿でエラーが発生しました。エラー内容：" + e.getMessage());
			// エラーコールバック
			UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME, "OnTwitterResult", "4");
			// アクティビティ終了
			finish();
		}
	}

	/**
	 * Only RESULT_CANCELED counts as a cancel; every other result code is reported as a post.
	 */
	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// キャンセル
		if(resultCode == RESULT_CANCELED)
		{
			Log.d("Native", "投稿をキャンセルしました。");

			UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME, "OnTwitterResult", "0");
		}
		// 正常終了
		else
		{
			Log.d("Native", "投稿しました。");
			// This message is shown for every SNS kind, not only the first.
			Toast.makeText(this, "ツィートしました", Toast.LENGTH_SHORT).show();

			UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME, "OnTwitterResult", "1");
		}

		// アクティビティ終了
		finish();
	}
}
