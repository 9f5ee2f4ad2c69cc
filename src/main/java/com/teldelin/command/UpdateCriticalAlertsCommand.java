/*
 * Applies a critical-alerts settings command. The "data" object of the payload is bound by Gson to
 * CriticalAlertsCommandBO, and each of its getters is copied into the "monitor" preferences. Every
 * one of the nine alert categories gets three boolean keys: an overall enable flag, an inbound
 * flag and an outbound flag. Any failure while parsing or writing becomes a CommandException, and
 * in that case no key is changed.
 */
package com.teldelin.command;

import android.content.Context;
import android.content.SharedPreferences;

import com.teldelin.bo.CriticalAlertsCommandBO;
import com.teldelin.exception.CommandException;
import com.teldelin.util.Logger;
import com.google.gson.Gson;

import org.json.JSONObject;

public class UpdateCriticalAlertsCommand implements Command{

    /**
     * Used as the log tag for both the start and end lines.
     */
    private static final String TAG = "u";

    @Override
    public void execute(JSONObject jsonObject, Context context) throws CommandException {
        Logger.log(TAG, " START :: AddSensitiveWordCommand.execute()");

        try {

            // get throws if "data" is absent, and the cast throws if it is not a JSON object. Both
            // end up wrapped in CommandException below.
            JSONObject jsonData = (JSONObject)jsonObject.get("data");
            Gson jsonMapper = new Gson();
            // Turning the org.json object back into text lets Gson bind it to the business object.
            CriticalAlertsCommandBO commandBO = jsonMapper.fromJson(jsonData.toString(), CriticalAlertsCommandBO.class);

            SharedPreferences prefs = context.getSharedPreferences("monitor", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            // Keys are written as literal strings, so any reader of the "monitor" preferences must
            // use exactly these spellings.
            editor.putBoolean("SUICIDE_ALERTS_ENABLED_PREFS_KEY", commandBO.isSuicideAlertEnabled());
            editor.putBoolean("SUICIDE_ALERTS_INBOUND_ENABLED_PREFS_KEY", commandBO.isSuicideAlertInboundEnabled());
            editor.putBoolean("SUICIDE_ALERTS_OUTBOUND_ENABLED_PREFS_KEY", commandBO.isSuicideAlertOutboundEnabled());

            editor.putBoolean("PREGNANCY_ALERTS_ENABLED_PREFS_KEY", commandBO.isPregnancyAlertEnabled());
            editor.putBoolean("PREGNANCY_ALERTS_INBOUND_ENABLED_PREFS_KEY", commandBO.isPregnancyAlertInboundEnabled());
            editor.putBoolean("PREGNANCY_ALERTS_OUTBOUND_ENABLED_PREFS_KEY", commandBO.isPregnancyAlertOutboundEnabled());

            editor.putBoolean("DRUG_ALERTS_ENABLED_PREFS_KEY", commandBO.isDrugAbuseAlertEnabled());
            editor.putBoolean("DRUG_ALERTS_INBOUND_ENABLED_PREFS_KEY", commandBO.isDrugAbuseAlertInboundEnabled());
            editor.putBoolean("DRUG_ALERTS_OUTBOUND_ENABLED_PREFS_KEY", commandBO.isDrugAbuseAlertOutboundEnabled());

            editor.putBoolean("VIOLENCE_ALERTS_ENABLED_PREFS_KEY", commandBO.isViolenceAlertEnabled());
            editor.putBoolean("VIOLENCE_ALERTS_INBOUND_ENABLED_PREFS_KEY", commandBO.isViolenceAlertInboundEnabled());
            editor.putBoolean("VIOLENCE_ALERTS_OUTBOUND_ENABLED_PREFS_KEY", commandBO.isViolenceAlertOutboundEnabled());

            editor.putBoolean("BULLYING_ALERTS_ENABLED_PREFS_KEY", commandBO.isBullyingAlertEnabled());
            editor.putBoolean("BULLYING_ALERTS_INBOUND_ENABLED_PREFS_KEY", commandBO.isBullyingAlertInboundEnabled());
            editor.putBoolean("BULLYING_ALERTS_OUTBOUND_ENABLED_PREFS_KEY", commandBO.isBullyingAlertOutboundEnabled());

        		// Add updating key values for SexTalk Alerts

            editor.putBoolean("SEX_TALK_ALERTS_ENABLED_PREFS_KEY", commandBO.isSexTalkAlertEnabled());
            editor.putBoolean("SEX_TALK_ALERTS_INBOUND_ENABLED_PREFS_KEY", commandBO.isSexTalkAlertInboundEnabled());
            editor.putBoolean("SEX_TALK_ALERTS_OUTBOUND_ENABLED_PREFS_KEY", commandBO.isSexTalkAlertOutboundEnabled());

            // Add updating key values for LoveTalk Alerts

            editor.putBoolean("LOVE_TALK_ALERTS_ENABLED_PREFS_KEY", commandBO.isLoveTalkAlertEnabled());
            editor.putBoolean("LOVE_TALK_ALERTS_INBOUND_ENABLED_PREFS_KEY", commandBO.isLoveTalkAlertInboundEnabled());
            editor.putBoolean("LOVE_TALK_ALERTS_OUTBOUND_ENABLED_PREFS_KEY", commandBO.isLoveTalkAlertOutboundEnabled());

            // Add updating key values for Depression Alerts

            editor.putBoolean("DEPRESSION_ALERTS_ENABLED_PREFS_KEY", commandBO.isDepressionAlertEnabled());
            editor.putBoolean("DEPRESSION_ALERTS_INBOUND_ENABLED_PREFS_KEY", commandBO.isDepressionAlertInboundEnabled());
            editor.putBoolean("DEPRESSION_ALERTS_OUTBOUND_ENABLED_PREFS_KEY", commandBO.isDepressionAlertOutboundEnabled());

            // Add updating key values for Profanity Alerts

            editor.putBoolean("PROFANITY_ALERTS_ENABLED_PREFS_KEY", commandBO.isProfanityAlertEnabled());
            editor.putBoolean("PROFANITY_ALERTS_INBOUND_ENABLED_PREFS_KEY", commandBO.isProfanityAlertInboundEnabled());
            editor.putBoolean("PROFANITY_ALERTS_OUTBOUND_ENABLED_PREFS_KEY", commandBO.isProfanityAlertOutboundEnabled());

            // There is only one apply after all 27 puts, so the values land together. If anything
            // threw earlier, this editor is never applied and the stored flags stay as they were.
            editor.apply();
        } catch (Exception e) {
            // The original exception is kept as the cause, so callers only need to handle
            // CommandException.
            throw new CommandException(e);
        }

        // Only reached on success, because the catch always rethrows.
        Logger.log(TAG, " END :: UpdateCriticalAlertsCommand.execute()");
    }

}
