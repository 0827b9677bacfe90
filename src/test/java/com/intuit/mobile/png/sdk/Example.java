package com.intuit.mobile.png.sdk;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;
import com.intuit.mobile.png.sdk.callback.RegisterUserCallback;
import com.intuit.mobile.png.sdk.callback.RemoveUserFromGroupCallback;
import com.intuit.mobile.png.sdk.callback.UnRegisterDeviceCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What an app does with this library, run under Robolectric as its host against the gateway
 * stand-in: mvn -q test -Dtest=Example -Dpng.url=http://127.0.0.1:8080
 * An example, not a test: the plain test run leaves it out, and it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        PushNotificationsV2.URL_OVERRIDE = System.getProperty("png.url");
        if (PushNotificationsV2.URL_OVERRIDE == null) {
            throw new IllegalStateException("Give the gateway stand-in's URL: -Dpng.url=http://127.0.0.1:8080");
        }
        PushNotificationsV2.setLogging(false);

        PushNotificationsV2.initialize("example-sender", "1234567890", PushNotificationsV2.Environment.SANDBOX);
        PushNotificationsV2.registerForGCMNotifications(ctx);
        String registrationId = GCMRegistrar.getRegistrationId(ctx);
        System.out.println("GCM registration id: " + registrationId);

        PushNotificationsV2.registerUser(ctx, "example-user", UserTypeEnum.CUSTOMER, new String[]{"news", "offers"}, registrationId,
                new RegisterUserCallback() {
                    public void onUserRegistered() {
                        System.out.println("registerUser: onUserRegistered");
                    }

                    public void onError(String code, String description) {
                        System.out.println("registerUser: onError " + code + " " + description);
                    }
                });
        Host.finishTasks();

        PushNotificationsV2.removeUserFromGroup(ctx, "example-user", "offers", new RemoveUserFromGroupCallback() {
            public void onUserRemovedFromGroup() {
                System.out.println("removeUserFromGroup: onUserRemovedFromGroup");
            }

            public void onError(String code, String description) {
                System.out.println("removeUserFromGroup: onError " + code + " " + description);
            }
        });
        Host.finishTasks();

        PushNotificationsV2.unRegisterDevice(ctx, registrationId, new UnRegisterDeviceCallback() {
            public void onDeviceUnRegistered() {
                System.out.println("unRegisterDevice: onDeviceUnRegistered");
            }

            public void onError(String code, String description) {
                System.out.println("unRegisterDevice: onError " + code + " " + description);
            }
        });
        Host.finishTasks();
    }
}
