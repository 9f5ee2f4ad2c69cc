package com.teldelin.upload;

import android.content.Context;
import android.util.Log;

import com.teldelin.bo.BrowserLogBO;
import com.teldelin.database.MonitorDatabaseAdapter;
import com.teldelin.usage.AppUsageTracker;
import com.teldelin.util.MonitorHelper;
import com.teldelin.util.ServerConnector;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Upload Browser Logs
 *
 */
public class BrowserLogUploadTask extends BaseUploadTask{
    
    /**
     * Constructor for adding context.
     * @param context
     */
    public BrowserLogUploadTask(Context context){
        this.context=context;
    }
    
    /**
     * Run Task.
     */
    @Override
    public void run() {
        
        Log.i(BrowserLogUploadTask.class.getSimpleName(), " START :: run()" + Calendar.getInstance().getTime());
        
        // Update App Usage
        new AppUsageTracker().updateUsage(this.context);
        
        MonitorHelper monitorHelper = new MonitorHelper(context);
        
        //WEBPATTERN Sync,
        MonitorDatabaseAdapter monitorDatabase = null;
        // Marked on every run, before any logs are read.
        monitorHelper.markFirstTimeDone("patternType_2");
        
        //END WEBPATTERN SYNC
        
        //Query for Browser Logs
        monitorDatabase = new MonitorDatabaseAdapter(context);
        monitorDatabase.open();
        List<BrowserLogBO> browserLogs = monitorDatabase.getBrowserLogs(false, 0L);
        monitorDatabase.noOp();

        try {
            JSONObject jsonRequest = monitorHelper.buildRequestJson("30");

            JSONArray dataJSONArray = new JSONArray();
            // The array is attached before it is filled, so an empty log list still sends "data":
            // [].
            jsonRequest.put("data", dataJSONArray);
            
            // add each browser log to the request
            if (browserLogs != null && browserLogs.size() > 0) {

                for (BrowserLogBO browserLogBO : browserLogs) {
                    JSONObject browserLogJsonObject = new JSONObject();
                    browserLogJsonObject.put("accessUrl", browserLogBO.getAccessUrl());
                    browserLogJsonObject.put("beginAt", browserLogBO.getBeginAt());
                    dataJSONArray.put(browserLogJsonObject);

                }
            }
            // Upload Data
            JSONObject jsonResponse = ServerConnector.doPost2("/rest/webbrowsinglog", jsonRequest, context);

            //Log Data
            logResponse(jsonResponse);

            //Process Data
            String responseCode = jsonResponse.getString("responseCode");
            // Only responseCode "0" clears the logs; any other code leaves them stored for the
            // next run.
            if(responseCode != null && responseCode.equalsIgnoreCase("0")){
                
                MonitorDatabaseAdapter downloadedLogsDb=new MonitorDatabaseAdapter(context);  
                downloadedLogsDb.open();
                // The saved date is the latest beginAt still in the database just before the logs
                // are cleared.
                long latestBeginAt = downloadedLogsDb.getLatestBeginAt();
                
                //Save Executed Date
                saveLastExecuteDate(this.getClass().getName(), latestBeginAt);
                
                //Remove uploaded logs.
               downloadedLogsDb.clearBrowserLogs(browserLogs);
               downloadedLogsDb.noOp();
            }
        }
        catch (JSONException ex) {
            // Errors are logged and swallowed; an exception escaping run() would cancel the whole
            // java.util.Timer and its later runs.
            ex.printStackTrace();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        
        Log.i(BrowserLogUploadTask.class.getSimpleName(), " END :: run()" + Calendar.getInstance().getTime());
    }
}
