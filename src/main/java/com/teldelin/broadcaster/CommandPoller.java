package com.teldelin.broadcaster;

import android.content.Context;
import android.os.Handler;

import com.teldelin.command.Command;
import com.teldelin.command.CommandFactoryImpl;
import com.teldelin.exception.CommandException;
import com.teldelin.util.Logger;
import com.teldelin.util.MonitorHelper;
import com.teldelin.util.ServerConnector;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches commands from the server and executes them, repeating while the reply's "nextCommand" is
 * true.
 */
public class CommandPoller {

	protected static final String LOG_TAG = "a";

	/**
	 * The Handler binds to the Looper of the constructing thread, so the poller must be created on
	 * a thread that has one.
	 */
	protected Handler handler = new Handler();

	private Context context;

	private Runnable pollTask = new Runnable() {
		public void run() {

			Logger.log(LOG_TAG, " START :: run()");

			try {
				pollCommands();
			} catch (CommandException e) {
				Logger.log(LOG_TAG, e.getMessage());
			}

			// One-shot: after a run nothing is scheduled until start is called again.
			handler.removeCallbacks(pollTask);

			Logger.log(LOG_TAG, " END :: run()");

		}
	};

	private void schedulePoll() {

		handler.removeCallbacks(pollTask);
		// Removing first keeps at most one pending run; delay 0 runs it when the queue reaches it.
		handler.postDelayed(pollTask, 0);

	}

	
	 /**
	 * Start polling of commands
	 *  @param context
	 */
	public void start(Context context) { 

		this.context = context;

		schedulePoll();

	}

	public void pollCommands() throws CommandException {

		Logger.log(LOG_TAG, " START :: runJSONParser");

		JSONObject jsonObjSnd,jsonObjRcv;
		try {
			jsonObjSnd = new MonitorHelper(context).buildRequestJson("8");
			jsonObjRcv = ServerConnector.doPost2("/rest/command",jsonObjSnd, context);
			// A missing key throws JSONException, wrapped below; a non-boolean value fails the
			// cast.
			Boolean isNextCmdNeeded = (Boolean) jsonObjRcv.get("nextCommand");
			processCommand(jsonObjRcv);
			Logger.log(LOG_TAG, jsonObjRcv.toString());
			// The same request body is resent each round until a reply's nextCommand is false.
			while(isNextCmdNeeded!=null && isNextCmdNeeded) {
				jsonObjRcv = ServerConnector.doPost2("/rest/command",jsonObjSnd, context);
				processCommand(jsonObjRcv);
				isNextCmdNeeded = (Boolean) jsonObjRcv.get("nextCommand");
				Logger.log(LOG_TAG, jsonObjRcv.toString());
			}
		} catch (JSONException e) {
			throw new CommandException(e);
		} catch (IOException e) {
			throw new CommandException(e);
		}

		Logger.log(LOG_TAG, " END :: runJSONParser");

	}
	
	private void processCommand(JSONObject json) throws CommandException {
		Logger.log(LOG_TAG, " START :: processCommand");

		try {
			// commandCode must parse as a JSON integer, or the cast fails.
			Integer commandId = (Integer) json.get("commandCode");
			@SuppressWarnings("unchecked")
			Command command = CommandFactoryImpl.getInstance().getCommand(this.context, commandId);
			
			// Unknown codes are only logged with their description, not rejected.
			if (command!=null)
				command.execute(json, this.context);
			else 
				Logger.log(LOG_TAG, " Message :: "+json.getString("description"));
			
		}
		catch (JSONException e) {
			throw new CommandException(e);
		}
		
		Logger.log(LOG_TAG, " END :: processCommand");
	}

}
