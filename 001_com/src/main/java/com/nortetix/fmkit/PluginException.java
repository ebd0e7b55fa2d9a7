package com.nortetix.fmkit;

/**
 * A plug-in function failed; the message is what its user sees, the code what FileMaker gets.
 */
public class PluginException extends FMException {
    public PluginException(String message) {
        this(message, UNKNOWN_ERROR);
    }

    public PluginException(String message, short errorCode) {
        super(errorCode, message);
    }

    public PluginException(String message, short errorCode, Throwable cause) {
        super(errorCode, message);
        initCause(cause);
    }

    public PluginException(String message, Throwable cause) {
        this(message, UNKNOWN_ERROR, cause);
    }

    public PluginException(Throwable cause) {
        this(cause.toString(), cause);
    }
}
