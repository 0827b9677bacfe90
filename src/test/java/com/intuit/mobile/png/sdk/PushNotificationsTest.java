package com.intuit.mobile.png.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gcm.GCMRegistrar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pnggateway.PngGateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class PushNotificationsTest {
    private static final String SENT = "Sending registration payload to PNG";

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = ctx.getSharedPreferences(Constants.PREFERENCES, Context.MODE_PRIVATE);
    private PngGateway gateway;

    @Before
    public void setUp() throws Exception {
        gateway = new PngGateway(0);
        PushNotifications.urlOverride = gateway.url() + Constants.PATH_REGISTER_USER;
        PushNotifications.automationTestMode = true;
        PushNotifications.automationTestData.clear();
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    private void register(String... groups) throws InterruptedException {
        PushNotifications.register(ctx, "1234567890", "user-1", groups, UserTypeEnum.CUSTOMER, "sender-1", false);
        Host.finishTasks();
    }

    @Test
    public void registerStartsGcmFirstThenSendsOnlyWhatChanged() throws Exception {
        register("a", "b");
        assertNotEquals("", GCMRegistrar.getRegistrationId(ctx));
        assertEquals(0, Host.logged(PushNotifications.TAG, SENT));

        register("a", "b");
        assertEquals(1, Host.logged(PushNotifications.TAG, SENT));
        assertTrue(GCMRegistrar.isRegisteredOnServer(ctx));
        assertEquals("user-1", prefs.getString(Constants.SERVER_USER, null));
        assertEquals("a,b", prefs.getString(Constants.SERVER_GROUPS, null));
        assertEquals("sender-1", prefs.getString(Constants.SERVER_SENDER_ID, null));

        register("b", "a");
        assertEquals(1, Host.logged(PushNotifications.TAG, SENT));

        register("a", "c");
        assertEquals(2, Host.logged(PushNotifications.TAG, SENT));
        assertEquals("a,c", prefs.getString(Constants.SERVER_GROUPS, null));
    }

    @Test
    public void updateServerRecordsTheGatewaysAnswer() throws Exception {
        register("a");
        PushNotifications.updateServer(ctx, "reg-1");
        assertEquals(Boolean.TRUE, PushNotifications.automationTestData.get("success"));

        PushNotifications.updateServer(ctx, "");
        assertEquals(Boolean.FALSE, PushNotifications.automationTestData.get("success"));
        assertEquals("1001", PushNotifications.automationTestData.get("errorCode"));
        assertEquals("Missing field gcmRegistrationId.", PushNotifications.automationTestData.get("errorDescription"));
        assertFalse(GCMRegistrar.isRegisteredOnServer(ctx));
        assertEquals("", prefs.getString(Constants.SERVER_USER, null));
        assertEquals("", prefs.getString(Constants.SERVER_GROUPS, null));
        assertEquals("", prefs.getString(Constants.SERVER_SENDER_ID, null));

        gateway.stop();
        PushNotifications.updateServer(ctx, "reg-1");
        assertEquals(Boolean.FALSE, PushNotifications.automationTestData.get("success"));
        assertEquals("001", PushNotifications.automationTestData.get("errorCode"));
    }

    @Test
    public void unregisterDropsTheRegistration() throws Exception {
        register("a");
        register("a");
        PushNotifications.urlOverride = gateway.url() + Constants.PATH_UNREGISTER_DEVICE;
        PushNotifications.unregister(ctx);
        Host.finishTasks();
        assertEquals(1, Host.logged(PushNotifications.TAG, "Unregistered devices"));

        PushNotifications.unregister(ctx);
        Host.finishTasks();
        assertEquals(1, Host.logged(PushNotifications.TAG, "No such registration."));
    }

    @Test
    public void getCSVJoinsWithCommas() {
        assertEquals("", PushNotifications.getCSV(null));
        assertEquals("", PushNotifications.getCSV(new String[0]));
        assertEquals("a,b", PushNotifications.getCSV(new String[]{"a", "b"}));
    }
}
