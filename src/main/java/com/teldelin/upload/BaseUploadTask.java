package com.teldelin.upload;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Calendar;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs on a Timer thread; subclasses must set context before run, since saveLastExecuteDate reads
 * it.
 */
public abstract class BaseUploadTask extends TimerTask{
    
    /** Application Context. */
    protected Context context;

    /** Log response data. */
    protected void logResponse(JSONObject jsonResponse) throws JSONException {

        Log.i(this.getClass().getSimpleName(), " START :: responseData()" + Calendar.getInstance().getTime());
        // getString throws JSONException when "responseCode" or "description" is absent, so
        // callers see that as a failure.
        Log.i(this.getClass().getSimpleName(), jsonResponse.getString("responseCode"));
        Log.i(this.getClass().getSimpleName(), jsonResponse.getString("description"));
        Log.i(this.getClass().getSimpleName(), " END :: responseData()" + Calendar.getInstance().getTime());
    }
    
    /** Update last execute date in shared preference. */
    protected void saveLastExecuteDate(String classname, long millisecs){
        SharedPreferences sharedPrefs = context.getSharedPreferences("lastExecuteDate", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putLong(classname, millisecs);
        // commit() writes synchronously, so the value, keyed by the given class name, is on disk
        // before this returns.
        editor.commit();
    }
}
