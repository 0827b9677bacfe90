package com.intuit.mobile.png.sdk.callback;

/**
 * Receives the outcome of PushNotificationsV2.removeUserFromGroup on the UI thread.
 */
public interface RemoveUserFromGroupCallback {
	void onUserRemovedFromGroup();

	void onError(String code, String description);
}
