package com.teldelin.command;

import android.content.Context;

import com.teldelin.exception.CommandException;

import org.json.JSONObject;

/** A command from the server: the server's reply is handed to execute. */
public interface Command {

    void execute(JSONObject json, Context context) throws CommandException;
}
