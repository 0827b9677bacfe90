/*
 * Registers Android devices and users with a push-notification server that the code's own strings
 * call PNG, using GCM registration IDs and HTTP POSTs. initialize stores the sender ID, GCM
 * project number and environment in static fields. Every other public method except setLogging
 * checks those fields through isInitialized and throws if any is missing.
 * registerForGCMNotifications asks GCMRegistrar for a registration ID, and the caller then passes
 * that ID to registerUser or unRegisterDevice. Each server call builds a JSON string, posts it
 * from an AsyncTask background thread through getUrl and post, classifies the reply by substring
 * tests, and reports the outcome to an optional callback from onPostExecute.
 */
package com.intuit.mobile.png.sdk;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gcm.GCMRegistrar;
import com.intuit.mobile.png.sdk.callback.RegisterUserCallback;
import com.intuit.mobile.png.sdk.callback.RemoveUserFromGroupCallback;
import com.intuit.mobile.png.sdk.callback.UnRegisterDeviceCallback;
import com.intuit.mobile.png.sdk.util.LogUtil;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PushNotificationsV2 {
	public static final String TAG = "PushNotificationsV2";	
	/**
	 * Public and mutable, and getUrl reads it on every request, so a change affects the next call.
	 * A null or empty value falls back to the environment host. The path is appended with no
	 * separator added.
	 */
	public static String URL_OVERRIDE = null;//replaces the environment host when set
	
	/**
	 * getUrl compares only against PRODUCTION, so SANDBOX selects the sandbox host.
	 */
	public enum Environment {SANDBOX, PRODUCTION};
			
	/**
	 * These three statics are written only by initialize and shared by all calls, including the
	 * background tasks that read sSENDER_ID when they build payloads.
	 */
	private static String sSENDER_ID = null;
	private static String sGCM_PROJECT_NUMBER = null;
	private static Environment sENVIRONMENT = null;	

	/**
	 * Must be called before invoking any other methods
	 * 
	 * @param senderId Sender ID assigned by PNG
	 * @param gcmProjectNumber GCM assigns an ID to your project and uses it to identify that your app is registered to receive Google Cloud Messaging (GCM).
	 * @param environment one of {@link Environment} enums
	 */
	public static void initialize(String senderId, String gcmProjectNumber, Environment environment) {
		PushNotificationsV2.sSENDER_ID = senderId;
		PushNotificationsV2.sGCM_PROJECT_NUMBER = gcmProjectNumber;
		PushNotificationsV2.sENVIRONMENT = environment;
		
		//is AsyncTask available?
		try{
			// A missing AsyncTask class is only printed, not rethrown, so initialize still goes on
			// to the parameter check.
			Class.forName("android.os.AsyncTask");
		}catch(ClassNotFoundException e){
			e.printStackTrace();
		}		
		
		// The check runs after the assignments, so a rejected call still leaves its values stored,
		// and later calls then fail their own isInitialized check.
		if(!isInitialized()){
			throw new RuntimeException("Please provide an appropriate value for each initialization parameter");
		}				
	}	
	
	private static boolean isInitialized(){
		// Empty strings count as missing for the two strings, but whitespace-only values such as "
		// " pass. The environment is checked only for null.
		if (null == PushNotificationsV2.sSENDER_ID ||
				"".equals(PushNotificationsV2.sSENDER_ID) ||
				null == PushNotificationsV2.sGCM_PROJECT_NUMBER ||
				"".equals(PushNotificationsV2.sGCM_PROJECT_NUMBER) ||
				null == PushNotificationsV2.sENVIRONMENT){
			return false;
		}else{
			return true;
		}
	}
	
	/**
     * Wrapper for GCMRegistrar
     * 
     * Allow the GCMRegistration process to start
     * 
     * Check, set up for use on the device and register for notifications from GCM
     */
	public static void registerForGCMNotifications(Context ctx){
		// The context is checked here only. The server-call methods accept a null context, because
		// their tasks never use it.
		if (null == ctx){
			throw new RuntimeException("Context must not be null");
		}
		
		if (!isInitialized()){
			throw new RuntimeException("PushNotifications is not fully initialized. Please first invoke the initialize() method");
		}
		
		// GCMRegistrar reports an empty string when it has no stored ID, so an ID that is already
		// stored skips the whole registration.
		final String regId = GCMRegistrar.getRegistrationId(ctx);
	    if (regId.equals("")) {
	    	LogUtil.i(TAG,"Registering with GCM");
	    	// The device and manifest checks run before register, so a device without GCM support
	    	// or an incomplete manifest fails here, on the caller's thread.
	    	GCMRegistrar.checkDevice(ctx);
	    	GCMRegistrar.checkManifest(ctx);
	    	// register only starts the GCM process, and this method returns nothing, so the
	    	// resulting ID reaches the caller some other way before registerUser can be used.
	    	GCMRegistrar.register(ctx, sGCM_PROJECT_NUMBER); //The SENDER_ID is nothing but your GCM project number        
	    }else{
	    	LogUtil.i(TAG,"Existing registrationId found in local GCMRegistrar. Will skip the registration call to GCM");
	    }
	}
	
	/**
	 * Registers the user with PNG
	 * 
	 * @param ctx
	 * @param userId
	 * @param userType
	 * @param groups
	 * @param registrationId
	 */
	public static void registerUser(final Context ctx, final String userId, final UserTypeEnum userType, final String[] groups, final String registrationId, final RegisterUserCallback listener){		
		// All validation runs synchronously on the caller's thread, so bad arguments throw before
		// any task starts. groups and listener may be null.
		if(!isInitialized()){
			throw new RuntimeException("PushNotifications is not fully initialized. Please first invoke the initialize() method");
		}
		
		if (null == userId || "".equals(userId)){
			throw new RuntimeException("userId must not be null or empty string");
		}
		
		if(null == userType){
			throw new RuntimeException("userType must not be null");
		}
		
		if (null == registrationId || "".equals(registrationId)){
			throw new RuntimeException("registrationId must not be null or empty string");
		}
		
		// The success, responseCode and responseDescription fields carry the result from
		// doInBackground to onPostExecute. AsyncTask makes writes in the background step visible
		// on the UI thread.
		AsyncTask<Void, Void, Void> registerUserTask = new AsyncTask<Void, Void, Void>(){
			boolean success = false;
			String responseCode = "";
			String responseDescription = "";
			
			@Override
			protected Void doInBackground(Void... params){
				String payload = createRegistrationPayload(registrationId, userId, groups, userType.value(), sSENDER_ID);
				LogUtil.i(PushNotificationsV2.TAG, "Sending registration payload to PNG: " + payload);			
				BufferedReader rd = null;
				HttpURLConnection conn = null;
				
				try{
					/* Make HTTP request payload to PNG server using the params */
					conn = post(payload, getUrl(Constants.PATH_REGISTER_USER));
					
					// The status is only logged. HttpURLConnection throws from getInputStream for
					// 4xx and 5xx statuses, so those replies end up in the catch branch with code
					// 11204 rather than in the body checks.
					int status = conn.getResponseCode();				
					LogUtil.i(PushNotificationsV2.TAG, "Http response code from PNG: " + status);				
					
					rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					
					StringBuffer sb = new StringBuffer();
		            String line;
		            // readLine drops line breaks, so a multi-line body is joined with no separator
		            // before the substring tests.
		            while ((line = rd.readLine()) != null) {
		            	sb.append(line);
		            }		            
		            String responsePayload = sb.toString();
		            
		            LogUtil.i(PushNotificationsV2.TAG, "Response payload from PNG: " + responsePayload);
		            // The body is only searched for substrings, not parsed. The quoted "success"
		            // key is tested first, so text such as "unsuccessful" in an error description
		            // does not count, and the HTTP status plays no part.
		            if(responsePayload != null && responsePayload.contains("\"success\"")){
		            	LogUtil.i(PushNotificationsV2.TAG, "Received a success response from PNG.");
		            	this.success = true;
		            }else if(responsePayload != null && responsePayload.contains("error")){
		            	LogUtil.i(PushNotificationsV2.TAG, "Received an error response from PNG.");
		            	this.success = false;
		            	this.responseCode = getJsonField("code", responsePayload);
		            	this.responseDescription = getJsonField("description", responsePayload);
		            }else{
		            	LogUtil.i(PushNotificationsV2.TAG, "Did not get recognizable response from PNG: ");
		            	this.success = false;
		            	// Fixed codes let the callback tell an unreadable body (11203) apart from
		            	// a failed request (11204), whose description carries the exception
		            	// message.
		            	this.responseCode = "11203";
		            	this.responseDescription = "Unrecognized response from PNG Server: " + responsePayload;
		            }
				}catch (Exception e){				
					String description = "Exception occurred invoking PNG server: " + e.getMessage();
					LogUtil.e(PushNotificationsV2.TAG, description, e);				
					this.success = false;
	            	this.responseCode = "11204";
	            	this.responseDescription = description;
				}finally{
					try{
						conn.disconnect();
						rd.close();
					}catch (Exception e){
						//ignore - nothing meaningful we can do at this point
					}					
				}	
				
				return null;
			}
			
			// This runs on the UI thread once doInBackground returns. When a listener is given,
			// exactly one of its two methods is called.
			protected void onPostExecute(Void unused){
				if(listener != null){
					if(this.success){
						LogUtil.i(PushNotificationsV2.TAG, "Call to PNG server for registerUser has completed successfully. Invoking callback");
						listener.onUserRegistered();
					}else{
						LogUtil.i(PushNotificationsV2.TAG, "Call to PNG server for registerUser has failed. Invoking callback");
						listener.onError(responseCode, responseDescription);
					}
				}else{
					LogUtil.i(PushNotificationsV2.TAG, "Call to PNG server for registerUser has completed. A callback instance was not provided");
				}
			}
		};
		
		// The three nulls fill the Void varargs parameter, and the task ignores its params.
		registerUserTask.execute(null, null, null);
	}
	
	/**
	 * Unregister a Device 
	 * 
	 * @param ctx
	 * @param registrationId
	 * @param listener
	 */
	public static void unRegisterDevice(final Context ctx, final String registrationId, final UnRegisterDeviceCallback listener){
		// Only the initialization and the registration ID are checked. The context and listener
		// may be null.
		if(!isInitialized()){
			throw new RuntimeException("PushNotifications is not fully initialized. Please first invoke the initialize() method");
		}
				
		if (null == registrationId || "".equals(registrationId)){
			throw new RuntimeException("registrationId must not be null or empty string");
		}
		
		AsyncTask<Void, Void, Void> unregisterDeviceTask = new AsyncTask<Void, Void, Void>(){

			boolean success = false;
			String responseCode = "";
			String responseDescription = "";
			
			@Override
			protected Void doInBackground(Void... params){
				// The single ID is sent inside a one-element gcmRegistrationIds array.
				String payload = createUnRegistrationPayload(registrationId, sSENDER_ID);
				LogUtil.i(PushNotificationsV2.TAG, "Sending UnRegistration payload to PNG: " + payload);			
				HttpURLConnection conn = null;
				BufferedReader rd = null;
				
				try {
					/* Make HTTP request payload to PNG server using the params */
					conn = post(payload, getUrl(Constants.PATH_UNREGISTER_DEVICE));
					
					int status = conn.getResponseCode();				
					LogUtil.i(PushNotificationsV2.TAG, "Http response code from PNG: " + status);	
					
					rd = new BufferedReader(new InputStreamReader(conn.getInputStream())); 
					
					StringBuffer sb = new StringBuffer();
		            String line;
		            while ((line = rd.readLine()) != null) {
		            	sb.append(line);
		            }		            
		            String responsePayload = sb.toString();
		            
		            LogUtil.i(PushNotificationsV2.TAG, "Response payload from PNG: " + responsePayload);
		            if(responsePayload != null && responsePayload.contains("\"success\"")){
		            	LogUtil.i(PushNotificationsV2.TAG, "Received a success response from PNG.");
		            	this.success = true;
		            }else if(responsePayload != null && responsePayload.contains("error")){
		            	LogUtil.i(PushNotificationsV2.TAG, "Received an error response from PNG.");
		            	this.success = false;
		            	this.responseCode = getJsonField("code", responsePayload);
		            	this.responseDescription = getJsonField("description", responsePayload);
		            }else{
		            	LogUtil.i(PushNotificationsV2.TAG, "Did not get recognizable response from PNG: ");
		            	this.success = false;
		            	this.responseCode = "11203";
		            	this.responseDescription = "Unrecognized response from PNG Server: " + responsePayload;
		            }
				} catch (Exception e) {
					String description = "Exception occurred invoking PNG server: " + e.getMessage();
					LogUtil.e(PushNotificationsV2.TAG, description, e);
					this.success = false;
					this.responseCode = "11204";
					this.responseDescription = description;
				}finally{
					try{
						conn.disconnect();
						rd.close();
					}catch (Exception e){
						//ignore - nothing meaningful we can do at this point
					}					
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void unused){
				if(listener != null){
					if(this.success){
						LogUtil.i(PushNotificationsV2.TAG, "Call to PNG server for unRegisterDevice has completed successfully. Invoking callback");
						listener.onDeviceUnRegistered();
					}else{
						LogUtil.i(PushNotificationsV2.TAG, "Call to PNG server for unRegisterDevice has failed. Invoking callback");
						listener.onError(responseCode, responseDescription);
					}
				}else{
					LogUtil.i(PushNotificationsV2.TAG, "Call to PNG server for unRegisterDevice has completed. A callback instance was not provided");
				}
			}
		};
		
		unregisterDeviceTask.execute(null, null, null);		
	}
	
	/**
	 * Remove an User From a Group 
	 * 
	 */
	public static void removeUserFromGroup(final Context ctx, final String userId, final String group, final RemoveUserFromGroupCallback listener){
		if(!isInitialized()){
			throw new RuntimeException("PushNotifications is not fully initialized. Please first invoke the initialize() method");
		}
		
		if (null == userId || "".equals(userId)){
			throw new RuntimeException("userId must not be null or empty string");
		}
		
		if (null == group || "".equals(group)){
			throw new RuntimeException("group must not be null or empty string");
		}
		
		AsyncTask<Void, Void, Void> removeUserTask = new AsyncTask<Void, Void, Void>(){

			boolean success = false;
			String responseCode = "";
			String responseDescription = "";
			
			@Override
			protected Void doInBackground(Void... params){
				// The payload helper reads sSENDER_ID itself instead of taking it as a parameter.
				String payload = createRemoveUserFromGroupPayload(userId, group);
				LogUtil.i(PushNotificationsV2.TAG, "Sending removeUser payload to PNG: " + payload);

				HttpURLConnection conn = null;
				BufferedReader rd = null;
				try{					
					/* Make HTTP request payload to PNG server using the params */
					conn = post(payload, getUrl(Constants.PATH_REMOVE_USER_FROM_GROUP));
					
					int status = conn.getResponseCode();				
					LogUtil.i(PushNotificationsV2.TAG, "Http response code from PNG: " + status);				
					
					rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					
					StringBuffer sb = new StringBuffer();
		            String line;
		            while ((line = rd.readLine()) != null) {
		            	sb.append(line);
		            }		            
		            String responsePayload = sb.toString();
		            
		            LogUtil.i(PushNotificationsV2.TAG, "Response payload from PNG: " + responsePayload);
		            if(responsePayload != null && responsePayload.contains("\"success\"")){
		            	LogUtil.i(PushNotificationsV2.TAG, "Received a success response from PNG.");
		            	this.success = true;
		            	// Only this task fills in a code and description on success. The callback
		            	// ignores them, because onUserRemovedFromGroup takes no arguments.
		            	this.responseCode = "0";
		            	this.responseDescription = "Success";
		            }else if(responsePayload != null && responsePayload.contains("error")){
		            	LogUtil.i(PushNotificationsV2.TAG, "Received an error response from PNG.");
		            	this.success = false;
		            	this.responseCode = getJsonField("code", responsePayload);
		            	this.responseDescription = getJsonField("description", responsePayload);
		            }else{
		            	LogUtil.i(PushNotificationsV2.TAG, "Did not get recognizable response from PNG.");
		            	this.success = false;
		            	this.responseCode = "11203";
		            	this.responseDescription = "Unrecognized response from PNG Server: " + responsePayload;
		            }
				}catch (Exception e){				
					String description = "Exception occurred invoking PNG server: " + e.getMessage();
					LogUtil.e(PushNotificationsV2.TAG, description, e);				
					this.success = false;
	            	this.responseCode = "11204";
	            	this.responseDescription = description;
				}finally{
					try{
						conn.disconnect();
						rd.close();
					}catch (Exception e){
						//ignore - nothing meaningful we can do at this point
					}
				}				
				
				return null;
			}
			
			protected void onPostExecute(Void unused){
				if(listener != null){
					if(this.success){
						LogUtil.i(PushNotificationsV2.TAG, "Call to PNG server for removeUserFromGroup has completed successfully. Invoking callback");
						listener.onUserRemovedFromGroup();
					}else{
						LogUtil.i(PushNotificationsV2.TAG, "Call to PNG server for removeUserFromGroup has failed. Invoking callback");
						listener.onError(responseCode, responseDescription);
					}
				}else{
					LogUtil.i(PushNotificationsV2.TAG, "Call to PNG server for removeUserFromGroup has completed. A callback instance was not provided");
				}
			}
		};
		
		removeUserTask.execute(null, null, null);		
	}
	
	/*
	 * Create the Registration Payload to invoke PNG Server
	 */
	private static String createRegistrationPayload(final String registrationId, final String userId, final String[] groups, final String userType, final String senderId){
		// userId and the groups go through JSONObject.quote, which adds the surrounding quotes and
		// escapes them, so a"b becomes "a\"b". senderId, userType and registrationId are placed
		// between literal quotes as they are.
		StringBuffer sb = new StringBuffer();
		sb.append("{\"senderId\": \"" + senderId + "\",");
		sb.append("\"userId\": " + JSONObject.quote(userId) + ",");
		sb.append("\"userType\": \"" + userType +"\",");
		// Null and blank groups are dropped. If every group is null or blank, or the array is null
		// or empty, the "groups" key is left out entirely rather than sent as an empty array.
		if(containsValues(groups)){
			sb.append("\"groups\":[");
			for(String group : groups){
				if(group != null && group.trim().length() > 0){
					sb.append(JSONObject.quote(group) + ",");
				}
			}
			// containsValues guarantees that at least one group was appended, so the last
			// character is a comma and becomes the closing bracket. For example, {"a", null, " "}
			// yields "groups":["a"], before the registration ID.
			sb.replace(sb.length()-1, sb.length(), "]");
			sb.append(",");
		}		
		sb.append("\"gcmRegistrationId\": \"" + registrationId + "\"");
		sb.append("}");
		
		return sb.toString();
	}
	
	/*
	 * Create the Un-Registration Payload
	 */
	private static String createUnRegistrationPayload(final String registrationId, final String senderId){
		StringBuffer sb = new StringBuffer();
		sb.append("{\"senderId\": \"" + senderId + "\",");
		// The server expects an array of IDs, and this call always sends exactly one.
		sb.append("\"gcmRegistrationIds\": [ \"" + registrationId + "\" ]");
		sb.append("}");
		
		return sb.toString();
	}
	
	/*
	 * Create a Remove User From Group Payload
	 */
	private static String createRemoveUserFromGroupPayload(final String userId, final String group){
		StringBuffer sb = new StringBuffer();
		sb.append("{\"senderId\": \"" + PushNotificationsV2.sSENDER_ID + "\",");
		sb.append("\"users\": [" + JSONObject.quote(userId) + "],");
		// Both the user and the group are quoted by JSONObject.quote, and the single user is
		// wrapped in a users array.
		sb.append("\"destinationGroup\": " + JSONObject.quote(group) + "}");
		
		return sb.toString();
	}

	/*
	 * Simple utility to parse error payload from PNG
	 */
	private static String getJsonField(String name,String json){
	    String result = "";
	    // The pattern matches the quoted name, a colon, at most one whitespace character, and a
	    // quoted value made only of letters, digits, whitespace and dots. Only the first match is
	    // used. An unquoted number such as "code": 500 gives "", and so does a value containing a
	    // hyphen or comma. The value in {"code":"E1","description":"Bad request."} does match.
	    String s = String.format("\"%s\":\\s?\"([a-zA-Z0-9\\s\\.]*)\"", name);
	    Pattern p = Pattern.compile(s);
	    Matcher m = p.matcher(json);
	    if (m.find()){
	        result = m.group(1);
	    }
	    return result;
	}
	
	/**
	 * False for null, an empty array, or an array whose entries are all null or blank after trim.
	 */
	private static boolean containsValues(String[] arg){
		// The method returns on the first entry that is non-blank after trimming.
		// createRegistrationPayload applies the same test to decide which groups it writes.
		if(null != arg  && arg.length > 0){
			for(String s : arg){
				if(s != null && s.trim().length() > 0){
					return true;
				}
			}
		}
		
		return false;
	}
	
	/*
	 * Utility method to get path on PNG server
	 */
	private static String getUrl(String path){
		// An override replaces the environment host for every endpoint, whatever sENVIRONMENT
		// holds.
		if(PushNotificationsV2.URL_OVERRIDE != null && !PushNotificationsV2.URL_OVERRIDE.equals("")){
			return PushNotificationsV2.URL_OVERRIDE + path;
		}else{
			if(sENVIRONMENT == Environment.PRODUCTION){
				return Constants.HOST_PROD + path;
			}else{
				return Constants.HOST_SANDBOX + path;
			}			
		}
	}
	
	/*
	 * Make an HTTP POST to PNG
	 */
    private static HttpURLConnection post(String payload, String url) throws Exception{
    	// The fixed streaming length is taken from the encoded bytes rather than the character
    	// count, so multi-byte characters are counted correctly. getBytes uses the platform
    	// default charset, which is UTF-8 on Android.
    	byte[] bytes = payload.getBytes();
    	URL mUrl = new URL(url);
    	HttpURLConnection conn = (HttpURLConnection) mUrl.openConnection();
    	// setDoOutput is required before a request body can be written. Fixed-length mode sends
    	// the body without buffering it, so exactly bytes.length bytes must be written.
    	conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setFixedLengthStreamingMode(bytes.length);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept", "application/json");
        
        // getOutputStream opens the connection, so every request setting above must come before
        // it.
        OutputStream out = conn.getOutputStream();
        try {
            out.write(bytes);
            out.close();
        } catch (Exception e) {
            // The caller gets no connection to disconnect, so it is released here.
            conn.disconnect();
            throw e;
        }
        
        // The caller owns the returned connection: it reads the status and body from it and
        // disconnects it in its finally block.
        return conn;
    }
    
    /* 
     * Toggle logging on or off in the SDK
     */
    public static void setLogging(boolean logging){
    	// The flag is delegated to LogUtil, so it applies to every later log call in this class,
    	// including those from background tasks.
    	LogUtil.setLogging(logging);
    }
}
