// Stand-in for the Facebook SDK, whose servers can't be had: login and dialogs are a plain
// AlertDialog, and the Graph server is kept in memory.
package com.facebook.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

public class Facebook {
	public interface DialogListener {
		void onComplete(Bundle values);
		void onFacebookError(FacebookError e);
		void onError(DialogError e);
		void onCancel();
	}

	String _applicationId;
	String _accessToken;
	long _accessExpires;
	int _lastId;
	HashMap<String, JSONArray> _graph = new HashMap<>();

	public Facebook(String applicationId) {
		_applicationId = applicationId;
	}

	public void authorize(Activity activity, String[] permissions, final DialogListener listener) {
		show(activity, "Log in to " + _applicationId + " with " + Arrays.toString(permissions), new Runnable() {
			public void run() {
				_accessToken = UUID.randomUUID().toString();
				// Expiry is fixed at one hour here, while the SDK takes it from the expires_in
				// value the server returns.
				_accessExpires = System.currentTimeMillis() + 3600 * 1000;
				listener.onComplete(new Bundle());
			}
		}, listener);
	}

	public void dialog(Context context, String action, final Bundle parameters, final DialogListener listener) {
		show(context, action + " " + parameters, new Runnable() {
			public void run() {
				listener.onComplete(parameters);
			}
		}, listener);
	}

	void show(Context context, String message, final Runnable ok, final DialogListener listener) {
		new AlertDialog.Builder(context).setMessage(message)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ok.run();
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onCancel();
					}
				}).show();
	}

	public boolean isSessionValid() {
		return _accessToken != null && (_accessExpires == 0 || System.currentTimeMillis() < _accessExpires);
	}

	public String getAccessToken() {
		return _accessToken;
	}

	public long getAccessExpires() {
		return _accessExpires;
	}

	public void setAccessToken(String token) {
		_accessToken = token;
	}

	public void setAccessExpires(long time) {
		_accessExpires = time;
	}

	/**
	 * The context is ignored and nothing is returned; the SDK's logout also clears cookies and
	 * asks the server to end the session.
	 */
	public void logout(Context context) {
		_accessToken = null;
		_accessExpires = 0;
	}

	// POST stores an object, a picture as its size, under graphPath; other methods list them.
	public String request(String graphPath, Bundle params, String httpMethod) throws JSONException {
		if (!isSessionValid()) {
			return "{\"error\":{\"message\":\"Error validating access token\"}}";
		}
		_graph.putIfAbsent(graphPath, new JSONArray());
		if (!"POST".equals(httpMethod)) {
			return new JSONObject().put("data", _graph.get(graphPath)).toString();
		}
		JSONObject object = new JSONObject().put("id", "" + ++_lastId);
		for (String key : params.keySet()) {
			Object value = params.get(key);
			object.put(key, value instanceof byte[] ? ((byte[]) value).length : value);
		}
		_graph.get(graphPath).put(object);
		return "{\"id\":\"" + _lastId + "\"}";
	}
}
