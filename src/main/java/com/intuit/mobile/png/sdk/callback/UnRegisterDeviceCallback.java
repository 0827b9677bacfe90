package com.intuit.mobile.png.sdk.callback;

/**
 * Receives the outcome of PushNotificationsV2.unRegisterDevice on the UI thread.
 */
public interface UnRegisterDeviceCallback {
	void onDeviceUnRegistered();

	void onError(String code, String description);
}
