/*
 * UnityのUnityPlayerActivityの代役。ただのActivityで、作成時にUnityPlayer.currentActivityを設定する。
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Unlike Unity, no UnityPlayer view is created.
		UnityPlayer.currentActivity = this;
	}
}
