/*
 * Routes messages to android.util.Log behind one static switch, so each method writes its tag and
 * message at its own level only while logging is on. An optional trailing boolean lets a single
 * call bypass the switch and log anyway.
 */
package com.intuit.mobile.png.sdk.util;

import android.util.Log;

/**
 * @exclude
 */
public class LogUtil {
    /**
     * Every method here reads this flag. It starts true, so output appears until setLogging(false)
     * is called.
     */
    static boolean LOG = true;

    /**
     * Affects all later calls from every caller, since the flag is static.
     */
    public static void setLogging(boolean logging) {
        LOG = logging;
    }

    public static void i(String tag, String message, boolean... addiParams) {
        boolean printAlways = false;
        // Only the first extra boolean is read and any further values are ignored. With none, the
        // call depends on LOG alone.
        if(addiParams.length > 0){
            printAlways = addiParams[0];
        }
        // With LOG false, i(tag, msg) prints nothing, while i(tag, msg, true) still prints.
        if (LOG || printAlways) {
            Log.i(tag, message);
        }
    }

    public static void i(String tag, String message, Throwable throwable,  boolean ... addiParams) {
        boolean printAlways = false;
        if(addiParams.length > 0){
            printAlways = addiParams[0];
        }
        if (LOG || printAlways) {
            // Passing the throwable makes Log append its stack trace to the message.
            Log.i(tag, message, throwable);
        }
    }

    public static void e(String tag, String message, boolean ... addiParams) {
        boolean printAlways = false;
        if(addiParams.length > 0){
            printAlways = addiParams[0];
        }
        if (LOG || printAlways) {
            Log.e(tag, message);
        }
    }

    public static void e(String tag, String message, Throwable throwable, boolean ... addiParams) {
        boolean printAlways = false;
        if(addiParams.length > 0){
            printAlways = addiParams[0];
        }
        if (LOG || printAlways) {
            Log.e(tag, message, throwable);
        }
    }

    public static void d(String tag, String message, boolean ... addiParams) {
        boolean printAlways = false;
        if(addiParams.length > 0){
            printAlways = addiParams[0];
        }
        if (LOG || printAlways) {
            Log.d(tag, message);
        }
    }

    public static void v(String tag, String message, boolean ... addiParams) {
        boolean printAlways = false;
        if(addiParams.length > 0){
            printAlways = addiParams[0];
        }
        if (LOG || printAlways) {
            Log.v(tag, message);
        }
    }

    public static void w(String tag, String message, boolean ... addiParams) {
        boolean printAlways = false;
        if(addiParams.length > 0){
            printAlways = addiParams[0];
        }
        if (LOG || printAlways){
            Log.w(tag, message);
        }
    }
}
