package com.teldelin.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.teldelin.tabletsecurity.R;
import com.teldelin.util.Logger;
import com.teldelin.util.ServerConnector;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

/**
 * Helper class used to register the GCM ID with the server.
 */
public final class ServerRegistration {

    /**
     * Register this account/device pair within the server.
     *
     */
	
    public static boolean registerDevice(final Context context, final String regId) {
        String serverUrl = context.getResources().getString(R.string.HTTPSServerIP) + "/gcmregister";

        // Register the ID on the server, retrying a couple of times
        // with exponential backoff.
        long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);


        		SharedPreferences sharedPrefs = context.getSharedPreferences("monitor", Context.MODE_PRIVATE);
        		String phoneId = sharedPrefs.getString("phoneId", "");
        		String phoneNum=sharedPrefs.getString("phoneNo", "");
        		String email=sharedPrefs.getString("email", "");
        		
        		// A number shorter than 4 characters, including the "" default, counts as missing;
        		// the "user.info" value replaces it and may itself be "".
        		if (phoneNum == null || phoneNum.length() < 4) {
        			SharedPreferences sharedPrefs2 = context.getSharedPreferences("user.info", Context.MODE_PRIVATE);
        			phoneNum = sharedPrefs2.getString("user.info.phone", "");
        		}   

        // Backoff starts at 2000 ms plus 0-999 ms of jitter and doubles after each failure;
        // starting at 2500 the four sleeps are 2500, 5000, 10000 and 20000 ms, 37.5 s in all.
        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
            try {
                Logger.log("GCMDemo", "registering device (regId = " + regId + ")");

                Map<String, String> params = new HashMap<String, String>();
                params.put("regId", regId);
                params.put("phoneId", phoneId);
                params.put("phoneNumber", phoneNum);
                params.put("email", email);
                

                JSONObject jsonResponse = postToServer(serverUrl, params);

                // A null response, a missing key or an unreadable value all leave "", which takes
                // the error branch and is retried.
                String responseCode = "";
                try {
                    if (jsonResponse != null && jsonResponse.has("responseCode")) {
                        responseCode = jsonResponse.getString("responseCode");
                    }
                } catch (Exception ex) {
                }

                // Only "0" sets the registered-on-server flag; "-2" returns true without setting
                // it, so ensureRegistered starts the service again on a later call.
                if(responseCode.equalsIgnoreCase("0")) {
                    GcmRegistration registrar = new GcmRegistration(context);
                    registrar.setRegisteredOnServer(true);
                    Logger.log("GCM","Successfully registered the registratio ID to the server: " + regId);
                    return true;
                }
                else if (responseCode.equalsIgnoreCase("-2")){
                
                	// Treated as success as well.
                    return true;
                }
                else {
                    Logger.log("GCM","Error registering gcm ID, with responseCode fro server:  " + responseCode);
                    // Throwing here sends a bad response code down the same retry path as a
                    // network failure.
                    throw new IOException("Invalid response code from server.");
                }
            } catch (IOException e) {
                // Retry on any error.
                Log.e("GCMDemo", "Failed to register on attempt " + i, e);
                // No sleep after the final attempt.
                if (i == MAX_ATTEMPTS) {
                    break;
                }
                try {
                    Log.d("GCMDemo", "Sleeping for " + backoff + " ms before retry");
                    Thread.sleep(backoff);
                } catch (InterruptedException e1) {
                    // Interrupted - exit.
                    Log.d("GCMDemo", "Thread interrupted: abort remaining retries!");
                    // The interrupt status is restored so the caller can still see it.
                    Thread.currentThread().interrupt();
                    return false;
                }
                // increase backoff exponentially
                backoff *= 2;
            }
        }
        
        return false;
    }


    /**
     * Issue a POST request to the server.
     *
     * @param endpoint POST address.
     * @param params request parameters.
     *
     * @throws IOException propagated from POST.
     */
    private static JSONObject postToServer(String endpoint, Map<String, String> params) throws IOException {

    	
    	JSONObject jsonResponse = new JSONObject();
    	
    	JSONObject jsonReq = new JSONObject();
    	Iterator it = params.entrySet().iterator();

    	try {
	
			while (it.hasNext()) {
					Map.Entry pairs = (Map.Entry) it.next();
					// Every value is put as a string, so all params must be strings.
					jsonReq.put((String) pairs.getKey(),(String) pairs.getValue());
	
	
			}
	
			Logger.log("baidu", "ServerUtilities HTTP posting to server:  " + endpoint);
			jsonResponse = ServerConnector.doPostUrl(endpoint, jsonReq);
	
			
    	}

    	catch (Exception ex) {
    		// Any failure while building or posting becomes an IOException carrying only the
    		// message, which registerDevice retries.
    		Logger.log("GCM", "ServerUtilities HTTP posting error to server: " + ex.getMessage());
    		throw new IOException(ex.getMessage());
		}
    	
    	return jsonResponse;
    }
    
    /**
     * Total attempts, counting the first.
     */
    private static final int MAX_ATTEMPTS = 5;
    private static final int BACKOFF_MILLI_SECONDS = 2000;
    private static final Random random = new Random();
}
