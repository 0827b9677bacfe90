/*
 * STAND-IN for Google's GCM client library (com.google.android.gcm.GCMRegistrar), which no
 * package registry here serves. It has only the members this library calls. The GCM service that
 * hands out registration ids can't be had, so register() makes a new unique id itself.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.intuit.mobile.png.sdk.Constants;

import java.util.UUID;

public final class GCMRegistrar {

    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    /** GCM needs API level 8 (Froyo) or higher. */
    public static void checkDevice(Context context) {
        if (Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
        }
    }

    /** The application's package must be known to the PackageManager. */
    public static void checkManifest(Context context) {
        String packageName = context.getPackageName();
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define package " + packageName);
        }
    }

    /** Stores a new registration id, as GCM's answer to the given sender would. */
    public static void register(Context context, String senderId) {
        prefs(context).edit().putString(PROPERTY_REG_ID, UUID.randomUUID().toString()).commit();
    }

    /** The stored registration id, or "" while there is none. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(PROPERTY_REG_ID, "");
    }

    public static boolean isRegisteredOnServer(Context context) {
        return prefs(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(Constants.PREFERENCES, Context.MODE_PRIVATE);
    }
}
