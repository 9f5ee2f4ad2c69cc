package com.teldelin.bo;

import com.teldelin.util.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Holds the commands that are still waiting to be sent to the server.
 */
public class PendingCommandsToServerList implements Serializable{
	public static final String PENDING_COMMANDS_LIST_PREF_KEY  = "PENDING_COMMANDS_LIST_PREF_KEY";
	private final Object lock = new Object[0];
	private List<PendingCommandToServerBO> commandList;

	public PendingCommandsToServerList () {
	}
	
	/** Adds the new command to the command list, replacing an earlier command of the same type
	 * unless that type allows duplicate entries.
	 * @param pendingCommandToServerBO the command to add
	 */
	public void addCommand (PendingCommandToServerBO pendingCommandToServerBO) {
		synchronized (lock) {
			if (this.commandList!=null)
			{
				for (PendingCommandToServerBO bo : this.commandList) {
					if (bo.getCommandCode() == pendingCommandToServerBO.getCommandCode() ) {
						Logger.log("pendCommand", "Found a duplicate command of the same type: "+ pendingCommandToServerBO.getCommandCode());
						// Codes 10 to 80 in steps of ten, and 230, may appear more than once. For
						// any other code the earlier entry is dropped, and the new one always goes
						// to the end.
						if (  bo.getCommandCode() == 10 || bo.getCommandCode() == 20 
								|| bo.getCommandCode() == 30 || bo.getCommandCode() == 40 
								|| bo.getCommandCode() == 50 || bo.getCommandCode() == 60 
								|| bo.getCommandCode() == 70 || bo.getCommandCode() == 80 
								|| bo.getCommandCode() == 230) {
							// do nothing, as these are the few command types for which we want to allow duplicate entries.
						}
						else {
							this.commandList.remove(bo);
						}
						// Stopping after the first match is required. Removing from the list
						// inside the for-each loop and then continuing would throw
						// ConcurrentModificationException.
						break;
					}
				}
			
				this.commandList.add(pendingCommandToServerBO);
			}
			else {
				this.commandList = new ArrayList<PendingCommandToServerBO> ();
				this.commandList.add(pendingCommandToServerBO);
			}
		}
	}
	
	/** 
	 * @return a copy of the pending commands taken under the lock, or null if none was set or added yet.
	 */
	public List<PendingCommandToServerBO> getCommands () {
		synchronized (lock) {
			return this.commandList == null ? null : new ArrayList<PendingCommandToServerBO>(this.commandList);
		}
	}

	
	/** Removes the specified command from the collection.
	 */
	public void removeCommand(PendingCommandToServerBO pendingCommandToServerBO) {
		synchronized (lock) {
			if (this.commandList != null)
			{
				Iterator<PendingCommandToServerBO> bos = this.commandList.iterator();
				while(bos.hasNext()){
					PendingCommandToServerBO bo = bos.next();
					if (bo.getCommandCode() == pendingCommandToServerBO.getCommandCode() ) {
						
						// For the duplicate-allowed codes, only the first entry whose command text
						// matches ignoring case is removed. For other codes every entry with that
						// code is removed.
						if (  bo.getCommandCode() == 10 || bo.getCommandCode() == 20 
								|| bo.getCommandCode() == 30 || bo.getCommandCode() == 40 
								|| bo.getCommandCode() == 50 || bo.getCommandCode() == 60 
								|| bo.getCommandCode() == 70 || bo.getCommandCode() == 80 
								|| bo.getCommandCode() == 230  ) {
							//do something, we want to be a little careful in case of the few command types for which we want to allow duplicate entries.
							//Dont merely trust the command code ... look at the packaged command content as well.
							if (bo.getCommand().equalsIgnoreCase(pendingCommandToServerBO.getCommand())) {
								bos.remove();
								Logger.log("pendCommand", "Removed the exact pending command : "+ pendingCommandToServerBO.getCommand());
								break;
							}
						}
						else {
							bos.remove();
							Logger.log("pendCommand", "Removed a pending command of the same type: "+ pendingCommandToServerBO.getCommandCode());
						}
					}
				}
			}
		}
	}
	
	/**
	 * Keeps the caller's list itself, so later adds and removes change it too. Passing null
	 * returns the object to its empty state.
	 */
	public void setCommands(List<PendingCommandToServerBO> commandList) {
		synchronized (lock) {
			this.commandList = commandList;
		}
	}

}
