package com.intuit.mobile.png.sdk;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;
import com.intuit.mobile.png.sdk.PushNotificationsV2.Environment;
import com.intuit.mobile.png.sdk.util.LogUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pnggateway.PngGateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationsV2Test {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final Host.Calls callback = new Host.Calls();
    private PngGateway gateway;

    @Before
    public void setUp() throws Exception {
        gateway = new PngGateway(0);
        PushNotificationsV2.URL_OVERRIDE = gateway.url();
        PushNotificationsV2.setLogging(true);
        PushNotificationsV2.initialize("sender-1", "1234567890", Environment.SANDBOX);
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    @Test
    public void initializeTakesGoodValuesAndRejectsMissingOnes() {
        PushNotificationsV2.registerForGCMNotifications(ctx);

        assertThrows(RuntimeException.class, () -> PushNotificationsV2.initialize("", "1234567890", Environment.SANDBOX));
        assertThrows(RuntimeException.class, () -> PushNotificationsV2.initialize("sender-1", "", Environment.SANDBOX));
        assertThrows(RuntimeException.class, () -> PushNotificationsV2.initialize("sender-1", "1234567890", null));
        assertThrows(RuntimeException.class, () -> PushNotificationsV2.registerForGCMNotifications(ctx));
    }

    @Test
    public void registerForGCMNotificationsKeepsTheFirstId() {
        assertEquals("", GCMRegistrar.getRegistrationId(ctx));
        PushNotificationsV2.registerForGCMNotifications(ctx);
        String id = GCMRegistrar.getRegistrationId(ctx);
        assertNotEquals("", id);

        PushNotificationsV2.registerForGCMNotifications(ctx);
        assertEquals(id, GCMRegistrar.getRegistrationId(ctx));
        assertThrows(RuntimeException.class, () -> PushNotificationsV2.registerForGCMNotifications(null));
    }

    @Test
    public void setLoggingSilencesAllButForcedMessages() {
        PushNotificationsV2.setLogging(false);
        LogUtil.i("T", "quiet");
        LogUtil.e("T", "forced", true);
        assertEquals(0, Host.logged("T", "quiet"));
        assertEquals(1, Host.logged("T", "forced"));

        PushNotificationsV2.setLogging(true);
        LogUtil.w("T", "back");
        assertEquals(1, Host.logged("T", "back"));
    }

    @Test
    public void registerUserSendsTheNonBlankGroups() throws Exception {
        PushNotificationsV2.registerUser(ctx, "user-1", UserTypeEnum.CUSTOMER, new String[]{"g1", " ", "g2"}, "reg-1", callback);
        Host.finishTasks();
        assertEquals("onUserRegistered", callback.take());

        PushNotificationsV2.removeUserFromGroup(ctx, "user-1", "g2", callback);
        PushNotificationsV2.removeUserFromGroup(ctx, "user-1", " ", callback);
        Host.finishTasks();
        assertEquals("[onUserRemovedFromGroup, onError 1003 User is not in that group.]", String.valueOf(callback.calls));
    }

    @Test
    public void registerUserReportsAnUnreachableGateway() throws Exception {
        gateway.stop();
        PushNotificationsV2.registerUser(ctx, "user-1", UserTypeEnum.GUEST, null, "reg-1", callback);
        Host.finishTasks();
        assertTrue(callback.take().startsWith("onError 11204 Exception occurred invoking PNG server"));
    }

    @Test
    public void registerUserRejectsMissingValuesBeforeSending() {
        String[] groups = {"g1"};
        assertThrows(RuntimeException.class, () -> PushNotificationsV2.registerUser(ctx, "", UserTypeEnum.GUEST, groups, "reg-1", callback));
        assertThrows(RuntimeException.class, () -> PushNotificationsV2.registerUser(ctx, "user-1", null, groups, "reg-1", callback));
        assertThrows(RuntimeException.class, () -> PushNotificationsV2.registerUser(ctx, "user-1", UserTypeEnum.GUEST, groups, "", callback));
    }

    @Test
    public void unRegisterDeviceDropsTheRegistration() throws Exception {
        PushNotificationsV2.registerUser(ctx, "user-1", UserTypeEnum.EMPLOYEE, null, "reg-1", null);
        PushNotificationsV2.unRegisterDevice(ctx, "reg-1", callback);
        Host.finishTasks();
        assertEquals("onDeviceUnRegistered", callback.take());

        PushNotificationsV2.unRegisterDevice(ctx, "reg-1", callback);
        Host.finishTasks();
        assertEquals("onError 1002 No such registration.", callback.take());
    }

    @Test
    public void removeUserFromGroupTakesTheUserOutOnce() throws Exception {
        PushNotificationsV2.registerUser(ctx, "user-1", UserTypeEnum.CUSTOMER, new String[]{"g1"}, "reg-1", null);
        PushNotificationsV2.removeUserFromGroup(ctx, "user-1", "g1", callback);
        Host.finishTasks();
        assertEquals("onUserRemovedFromGroup", callback.take());

        PushNotificationsV2.removeUserFromGroup(ctx, "user-1", "g1", callback);
        Host.finishTasks();
        assertEquals("onError 1003 User is not in that group.", callback.take());
        assertThrows(RuntimeException.class, () -> PushNotificationsV2.removeUserFromGroup(ctx, "", "g1", callback));
        assertThrows(RuntimeException.class, () -> PushNotificationsV2.removeUserFromGroup(ctx, "user-1", "", callback));
    }
}
