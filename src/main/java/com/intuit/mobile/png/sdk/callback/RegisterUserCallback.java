package com.intuit.mobile.png.sdk.callback;

/**
 * Receives the outcome of PushNotificationsV2.registerUser on the UI thread.
 */
public interface RegisterUserCallback {
	void onUserRegistered();

	void onError(String code, String description);
}
