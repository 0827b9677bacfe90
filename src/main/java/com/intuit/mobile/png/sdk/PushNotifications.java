/*
 * Registers a device and user with GCM and with a push registration server, and unregisters them.
 * register stores the requested user, groups, sender ID, environment and user type in shared
 * preferences. If GCM has no registration ID yet, it only starts GCM registration. Otherwise it
 * runs updateServer on a background task when the stored server values differ from the requested
 * ones. updateServer reads the request values back from preferences, POSTs a JSON payload and, if
 * the body reports success, copies them into the SERVER_ keys; on any other reply it clears those
 * keys. unregister posts an unregistration payload the same way. Because both network paths read
 * only preferences, register must have stored them first.
 */
package com.intuit.mobile.png.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class PushNotifications {

    /**
     * Set by register to the ID GCM currently holds, which is an empty string before GCM
     * registration completes.
     */
    public static String gcmRegistrationId = null;

    public static final String TAG = "PushNotifications";

    //For automation
    public static boolean automationTestMode = false;
    /**
     * Filled by updateServer with a Boolean "success" and, on failure, "errorCode" and
     * "errorDescription"; it is cleared before parsing only when automationTestMode is on.
     */
    public static Map<String, Object> automationTestData = new HashMap<String, Object>();
    /**
     * When non-null and non-empty, this replaces both the register URL and the unregister URL,
     * whatever the environment flag says.
     */
    public static String urlOverride = null;

    /**
     * Each reference is kept while its task runs and set back to null in onPostExecute.
     */
    private static AsyncTask<Void, Void, Void> mRegisterTask = null;
    private static AsyncTask<Void, Void, Void> mUnRegisterTask = null;

    /**
     * Registers a user with GCM and Push Notifications Gateway (PNG).
     *
     * @param ctx           - Context to refer other activities
     * @param googleProjectId        - Sender Id of your GCM project
     * @param userId        - UserId of the client who's registering
     * @param userGroups    - Groups to which the user will belong
     * @param userType      - Type of user
     * @param ctoSenderId   - Sender ID of the CTO's GCM project
     * @param production    - true - to register the devices in Production. false - to
     *                      register the devices in Sandbox.
     */
    @Deprecated
    public static void register(final Context ctx, final String googleProjectId,
                                final String userId, final String[] userGroups,
                                final UserTypeEnum userType, 
                                final String ctoSenderId, final boolean production) {

        // updateServer reads these preferences, not the parameters, so they must be written before
        // it runs; groups are stored as CSV, e.g. {"a","b"} becomes "a,b".
        setPreference(ctx, Constants.REQUEST_USER, userId);
        setPreference(ctx, Constants.REQUEST_GROUPS, getCSV(userGroups));
        setPreference(ctx, Constants.REQUEST_SENDER_ID, ctoSenderId);
        setPreference(ctx, Constants.IS_PRODUCTION, production);
        setPreference(ctx, Constants.REQUEST_USER_TYPE, userType.value());
        
        final String regId = GCMRegistrar.getRegistrationId(ctx);
        gcmRegistrationId = regId;
        
        if (regId.equals("")) {
            // Not yet registered with GCM.
            Log.i(TAG, "Registering with GCM");
            GCMRegistrar.checkDevice(ctx);
            GCMRegistrar.checkManifest(ctx);
            // This branch sends nothing to the registration server itself.
            GCMRegistrar.register(ctx, googleProjectId);
        } else {
            // The network call is moved off the UI thread; the task posts using the registration
            // ID captured above.
            if (isServerUpdateNeeded(ctx)) {
                // Try to register again, but not on the UI thread.
                mRegisterTask = new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        updateServer(ctx, regId);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        mRegisterTask = null;
                    }

                };
                mRegisterTask.execute(null, null, null);

            } else {
                Log.i(TAG, "Already Registered");
            }
        }
    }

    /**
     * Returns true at the first difference it finds: the device is not marked registered on the
     * server, the user ID differs, the group sets differ, or the sender ID differs. Keys that were
     * never set read as "". User type and environment are not compared, so changing only those
     * does not trigger a re-send.
     */
    private static boolean isServerUpdateNeeded(final Context context) {

        if (!GCMRegistrar.isRegisteredOnServer(context)) {
            return true;
        }

        String tempS = getPreference(context, Constants.SERVER_USER);
        Log.d(TAG, "Server Userid: " + tempS);
        String tempReq = getPreference(context, Constants.REQUEST_USER);
        Log.d(TAG, "Request Userid: " + tempReq);

        if (!tempS.equals(tempReq)) {
            return true;
        }

        tempS = getPreference(context, Constants.SERVER_GROUPS);
        String[] serverGroups = tempS.split(",");
        Log.d(TAG, "Server groups: " + tempS);
        tempReq = getPreference(context, Constants.REQUEST_GROUPS);
        String[] requestGroups = tempReq.split(",");
        Log.d(TAG, "Request groups: " + tempReq);

        // Sorting makes group order irrelevant, e.g. server "b,a" and request "a,b" both become
        // [a,b]; an empty string splits to [""] on both sides, so two empty group lists compare
        // equal.
        Arrays.sort(serverGroups);
        Arrays.sort(requestGroups);
        if (!Arrays.equals(serverGroups, requestGroups)) {
            return true;
        }

        tempS = getPreference(context, Constants.SERVER_SENDER_ID);
        tempReq = getPreference(context, Constants.REQUEST_SENDER_ID);

        if (!tempS.equals(tempReq)) {
            return true;
        }

        return false;
    }

    private static void setPreference(Context context, String name,
                                      String value) {

        // commit writes synchronously, so the value is stored before the background task reads it.
        SharedPreferences prefs = context.getSharedPreferences(Constants.PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(name, value);
        editor.commit();
    }

    private static void setPreference(Context context, String name,
                                      boolean value) {

        SharedPreferences prefs = context.getSharedPreferences(Constants.PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(name, value);
        editor.commit();
    }

    /**
     * A missing key returns "" rather than null, so callers can call equals and split without a
     * null check.
     */
    private static String getPreference(Context context, String name) {
        SharedPreferences prefs = context.getSharedPreferences(Constants.PREFERENCES, Context.MODE_PRIVATE);
        return prefs.getString(name, "");
    }

    /**
     * An unset flag reads as false, which selects the sandbox URLs.
     */
    private static boolean getBooleanPreference(Context context, String name) {
        SharedPreferences prefs = context.getSharedPreferences(Constants.PREFERENCES, Context.MODE_PRIVATE);
        return prefs.getBoolean(name, false);
    }

    /**
     * Expects {"result":{"success":...}} or {"result":{"error":{"code":...,"description":...}}}. A
     * missing "success" makes getString throw, which is caught here and leads to the failure
     * branch. A missing "result" or "error" throws a JSONException out to the catch block in
     * updateServer.
     */
    private static void loadAutomationData(String responsePayload)
            throws JSONException {

        JSONObject jsonResponse = new JSONObject(responsePayload);
        if (jsonResponse != null) {
            JSONObject result = jsonResponse.getJSONObject("result");
            if (result != null) {
                String successResponse = null;
                try {
                    successResponse = result.getString("success");
                } catch (Exception e) {
                    //Do nothing
                }
                if (successResponse != null) {
                    automationTestData.put("success", new Boolean(true));
                } else {
                    automationTestData.put("success", new Boolean(false));
                    JSONObject errorResponse = result.getJSONObject("error");
                    if (errorResponse != null) {
                        automationTestData.put("errorCode", errorResponse.getString("code"));
                        automationTestData.put("errorDescription", errorResponse.getString("description"));
                    }
                }

            }
        }

    }

    @Deprecated
    public static void updateServer(final Context ctx, final String registrationId) {

        // The flag is cleared first, so a failed or interrupted attempt leaves the device
        // unregistered and the next register call retries.
        GCMRegistrar.setRegisteredOnServer(ctx, false);

        String userId = getPreference(ctx, Constants.REQUEST_USER);
        String userGroups = getPreference(ctx, Constants.REQUEST_GROUPS);
        // The groups are rebuilt from the stored CSV; "" gives [""], which containsValues treats
        // as no groups.
        String[] userGroupsArray = userGroups.split(",");
        String ctoGCMSenderId = getPreference(ctx, Constants.REQUEST_SENDER_ID);
        boolean isProductionEnv = getBooleanPreference(ctx, Constants.IS_PRODUCTION);
        String userType = getPreference(ctx, Constants.REQUEST_USER_TYPE);
        String payload = createRegistrationPayload(registrationId, userId,
                userGroupsArray, userType, ctoGCMSenderId);

        Log.i(TAG, "Sending registration payload to PNG: " + payload);

        HttpURLConnection conn = null;
        BufferedReader rd = null;
        try {
            // post returns after the body is written, and getResponseCode then waits for the
            // server's reply.
            conn = post(payload, getUrl(isProductionEnv));

            int responseCode = conn.getResponseCode();
            Log.i(TAG, "Http response code from PNG: " + responseCode);

            // Read server's response
            rd = new BufferedReader(new InputStreamReader(
                    conn.getInputStream()));
            StringBuffer sb = new StringBuffer();
            String line;
            while ((line = rd.readLine()) != null) {
                sb.append(line);
            }

            String response = sb.toString();
            if (automationTestMode && response != null) {
                automationTestData.clear();
                loadAutomationData(response);
            }
            Log.i(TAG, "Response payload from PNG: " + response);

            // Any body containing the quoted "success" key counts as success.
            if (response != null && response.contains("\"success\"")) {

                // register successful
                Log.i(TAG,
                        "Received a success response from PNG. Setting registered-on-server as true");
                GCMRegistrar.setRegisteredOnServer(ctx, true);

                // Mirroring the request values makes isServerUpdateNeeded return false on the next
                // register call with the same inputs.
                setPreference(ctx, Constants.SERVER_USER, userId);
                setPreference(ctx, Constants.SERVER_GROUPS, getCSV(userGroupsArray));
                setPreference(ctx, Constants.SERVER_SENDER_ID, ctoGCMSenderId);

            } else {
                // requests failure
                Log.i(TAG,
                        "Did not get success response from PNG. Clearing out preferences for users and groups");
                // Emptied keys no longer match the request values, so the next register call sends
                // again.
                setPreference(ctx, Constants.SERVER_USER, "");
                setPreference(ctx, Constants.SERVER_GROUPS, "");
                setPreference(ctx, Constants.SERVER_SENDER_ID, "");
            }

        } catch (Exception e) {
            // These entries are written in every exception case, whether or not automation mode is
            // on, and the registered-on-server flag stays false from the start of the method.
            automationTestData.put("success", new Boolean(false));
            automationTestData.put("errorCode", "001");
            automationTestData.put("errorDescription", "Backend call failed");
            Log.e(TAG, "Failed to register with PNG: " + e.toString());
        } finally {
            // Cleanup errors are swallowed so they never replace the outcome that was already
            // recorded.
            try {
                conn.disconnect();
                rd.close();
            } catch (Exception e) {
                // throw away
            }

        }
    }

    @Deprecated
    public static void unregister(final Context ctx) {

        // The ID is read on the caller's thread before the task starts.
        final String registrationId = GCMRegistrar.getRegistrationId(ctx);

        mUnRegisterTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
            	// This calls the private two-argument overload, not the public method again.
            	unregister(ctx, registrationId);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                mUnRegisterTask = null;
            }

        };
        mUnRegisterTask.execute(null, null, null);
    }

    /**
     * Sends the stored request user and sender ID. The reply is only logged, and no preference or
     * registered-on-server flag is changed.
     */
    private static void unregister(final Context ctx, final String registrationId) {

        String userId = getPreference(ctx, Constants.REQUEST_USER);
        String ctoGCMSenderId = getPreference(ctx, Constants.REQUEST_SENDER_ID);
        boolean isProductionEnv = getBooleanPreference(ctx, Constants.IS_PRODUCTION);

        String payload = createUnRegistrationPayload(registrationId, userId,
                ctoGCMSenderId);

        Log.i(TAG, "Sending unregistration payload to PNG: " + payload);

        HttpURLConnection conn = null;
        BufferedReader rd = null;
        try {
            conn = post(payload, getUnregisterUrl(isProductionEnv));

            int responseCode = conn.getResponseCode();
            Log.i(TAG, "Http response code from PNG: " + responseCode);

            // Read server's response
            rd = new BufferedReader(new InputStreamReader(
                    conn.getInputStream()));
            StringBuffer sb = new StringBuffer();
            String line;
            while ((line = rd.readLine()) != null) {
                sb.append(line);
            }

            String response = sb.toString();

            Log.i(TAG, "Response payload from PNG: " + response);

            if (response != null && response.contains("\"success\"")) {

                // unregister successful
                Log.i(TAG, "Received a success response from PNG.");
           
            } else {
                // requests failure
                Log.i(TAG, "Did not get success response from PNG.");
            }

        } catch (Exception e) {
 
            Log.e(TAG, "Failed to unregister with PNG: " + e.toString());
        } finally {
            try {
                conn.disconnect();
                rd.close();
            } catch (Exception e) {
                // throw away
            }

        }
    }

    /**
     * The override wins only when non-empty; an empty override falls through to the environment
     * choice.
     */
    private static String getUrl(boolean isProduction) {

        if (urlOverride != null && !urlOverride.equals("")) {
            return urlOverride;
        }

        return isProduction ? Constants.URL_PROD : Constants.URL_NONPROD;
    }

    private static String getUnregisterUrl(boolean isProduction) {

        if (urlOverride != null && !urlOverride.equals("")) {
            return urlOverride;
        }

        return isProduction ? Constants.UNREGISTER_URL_PROD
                : Constants.UNREGISTER_URL_NONPROD;
    }

    /**
     * For sender "S", user "u", groups {"a","b"}, type "T" and ID "R", it builds {"senderId":
     * "S","userId": "u","userType": "T","groups":["a","b"],"gcmRegistrationId": "R"}. Only the
     * user ID and the groups pass through JSONObject.quote; the other values are placed between
     * literal quotes as they are.
     */
    private static String createRegistrationPayload(String registrationId,
            String userId, String[] userGroups, String userType,
            String ctoGCMSenderId) {

        // build Json String
        StringBuffer sb = new StringBuffer();
        sb.append("{\"senderId\": \"" + ctoGCMSenderId + "\",");
        sb.append("\"userId\": " + JSONObject.quote(userId) + ",");
        sb.append("\"userType\": \"" + userType + "\",");
        if (containsValues(userGroups)) {
            sb.append("\"groups\":[");
            for (String group : userGroups) {
                sb.append(JSONObject.quote(group) + ",");
            }
            // The trailing comma after the last group becomes "]", and a comma is then added
            // before the next field.
            sb.replace(sb.length() - 1, sb.length(), "]");
            sb.append(",");
        }
        sb.append("\"gcmRegistrationId\": \"" + registrationId + "\"");
        sb.append("}");
        return sb.toString();
    }

    private static String createUnRegistrationPayload(String registrationId,
            String userId, String ctoGCMSenderId) {

        // build Json String
        StringBuffer sb = new StringBuffer();
        // The user and the registration ID are each sent as a one-element array.
        sb.append("{\"senderId\": \"" + ctoGCMSenderId + "\",");
        sb.append("\"users\": [" + JSONObject.quote(userId) + "],");
        sb.append("\"gcmRegistrationIds\": [\"" + registrationId + "\"]");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Only the first element is checked, so {"", "b"} returns false and the groups field is left
     * out entirely.
     */
    private static boolean containsValues(String[] arg) {

        if (arg != null && arg.length > 0) {
            if (arg[0] != null && !arg[0].trim().equals("")) {
                return true;
            }
        }
        return false;
    }

    private static HttpURLConnection post(String data, String url)
            throws Exception {

        // getBytes uses the platform default charset, and the byte count passed to fixed-length
        // mode must equal what is written.
        byte[] bytes = data.getBytes();
        HttpURLConnection conn = null;

        URL url1 = new URL(url);
        conn = (HttpURLConnection) url1.openConnection();
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setFixedLengthStreamingMode(bytes.length);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept", "application/json");
        OutputStream out = conn.getOutputStream();
        try {
            out.write(bytes);
            out.close();
        } catch (Exception e) {
            // The caller gets no connection to disconnect, so it is released here.
            conn.disconnect();
            throw e;
        }
        return conn;
    }
    
    /**
     * Returns "" for null or empty input and joins values with commas without escaping, so a value
     * that contains a comma splits into two groups when read back.
     */
    public static String getCSV(String[] values) {
        if (values == null)
            return "";

        int iMax = values.length - 1;
        if (iMax == -1)
            return "";

        StringBuilder b = new StringBuilder();
        // The loop ends only through the return at the last index; the earlier check guarantees
        // that iMax is at least 0.
        for (int i = 0;; i++) {
            b.append(values[i]);
            if (i == iMax)
                return b.toString();
            b.append(",");
        }
    }

}
