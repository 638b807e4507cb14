/*
 * Unity(エンジン)の代役。本物のUnityは再現しない。
 * UnitySendMessageはUnityが受け取る内容(オブジェクト名、メソッド名、文字列)をログ(タグ"Unity")に書く。
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
	/** Unityが表示中のアクティビティ */
	public static Activity currentActivity;

	/**
	 * Unity側のオブジェクトのメソッドに文字列を送る。
	 */
	public static void UnitySendMessage(String gameObject, String methodName, String message)
	{
		// Only logs; no Unity object receives it.
		Log.i("Unity", gameObject + ": " + methodName + "(" + message + ")");
	}
}
