/*
 * Plays Unity's side from start to end: it logs in with publish_actions by pressing OK, posts a
 * feed message, lists the feed and logs out. Because ShadowLog.stream is System.out, each message
 * for FacebookManager.OnResult that UnityPlayer logs is printed.
 */
package com.obsavel.unity;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

// Does Unity's part and prints what Unity receives.
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
	@Test
	public void run() {
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		ShadowLog.stream = System.out;
		FacebookMediator facebook = new FacebookMediator();
		facebook.initialize("1234");
		facebook.setResultDelegate("FacebookManager", "OnResult");
		facebook.authorize(0, new String[] { "publish_actions" });
		ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick();
		// The main looper must run so the login result is delivered before the POST, which needs a
		// valid session.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		facebook.request("me/feed", new String[] { "message", "Hello from Unity" }, "POST");
		facebook.request("me/feed", null, "GET");
		facebook.logout();
	}
}
