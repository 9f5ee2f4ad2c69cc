/*
 * Sends a JSON object as a POST body and parses the JSON reply, in plain and HTTPS forms, where
 * each HTTPS form retries through its plain counterpart on any exception. doPost2 and doPostHttps
 * build the URL from the HTTPSServerIP string resource plus a request path, while doPostUrl and
 * doPostHttpsUrl take a full URL. The plain forms read through readResponse; the HTTPS forms
 * repeat the same line loop inline. When a reply from doPost2 or doPostHttps carries errorCode -3,
 * GcmRegistration.setRegisteredOnServer(false) is called and RegistrationIntentService is started.
 * fetchUrl issues a GET and returns the body text only for status 200.
 */
package com.teldelin.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.teldelin.MyApplication;
import com.teldelin.broadcaster.CommandPoller;
import com.teldelin.gcm.GcmRegistration;
import com.teldelin.service.RegistrationIntentService;
import com.teldelin.tabletsecurity.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state; every method is static and opens its own connection.
 */
public class ServerConnector {
    /**
     * The tag is CommandPoller's simple name, so this class's log lines appear under that tag.
     */
    private static final String logTag = CommandPoller.class.getSimpleName();

    /**
     * Writes the body before calling connect(); getOutputStream already opens the connection, so
     * the later connect() has no further effect.
     */
    public static JSONObject doPost2(String requestPath, JSONObject nvPairs, Context context) throws IOException, JSONException {
        Logger.log(logTag, " START :: doPost()" + "Request => " + nvPairs.toString());
        JSONObject objResponse = null;

        // The path is appended with no separator, so either the resource or requestPath must
        // supply the slash.
        String s_url = context.getString(R.string.HTTPSServerIP);
        URL url = new URL(s_url + requestPath);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        // 60000 ms gives 60 seconds each for connecting and for waiting on data.
        conn.setReadTimeout(60000);// milliseconds
        conn.setConnectTimeout(60000);// milliseconds
        conn.setRequestMethod("POST");
        conn.setDoInput(true);
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        conn.setDoOutput(true);
        OutputStream os = conn.getOutputStream();
        // The body is encoded as UTF-8 to match the charset in the Content-Type header.
        byte[] outputBytes = nvPairs.toString().getBytes("UTF-8");
        os.write(outputBytes);
        os.flush();
        os.close();
        conn.connect();

        // An error status makes getInputStream throw IOException, and a body that is not a JSON
        // object throws JSONException; neither is caught here.
        objResponse = readResponse(conn);

        Log.d(logTag," END :: doPost()" + "Response => "  + objResponse.toString() );

        // has() guards getInt, which still throws JSONException if errorCode is present but not
        // numeric.
        if(objResponse.has("errorCode") && objResponse.getInt("errorCode") == -3) {
            GcmRegistration gcmRegistration = new GcmRegistration(context);
            gcmRegistration.setRegisteredOnServer(false);

            Intent intent = new Intent(context, RegistrationIntentService.class);
            context.startService(intent);
        }
        return objResponse;
    }

    /**
     * Same request as doPost2 against a caller-supplied URL, without the errorCode -3 handling.
     */
    public static JSONObject doPostUrl(String url, JSONObject nvPairs) throws IOException, JSONException {
        Logger.log(logTag, " START :: doPost() to " + url + "\n" + "Request => " + nvPairs.toString());
        JSONObject objResponse = null;

        URL url1 = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) url1.openConnection();

        conn.setReadTimeout(60000);// milliseconds
        conn.setConnectTimeout(60000);// milliseconds
        conn.setRequestMethod("POST");
        conn.setDoInput(true);
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        conn.setDoOutput(true);

        OutputStream os = conn.getOutputStream();
        byte[] outputBytes = nvPairs.toString().getBytes("UTF-8");
        os.write(outputBytes);
        os.flush();
        os.close();
        conn.connect();

        objResponse = readResponse(conn);

        Log.d(logTag," END :: doPostURL()" + "Response => "  + objResponse.toString() );

        return objResponse;
    }

    /** Reads the connection's JSON reply up to the first empty line, then closes the stream and disconnects. */
    private static JSONObject readResponse(HttpURLConnection conn) throws IOException, JSONException {
        // Declared outside the try so the finally block can close it when getInputStream
        // succeeded.
        InputStream is = null;
        try {
            is = conn.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            // Logs the reader object's toString, not the response content.
            Logger.log(logTag, isr.toString());
            BufferedReader reader = new BufferedReader(isr, 8000);
            String line = null;
            line = reader.readLine();
            StringBuilder builder = new StringBuilder();

            // Reading stops at end of stream or at the first empty line; e.g. a body
            // "{\"a\":1}\n\n{\"b\":2}" yields only {"a":1}.
            while (line != null && line.length() > 0) {
                // Lines are rejoined with "\n", so a JSON object spread over several lines still
                // parses.
                builder.append(line + "\n");
                line = reader.readLine();
            }
            return new JSONObject(builder.toString());
        } finally {
            // Runs even when the JSON parse throws, so the stream is closed and the connection
            // released on every path.
            if (is != null)
                is.close();
            conn.disconnect();
        }
    }

    /**
     * An HTTPS POST built like doPost2; any exception inside the try block sends the same request
     * through doPost2 instead.
     */
    public static JSONObject doPostHttps(String requestPath, JSONObject nvPairs, Context context) throws IOException, JSONException {

        Log.d(logTag, " START :: doPostHTTPS()" + "Request => " + nvPairs.toString());
        JSONObject objResponse = null;
        String line = null;
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = null;
        HttpsURLConnection conn = null;
        try {
            String s_url = context.getString(R.string.HTTPSServerIP);
            URL url = new URL(s_url + requestPath);
            // Passing null key and trust managers makes the TLS context use the platform defaults.
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, null, new SecureRandom());

            conn = (HttpsURLConnection) url.openConnection();
            conn.setSSLSocketFactory(ctx.getSocketFactory());
            conn.setReadTimeout(60000);// milliseconds
            conn.setConnectTimeout(60000);// milliseconds
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setDoOutput(true);

            Logger.log(logTag, " HTTPS doPostHTTPS() BEFore connecting to server");

            // Here connect() runs before getOutputStream, the reverse of the plain forms.
            conn.connect();
            Logger.log(logTag, " HTTPS doPostHTTPS() After connecting to server");

            OutputStream os = conn.getOutputStream();
            byte[] outputBytes = nvPairs.toString().getBytes("UTF-8");
            os.write(outputBytes);
            os.flush();
            os.close();

            Logger.log(logTag, " HTTPS doPostHTTPS() After sending outputstream");

            InputStream is = conn.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            Logger.log(logTag, isr.toString());
            reader = new BufferedReader(isr, 8000);
            line = reader.readLine();

            Logger.log(logTag, " HTTPS doPostHTTPS() After reading resonse");

            while (line != null && line.length() > 0) {
                builder.append(line + "\n");
                line = reader.readLine();
            }

        } catch (Exception e) {
            // Logs the cause and records a Transport/HTTPS_TO_HTTP event with value 1 before
            // retrying.
            Logger.log(logTag, " HTTPS doPostHTTPS() Error connecting to server " + e.getMessage());
            // GA analytics
            Tracker tracker = MyApplication.getTracker();
            // MyApplication.getTracker() must return a non-null tracker here, or the send call
            // throws before the retry is reached.
            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
            eventBuilder.setCategory("Transport");
            eventBuilder.setAction("HTTPS_TO_HTTP");
            eventBuilder.setLabel("Parental_Control");
            eventBuilder.setValue(1L);
            tracker.send(eventBuilder.build());
            // Retry through doPost2 on failure
            return doPost2(requestPath, nvPairs, context);

        } finally {
            // The finally block still runs after the retry returns, closing this attempt's reader
            // and connection.
            if (reader != null)
                reader.close();
            if (conn != null)
                conn.disconnect();
        }

        // Parsing happens outside the try, so a malformed or empty body throws JSONException to
        // the caller instead of triggering the retry.
        objResponse = new JSONObject(builder.toString());

        // Same errorCode -3 handling as doPost2, applied to the HTTPS reply.
        if(objResponse.has("errorCode") && objResponse.getInt("errorCode") == -3) {
            GcmRegistration gcmRegistration = new GcmRegistration(context);
            gcmRegistration.setRegisteredOnServer(false);

            Intent intent = new Intent(context, RegistrationIntentService.class);
            context.startService(intent);
        }

        Log.d(logTag," END :: HTTPS doPostHTTPS()" + "Response => "  + objResponse.toString() );

        return objResponse;
    }

    /**
     * An HTTPS POST to a full URL; on any exception it retries through doPostUrl and does no
     * errorCode or analytics handling.
     */
    public static JSONObject doPostHttpsUrl(String url, JSONObject nvPairs) throws IOException, JSONException {

        Log.d(logTag, " START :: doPostHTTPS()" + "Request => " + nvPairs.toString());
        JSONObject objResponse = null;
        String line = null;
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = null;
        HttpsURLConnection conn = null;
        try {
            URL url1 = new URL(url);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, null, new SecureRandom());

            conn = (HttpsURLConnection) url1.openConnection();
            conn.setSSLSocketFactory(ctx.getSocketFactory());
            conn.setReadTimeout(60000);// milliseconds
            conn.setConnectTimeout(60000);// milliseconds
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setDoOutput(true);

            Log.d(logTag, "  :: HTTPS doPostHTTPS() before connect");
            conn.connect();
            Log.d(logTag, "  :: HTTPS doPostHTTPS() after connect");

            OutputStream os = conn.getOutputStream();
            byte[] outputBytes = nvPairs.toString().getBytes("UTF-8");
            os.write(outputBytes);
            os.flush();
            os.close();

            InputStream is = conn.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            Logger.log(logTag, isr.toString());
            reader = new BufferedReader(isr, 8000);
            line = reader.readLine();
            while (line != null && line.length() > 0) {
                builder.append(line + "\n");
                line = reader.readLine();
            }

        } catch (Exception e) {
            Logger.log(logTag, " HTTPS doPostURLHTTPS() Error connecting to server " + e.getMessage());
            // Returns the plain retry's result; the finally block still closes this attempt's
            // resources.
            return doPostUrl(url, nvPairs);
        } finally {
            if (reader != null)
                reader.close();
            if (conn != null)
                conn.disconnect();
        }

        // An empty or non-JSON body throws JSONException here, outside the retry.
        objResponse = new JSONObject(builder.toString());

        Log.d(logTag," END :: HTTPS doPostHTTPS()" + "Response => "  + objResponse.toString() );

        return objResponse;
    }

    /**
     * Issues a GET and returns the body text up to its first empty line, or an empty string when
     * the status is not 200.
     */
    public static String fetchUrl(String url) throws IOException, KeyManagementException, NoSuchAlgorithmException {

        String line = null;
        StringBuilder builder = new StringBuilder();

        URL url1 = new URL(url);
        // The TLS context is built for every URL but used only when the connection turns out to be
        // HTTPS.
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, null, new SecureRandom());

        // A plain http URL (the URL-category stand-in's) takes no TLS context.
        HttpURLConnection conn = (HttpURLConnection) url1.openConnection();
        if (conn instanceof HttpsURLConnection) {
            ((HttpsURLConnection) conn).setSSLSocketFactory(ctx.getSocketFactory());
        }
        conn.setReadTimeout(60000);// milliseconds
        conn.setConnectTimeout(60000);// milliseconds
        conn.setRequestMethod("GET");
        conn.setDoInput(true);

        // getResponseCode sends the request and blocks until the status arrives, within the
        // 60-second timeouts.
        int statusCode = conn.getResponseCode();
        // Any other status, e.g. 404 or a 301 not followed, leaves the builder empty.
        if(statusCode == 200) {
            InputStream is = conn.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            Logger.log(logTag, isr.toString());
            BufferedReader reader = new BufferedReader(isr, 8000);
            line = reader.readLine();
            while (line != null && line.length() > 0) {
                builder.append(line + "\n");
                line = reader.readLine();
            }
        }
        // conn is never null at this point, so the connection is always disconnected before
        // returning.
        if (conn!=null)
            conn.disconnect();
        return builder.toString();
    }
}
