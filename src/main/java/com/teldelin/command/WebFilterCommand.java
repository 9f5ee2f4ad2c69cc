package com.teldelin.command;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.teldelin.activity.feature.webfilter.CategorySelection;
import com.teldelin.activity.feature.webfilter.WebCategory;
import com.teldelin.activity.feature.webfilter.WebFilterCategoryStore;
import com.teldelin.activity.feature.webfilter.WebFilterPrefs;
import com.teldelin.bo.PendingCommandToServerBO;
import com.teldelin.bo.WebFilterCommandBO;
import com.teldelin.bo.WebFilterCommandCategoryBO;
import com.teldelin.bo.WebFilterCommandWrapperBO;
import com.teldelin.database.MonitorDatabaseAdapter;
import com.teldelin.exception.CommandException;
import com.teldelin.service.MonitorState;
import com.teldelin.tabletsecurity.R;
import com.teldelin.util.Logger;
import com.teldelin.util.MonitorHelper;
import com.teldelin.util.ServerConnector;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The web filter's settings between the device and the server: execute keeps the server's settings
 * (the browsers to leave alone or block, and the categories blocked for each age range), and
 * uploadLocalConfig sends the settings made on the device.
 */
public class WebFilterCommand implements Command {

	private static final int UPLOAD_CODE = 60;

	@Override
	public void execute(JSONObject json, Context context) throws CommandException {
		Logger.log("WebFilterCommand", " START :: WebFilterCommand.execute(): " + json.toString());
		try {
			SharedPreferences.Editor editor = context.getSharedPreferences("monitor", 0).edit();
			editor.putString("WEB_FILTER_COMMAND_ALL_DATA_SHARED_PREFS_KEY_KEY", json.toString());
			editor.commit();

			WebFilterCommandBO data = new Gson().fromJson(json.toString(), WebFilterCommandWrapperBO.class).getData();
			List<List<WebFilterCommandCategoryBO>> ages = categoriesByAge(data);
			WebFilterCategoryStore store = WebFilterCategoryStore.getInstance(context);
			store.openWritable();
			for (int age = 0; age < ages.size(); age++) {
				if (ages.get(age) == null) {
					continue;
				}
				for (WebFilterCommandCategoryBO item : ages.get(age)) {
					WebCategory category = store.getById(Integer.parseInt(item.getId()));
					boolean blocked = item.getCp() != null && item.getCp() == 1;
					if (age == 0) category.setUser5(blocked);
					if (age == 1) category.setUser10(blocked);
					if (age == 2) category.setUser14(blocked);
					if (age == 3) category.setUser17(blocked);
					if (age == 4) category.setUser18(blocked);
					store.updateUserSettings(category);
				}
			}
			MonitorState.loadBlockedCategories(context);
		} catch (Exception e) {
			Logger.log("WebFilterCommand", " WebFilterCommand.execute():ERROR: " + e.getLocalizedMessage());
			throw new CommandException(e.getMessage());
		}
	}

	/**
	 * Sends the filter's state, age range, browser choice and options, each age range's blocked
	 * categories and the allowed and blocked addresses. Once the server took them the settings no
	 * longer count as changed; when it cannot be reached they wait with the pending commands.
	 */
	public void uploadLocalConfig(final Context context) {
		new Thread() {
			@Override
			public void run() {
				String serverurl = context.getResources().getString(R.string.HTTPSServerIP) + "/rest/webfilter";
				JSONObject request = null;
				try {
					request = new MonitorHelper(context).buildRequestJson(Integer.toString(UPLOAD_CODE));
					request.put("commandId", 0L);
					request.put("data", localConfig(context));
					JSONObject response = ServerConnector.doPost2("/rest/webfilter", request, context);
					if ("0".equals(response.optString("responseCode"))) {
						WebFilterPrefs.clearSettingsChanged(context);
						Logger.log("WebFilterCommand", "uploadLocalConfig: web filter settings uploaded");
						return;
					}
					Logger.log("WebFilterCommand", "uploadLocalConfig: server answered " + response.optString("responseCode"));
				} catch (Exception e) {
					Logger.log("WebFilterCommand", "uploadLocalConfig: ERROR " + e.getMessage());
				}
				if (request != null) {
					PendingCommandToServerBO pending = new PendingCommandToServerBO();
					pending.setCommand(request.toString());
					pending.setCommandCode(UPLOAD_CODE);
					pending.setServerUrl(serverurl);
					pending.setTimeMillis(System.currentTimeMillis());
					MonitorState.getInstance().addPendingCommand2(pending, context);
				}
			}
		}.start();
	}

	private static JSONObject localConfig(Context context) throws Exception {
		WebFilterCommandBO categories = new WebFilterCommandBO();
		List<List<WebFilterCommandCategoryBO>> ages = new ArrayList<List<WebFilterCommandCategoryBO>>();
		for (int age = 0; age < 5; age++) {
			ages.add(new ArrayList<WebFilterCommandCategoryBO>());
		}
		WebFilterCategoryStore store = WebFilterCategoryStore.getInstance(context);
		store.openReadable();
		for (WebCategory category : store.getAll()) {
			boolean[] user = { category.getUser5(), category.getUser10(), category.getUser14(),
					category.getUser17(), category.getUser18() };
			for (int age = 0; age < 5; age++) {
				WebFilterCommandCategoryBO item = new WebFilterCommandCategoryBO();
				item.setId(Integer.toString(category.getId()));
				item.setCp(user[age] ? 1 : 0);
				ages.get(age).add(item);
			}
		}
		categories.setCategory0(ages.get(0));
		categories.setCategory1(ages.get(1));
		categories.setCategory2(ages.get(2));
		categories.setCategory3(ages.get(3));
		categories.setCategory4(ages.get(4));
		JSONObject data = new JSONObject(new Gson().toJson(categories));

		SharedPreferences monitor = context.getSharedPreferences("monitor", 0);
		SharedPreferences browser = context.getSharedPreferences("safe_browser_prefs_key", 0);
		data.put("webFilterSearchAllowed", monitor.getBoolean("webFilterSearchAllowed", false));
		data.put("webFilterAge", monitor.getInt("webFilterAge", 0));
		data.put("webFilterUseMMGBrowser", monitor.getBoolean("webFilterUseMMGBrowser", false));
		data.put("allowDownloads", browser.getBoolean("safe_browser_prefs_parent_allow_downloads", false));
		data.put("disableLocation", browser.getBoolean("safe_browser_prefs_parent_disabled_location", false));

		JSONArray allowed = new JSONArray();
		JSONArray blocked = new JSONArray();
		MonitorDatabaseAdapter db = new MonitorDatabaseAdapter(context);
		db.open();
		for (CategorySelection rule : db.getAllowedOrBlockedUrls()) {
			(rule.isEnabled() ? allowed : blocked).put(rule.getName());
		}
		db.close();
		data.put("allowedUrls", allowed);
		data.put("blockedUrls", blocked);
		return data;
	}

	private static List<List<WebFilterCommandCategoryBO>> categoriesByAge(WebFilterCommandBO data) {
		List<List<WebFilterCommandCategoryBO>> ages = new ArrayList<List<WebFilterCommandCategoryBO>>();
		ages.add(data.getCategory0());
		ages.add(data.getCategory1());
		ages.add(data.getCategory2());
		ages.add(data.getCategory3());
		ages.add(data.getCategory4());
		return ages;
	}
}
