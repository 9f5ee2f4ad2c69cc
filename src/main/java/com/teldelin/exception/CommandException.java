package com.teldelin.exception;

/** A server command that could not be fetched, read or carried out. */
public class CommandException extends Exception {

    public CommandException(String message) {
        super(message);
    }

    public CommandException(Throwable cause) {
        super(cause);
    }
}
