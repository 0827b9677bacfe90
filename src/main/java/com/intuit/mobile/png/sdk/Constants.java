/*
 * Holds the name of the shared preferences file, the keys stored in it and the registration
 * endpoints for the production and sandbox servers.
 */
package com.intuit.mobile.png.sdk;

public class Constants {
    /**
     * Every key below is read and written in this one preferences file, opened in private mode by
     * PushNotifications.
     */
    public static final String PREFERENCES = "com.google.android.gcm";
    /**
     * SERVER_* keys keep the values the server last accepted; REQUEST_* keys keep the values from
     * the latest register call, and comparing the two decides whether to send again.
     */
    public static final String SERVER_USER = "SERVER_USER";
    public static final String REQUEST_USER = "REQUEST_USER";
    public static final String SERVER_GROUPS = "SERVER_GROUPS";
    public static final String REQUEST_GROUPS = "REQUEST_GROUPS";
    public static final String REQUEST_USER_TYPE = "REQUEST_USER_TYPE";
    public static final String SERVER_SENDER_ID = "SERVER_SENDER_ID";
    public static final String REQUEST_SENDER_ID = "REQUEST_SENDER_ID";

    public static final String IS_PRODUCTION = "IS_PRODUCTION";
    
    /**
     * These fields are not final, so they can be reassigned at runtime; the IS_PRODUCTION flag
     * chooses between each pair.
     */
    public static String URL_NONPROD = "http://sandbox.push.example/api/registration/userdevice";
    public static String URL_PROD = "https://push.example/api/registration/userdevice";
    public static String UNREGISTER_URL_NONPROD = "http://sandbox.push.example/api/unregistration/userdevice";
    public static String UNREGISTER_URL_PROD = "https://push.example/api/unregistration/userdevice";
    
    public static String HOST_PROD = "https://push.example";
    public static String HOST_SANDBOX = "http://sandbox.push.example";
    
    public static String PATH_REGISTER_USER = "/api/registration/userdevice";
    public static String PATH_UNREGISTER_DEVICE = "/api/unregistration/userdevice";
    public static String PATH_REMOVE_USER_FROM_GROUP = "/api/groupmanagement/removeusers";
    
}
