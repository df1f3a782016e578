/*
 * Bridges a Unity game to the Facebook Android SDK. Each operation clears a shared result and
 * completion flag, then ends in sendMessage, which stores a string result, sets the flag and, once
 * a delegate object and method are set, forwards the string through UnitySendMessage. Callers can
 * poll isCompleted and getResult or wait for that callback. initialize creates the SDK object, so
 * it has to run before the methods that use it. Login and dialogs run on the UI thread and finish
 * later through listeners, while the request methods block the calling thread.
 */
package com.obsavel.unity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;

public class FacebookMediator {
	Activity _activity = null;
	Facebook _facebook = null;
	String[] _permissions = null;
	/**
	 * Written by sendMessage, possibly on the UI thread, and read by the polling caller; volatile
	 * makes the latest value visible across threads.
	 */
	volatile String _result = null;
	String _callbackObject = null;
	String _callbackMethod = null;
	/**
	 * sendMessage sets this after _result, so a poller that sees true also sees that call's
	 * result.
	 */
	volatile boolean _completed = false;

	public FacebookMediator() {
		Log.d("FacebookMediator", "constructor");
		// Captured once here and used both for posting to the UI thread and as the SDK's activity
		// argument.
		_activity = UnityPlayer.currentActivity;
	}

	public void initialize(String applicationId) {
		Log.d("FacebookMediator", "initialize");
		_facebook = new Facebook(applicationId);
	}

	public void setResultDelegate(String callbackObject, String callbackMethod) {
		Log.d("FacebookMediator", "setResultDelegate");
		_callbackObject = callbackObject;
		_callbackMethod = callbackMethod;
	}

	public void authorize(int activityCode, String[] permissions) {
		Log.d("FacebookMediator", "authorize");
		// Cleared before posting so a poll cannot report the previous operation's outcome.
		_completed = false;
		_result = null;

		_permissions = permissions;

		// The login UI must run on the UI thread, so this method returns before login finishes.
		_activity.runOnUiThread(new Runnable() {
			public void run() {
				_facebook.authorize(_activity, _permissions, new DialogListener() {
					@Override
					public void onCancel() {
						sendMessage("errorAuthorizeCanceled");
					}

					@Override
					public void onComplete(Bundle values) {
						// On success the result is the access token itself rather than a fixed
						// status word.
						sendMessage(getAccessToken().toString());
					}

					@Override
					public void onError(DialogError e) {
						sendMessage("errorInternetConnection");
					}

					@Override
					public void onFacebookError(FacebookError e) {
						sendMessage("errorFacebookConnection");
					}
				});
			}
		});
	}
	
	public void logout() {
		// Exceptions are swallowed here, and logout sends no message, leaving _result and
		// _completed untouched.
		try {
			_facebook.logout(_activity);
		} catch (Exception e) {
			
		}
	}
	
	public String getResult() {
		return _result;
	}

	public boolean isSessionValid() {
		return _facebook.isSessionValid();
	}

	public void request(String graphPath, String[] values, String httpMethod) {
		_completed = false;
		_result = null;

		// Values are flat key, value pairs; for example {"fields", "name"} becomes one parameter
		// fields=name.
		Bundle params = BundleFromStringArray(values);
		try {
			// The raw response text becomes the result; on failure the exception's text does.
			sendMessage(_facebook.request(graphPath, params, httpMethod));
		} catch (Exception e) {
			sendMessage(e.toString());
		}
	}

	public void requestImage(String graphPath, String imagePath,
			String description, String httpMethod) {
		Log.d("FacebookMediator", "request");
		_completed = false;
		_result = null;

		// decodeFile yields null for a missing or undecodable file, which ends the call with
		// imageUploadFailed.
		Bitmap image = BitmapFactory.decodeFile(imagePath);
		if (image == null) {
			sendMessage("imageUploadFailed");
			return;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 75 does not change the output.
		image.compress(CompressFormat.PNG, 75, bos);
		byte[] photoBytes = bos.toByteArray();

		Bundle params = new Bundle();
		params.putByteArray("picture", photoBytes);
		params.putString("caption", description);

		try {
			sendMessage(_facebook.request(graphPath, params, httpMethod));
		} catch (Exception e) {
			sendMessage(e.toString());
		}
	}


	public void requestImage(String graphPath, byte[] imageSrc,
			String httpMethod) {
		_completed = false;
		_result = null;

		Bundle params = new Bundle();
		params.putByteArray("picture", imageSrc);

		try {
			// The raw response is held only briefly, since sendMessage replaces it with a status
			// word.
			_result = _facebook.request(graphPath, params, httpMethod);
			// The upload counts as successful when the response holds an "id" key.
			if (_result.matches(".*\"id\":.*")) {
				sendMessage("imageUploadCompleted");
			} else {
				sendMessage("imageUploadFailed");
			}
		} catch (Exception e) {
			// Any exception, including one from a null response, is reported as
			// errorInternetConnection.
			sendMessage("errorInternetConnection");
		}
	}

	public void dialog(final String action, String[] values) {
		Log.d("FacebookMediator", "dialog");
		_completed = false;
		_result = null;

		// Built on the calling thread and captured by the runnable, hence final.
		final Bundle options = BundleFromStringArray(values);

		_activity.runOnUiThread(new Runnable() {
			public void run() {
				_facebook.dialog(_activity, action, options,
						new DialogListener() {
							@Override
							public void onCancel() {
								sendMessage("cancelled");
							}

							@Override
							public void onComplete(Bundle values) {
								sendMessage("completed");
							}

							@Override
							public void onError(DialogError e) {
								sendMessage("onError");
							}

							@Override
							public void onFacebookError(FacebookError e) {
								sendMessage("onFacebookError");
							}
						});
			}
		});
	}

	public String getAccessToken() {
		return _facebook.getAccessToken();
	}

	public long getAccessExpires() {
		return _facebook.getAccessExpires();
	}

	public void setAccessToken(String value) {
		_facebook.setAccessToken(value);
	}

	public void setAccessExpires(long value) {
		_facebook.setAccessExpires(value);
	}

	public boolean isCompleted() {
		return _completed;
	}

	private void sendMessage(String message) {
		Log.d("FacebookMediator", "sendMessage");

		_result = message;
		_completed = true;

		// Without both delegate names the result is available only by polling.
		if (_callbackObject != null && _callbackMethod != null) {
			UnityPlayer.UnitySendMessage(_callbackObject, _callbackMethod,
					message);
		}
	}

	// Reads the array as key, value pairs; a trailing unpaired element is ignored.
	private Bundle BundleFromStringArray(String[] params) {
		Bundle bundle = new Bundle();

		int index = 0;
		// Rounds the length down to even; for example, length 5 gives count 4, so two pairs are
		// stored.
		int count = (params != null ? (params.length / 2) * 2 : 0);

		while (index < count) {
			String k = params[index++];
			String v = params[index++];
			bundle.putString(k, v);
		}

		return bundle;
	}
}
