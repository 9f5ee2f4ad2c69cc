/*
 * Saves a new phone number from the command's "data" object into the "monitor" preferences under
 * "phoneNo", trimmed. A missing number or a malformed payload is logged and reported to the caller
 * as a CommandException.
 */
package com.teldelin.command;

import android.content.Context;
import android.content.SharedPreferences;

import com.teldelin.exception.CommandException;
import com.teldelin.util.Logger;

import org.json.JSONObject;

public class UpdateKidPhoneNumberCommand implements Command {

    @Override
    public void execute(JSONObject jsonObject, Context context) throws CommandException {

        Logger.log("UpdateKidPhoneNumberCommand", " START :: UpdateKidPhoneNumberCommand.execute(): "+jsonObject.toString());

        try {

            JSONObject jsonData = (JSONObject)jsonObject.get("data");

            // Without "phoneNumber" the method stops here and the stored number stays unchanged.
            if(jsonData.has("phoneNumber") == false) {
                throw new CommandException("Phone number new is not present!");
            }

            String phoneNumberNew = jsonData.getString("phoneNumber");

            // update monitor prefs
            SharedPreferences prefs = context.getSharedPreferences("monitor", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Whitespace is trimmed before storing, but the log line below prints the untrimmed
            // value.
            editor.putString("phoneNo", phoneNumberNew.trim());
            editor.apply();

            Logger.log("UpdateKidPhoneNumberCommand", " phone number is updated:  "+phoneNumberNew);

            }catch (Exception e){
            Logger.log("UpdateKidPhoneNumberCommand", " UpdateKidPhoneNumberCommand.execute():ERROR: "+e.getLocalizedMessage());

            // Only the message is passed on, not the original exception, so the caller loses its
            // stack trace.
            throw new CommandException(e.getMessage());
        }
    }

}
