package com.teldelin.command;

import android.content.Context;

/** Maps the commandCode of a server reply to the command that carries it out. */
public class CommandFactoryImpl {

	private static final CommandFactoryImpl instance = new CommandFactoryImpl();

	public static CommandFactoryImpl getInstance() {
		return instance;
	}

	/** The command for a code; null for the "no command" code -1 and any code not known here. */
	public Command getCommand(Context context, Integer code) {
		switch (code) {
			case 60:
				return new WebFilterCommand();
			case 160:
				return new PhoneSettingCommand();
			case 180:
				return new PurchaseCommand();
			case 190:
				return new UpdateBillingCommand();
			case 200:
				return new UpdateCriticalAlertsCommand();
			case 210:
				return new UpdateKidPhoneNumberCommand();
			default:
				return null;
		}
	}
}
