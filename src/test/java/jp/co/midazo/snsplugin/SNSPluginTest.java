/*
 * Checks how CallSNS posts through SNSActivity. Each test installs posting apps as needed and
 * calls a CallSNS static method. It builds the SNSActivity started from the UnityPurchase set up
 * before each test and answers it as the posting app. It then compares the results sent to
 * SNSConnector, the toasts and the intent the app received.
 */
package jp.co.midazo.snsplugin;

import static jp.co.midazo.UnityHostExample.answerPostingApp;
import static jp.co.midazo.UnityHostExample.installApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.Arrays;

import jp.co.midazo.UnityHostExample;
import jp.co.midazo.purchasetestunity.UnityPurchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SNSPluginTest {
	private UnityPurchase unity;

	@Before
	public void startUnity() {
		unity = Robolectric.buildActivity(UnityPurchase.class).setup().get();
	}

	/** CallSNSが起動したSNSActivityを起動する */
	private SNSActivity launched() {
		return Robolectric.buildActivity(SNSActivity.class, shadowOf(unity).getNextStartedActivity()).setup().get();
	}

	private static void assertResults(String... results) {
		String[] expected = new String[results.length];
		for (int i = 0; i < results.length; i++) {
			// Each expected result is wrapped as OnTwitterResult(...), the method name the LINE
			// posts use too.
			expected[i] = "OnTwitterResult(" + results[i] + ")";
		}
		assertEquals(Arrays.asList(expected), UnityHostExample.messages("SNSConnector"));
	}

	@Test
	public void twitterPostGoesToInstalledAppAndIsPosted() throws Exception {
		installApp("com.twitter.android");
		CallSNS.PostTwitter("Score 100", "/sdcard/shot.png");
		SNSActivity sns = launched();
		// The posted intent resolves to the installed package because installApp gave it matching
		// SEND and VIEW filters.
		Intent posted = answerPostingApp(sns, Activity.RESULT_OK);
		assertEquals("com.twitter.android", posted.getComponent().getPackageName());
		assertEquals(Intent.ACTION_SEND, posted.getAction());
		assertEquals("text/plain", posted.getType());
		assertEquals("Score 100", posted.getStringExtra(Intent.EXTRA_TEXT));
		assertResults("1");
		assertEquals("ツィートしました", ShadowToast.getTextOfLatestToast());
		// After the app answers, SNSActivity finishes.
		assertTrue(sns.isFinishing());
	}

	@Test
	public void lineMessageIsEncodedAndCancelAnswersZero() throws Exception {
		installApp("jp.naver.line.android");
		CallSNS.PostLINEMessage("Score 100 #mamemame?%");
		SNSActivity sns = launched();
		Intent posted = answerPostingApp(sns, Activity.RESULT_CANCELED);
		// Form-encoded: a space becomes '+', '#' becomes '%23', '?' becomes '%3F' and '%' becomes
		// '%25'.
		assertEquals("line://msg/text/Score+100+%23mamemame%3F%25", posted.getDataString());
		assertEquals("jp.naver.line.android", posted.getComponent().getPackageName());
		assertResults("0");
		assertNull(ShadowToast.getTextOfLatestToast());
		assertTrue(sns.isFinishing());
	}

	@Test
	public void lineImageGoesToInstalledApp() throws Exception {
		installApp("jp.naver.line.android");
		CallSNS.PostLINEImage("/sdcard/shot.png");
		Intent posted = answerPostingApp(launched(), Activity.RESULT_OK);
		assertEquals("line://msg/image//sdcard/shot.png", posted.getDataString());
		assertResults("1");
	}

	@Test
	public void withoutAppOrWithErrorNoAppIsStarted() throws Exception {
		CallSNS.PostLINEImage("/sdcard/shot.png");
		// With no app installed, SNSActivity finishes during setup without starting one.
		assertTrue(launched().isFinishing());
		installApp("com.twitter.android");
		CallSNS.PostTwitter("Score 100", null);
		// A null image path starts nothing even with Twitter installed; the two failures report 3
		// then 4.
		assertNull(answerPostingApp(launched(), Activity.RESULT_OK));
		assertResults("3", "4");
	}
}
