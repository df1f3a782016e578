/*
 * Robolectric tests that drive FacebookMediator against the in-memory Facebook SDK and the
 * UnityPlayer that only logs. Before each test, start() builds a fresh mediator for app id 1234
 * that reports to Game.OnResult. Tests press the OK or Cancel button of the latest AlertDialog and
 * run the main looper, so the listener's outcome is in place before getResult() is read. Messages
 * sent on to Unity are checked through the "Unity" log tag.
 */
package com.obsavel.unity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.android.Facebook;
import com.unity3d.player.UnityPlayer;

import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FacebookMediatorTest {
	FacebookMediator _mediator;
	/**
	 * Holds the DialogListener that the overriding SDK in eachSdkFailureHasItsMessage receives, so
	 * that test can fire its error callbacks directly.
	 */
	Facebook.DialogListener _listener;

	@Before
	public void start() {
		// The login and dialogs need a live activity, so Unity's activity is set to a real
		// Robolectric one before the mediator is made.
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		_mediator = new FacebookMediator();
		_mediator.initialize("1234");
		_mediator.setResultDelegate("Game", "OnResult");
	}

	String result() {
		return _mediator.getResult();
	}

	// -1 is OK, -2 Cancel.
	String press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// AlertDialog button clicks reach their listener through a main-looper message, so without
		// idling, result() would still hold the earlier value.
		shadowOf(Looper.getMainLooper()).idle();
		return result();
	}

	@Test
	public void startShowsTheAppsLoginOnUnitysActivity() {
		_mediator.authorize(0, new String[] { "email" });
		// The SDK builds the message from the app id and Arrays.toString of the permissions, so {
		// "email" } shows as [email].
		assertEquals("Log in to 1234 with [email]",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void resultReachesUnityOnlyWithADelegate() {
		_mediator.requestImage("me/photos", new byte[] { 1 }, "POST");
		// No session has been saved, so the SDK returns an error JSON and the upload reports
		// imageUploadFailed to Game.OnResult.
		assertEquals("Game.OnResult: imageUploadFailed", ShadowLog.getLogsForTag("Unity").get(0).msg);
		_mediator.setResultDelegate(null, null);
		_mediator.request("me", null, "GET");
		// With a null delegate, nothing further is logged, but getResult() still holds the
		// request's error text.
		assertEquals(1, ShadowLog.getLogsForTag("Unity").size());
		assertTrue(_mediator.isCompleted());
		assertTrue(result().contains("Error validating access token"));
	}

	@Test
	public void authorizeGivesTheAccessTokenOrCancel() {
		_mediator.authorize(0, null);
		assertFalse(_mediator.isCompleted());
		// OK makes the SDK set a random token that expires in one hour, and the result is expected
		// to be that token.
		assertEquals(press(-1), _mediator.getAccessToken());
		assertTrue(_mediator.isSessionValid());
		_mediator.authorize(0, null);
		assertEquals("errorAuthorizeCanceled", press(-2));
	}

	@Test
	public void savedSessionIsValidUntilLogoutOrExpiry() {
		_mediator.setAccessToken("saved");
		// An expiry of 1 ms after the epoch has long passed, so the saved token is refused; 0
		// would mean it never expires.
		_mediator.setAccessExpires(1);
		assertFalse(_mediator.isSessionValid());
		_mediator.setAccessExpires(4102444800000L);
		assertTrue(_mediator.isSessionValid());
		_mediator.logout();
		assertFalse(_mediator.isSessionValid());
	}

	@Test
	public void requestReadsPairsIgnoringATrailingValue() {
		_mediator.setAccessToken("saved");
		// The values are read as key/value pairs; "link" has no value, so only message is sent,
		// and the first stored object gets id 1.
		_mediator.request("me/feed", new String[] { "message", "hello", "link" }, "POST");
		assertEquals("{\"id\":\"1\"}", result());
		_mediator.request("me/feed", null, "GET");
		// The stored object lists only id and message, which shows the unpaired "link" was
		// dropped.
		assertEquals("{\"data\":[{\"id\":\"1\",\"message\":\"hello\"}]}", result());
	}

	@Test
	public void requestImageFileSendsPngWithItsCaption() throws Exception {
		String path = UnityPlayer.currentActivity.getCacheDir() + "/photo.png";
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 0,
				new FileOutputStream(path));
		_mediator.setAccessToken("saved");
		_mediator.requestImage("me/photos", path, "sunset", "POST");
		_mediator.request("me/photos", null, "GET");
		assertTrue(result().contains("\"caption\":\"sunset\""));
		// Without this, Robolectric decodes even a missing file into a fake bitmap; with it, the
		// path ending in "x" decodes to nothing and the upload fails.
		org.robolectric.shadows.ShadowBitmapFactory.setAllowInvalidImageData(false);
		_mediator.requestImage("me/photos", path + "x", null, "POST");
		assertEquals("imageUploadFailed", result());
	}

	@Test
	public void requestImageBytesIsUploaded() {
		_mediator.setAccessToken("saved");
		_mediator.requestImage("me/photos", new byte[] { 1 }, "POST");
		assertEquals("imageUploadCompleted", result());
	}

	@Test
	public void dialogIsOpenUntilThePlayerAnswers() {
		// This leaves a completed error result, so the next check shows that opening a dialog
		// resets completion.
		_mediator.request("me", null, "GET");
		_mediator.dialog("feed", new String[] { "to", "friend" });
		assertFalse(_mediator.isCompleted());
		assertEquals("completed", press(-1));
		_mediator.dialog("feed", null);
		assertEquals("cancelled", press(-2));
	}

	@Test
	public void eachSdkFailureHasItsMessage() {
		// Replaces the mediator's SDK: authorize and dialog only capture the listener, and request
		// always throws.
		_mediator._facebook = new Facebook("1234") {
			public void authorize(Activity activity, String[] permissions, DialogListener listener) {
				_listener = listener;
			}

			public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
				_listener = listener;
			}

			public String request(String graphPath, Bundle params, String httpMethod) {
				throw new IllegalStateException();
			}
		};
		_mediator.authorize(0, null);
		_listener.onError(null);
		// Listener errors from login map to connection messages, while the same callbacks from a
		// dialog below give "onError" and "onFacebookError".
		assertEquals("errorInternetConnection", result());
		_listener.onFacebookError(null);
		assertEquals("errorFacebookConnection", result());
		_mediator.dialog("feed", null);
		_listener.onError(null);
		assertEquals("onError", result());
		_listener.onFacebookError(null);
		assertEquals("onFacebookError", result());
		_mediator.request("me", null, "GET");
		// The exception has no message, so the result is its class name.
		assertEquals("java.lang.IllegalStateException", result());
		_mediator.requestImage("me/photos", new byte[] { 1 }, "POST");
		assertEquals("errorInternetConnection", result());
	}
}
