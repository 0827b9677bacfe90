package com.intuit.mobile.png.sdk;

import android.os.AsyncTask;

import com.intuit.mobile.png.sdk.callback.RegisterUserCallback;
import com.intuit.mobile.png.sdk.callback.RemoveUserFromGroupCallback;
import com.intuit.mobile.png.sdk.callback.UnRegisterDeviceCallback;

import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** What the tests and the example share as the library's host under Robolectric. */
final class Host {
    private Host() {
    }

    /**
     * Waits until the AsyncTasks started so far have run their background work (they share
     * AsyncTask's serial executor), then runs what they posted to the main looper.
     */
    static void finishTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        if (!done.await(20, TimeUnit.SECONDS)) {
            throw new IllegalStateException("AsyncTasks still running after 20 s");
        }
        ShadowLooper.idleMainLooper();
    }

    /** How many messages logged under tag contain text. */
    static int logged(String tag, String text) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                count++;
            }
        }
        return count;
    }

    /** Records each callback call, as "onUserRegistered" or "onError CODE DESCRIPTION". */
    static final class Calls implements RegisterUserCallback, UnRegisterDeviceCallback, RemoveUserFromGroupCallback {
        final List<String> calls = new ArrayList<String>();

        @Override
        public void onUserRegistered() {
            calls.add("onUserRegistered");
        }

        @Override
        public void onDeviceUnRegistered() {
            calls.add("onDeviceUnRegistered");
        }

        @Override
        public void onUserRemovedFromGroup() {
            calls.add("onUserRemovedFromGroup");
        }

        @Override
        public void onError(String code, String description) {
            calls.add("onError " + code + " " + description);
        }

        /** The one call recorded since the last take. */
        String take() {
            String only = calls.size() == 1 ? calls.get(0) : String.valueOf(calls);
            calls.clear();
            return only;
        }
    }
}
