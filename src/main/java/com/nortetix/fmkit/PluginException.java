/*
 * A plug-in failure that carries both a message and a FileMaker error code; constructors given no
 * code fall back to FMException.UNKNOWN_ERROR.
 */
package com.nortetix.fmkit;

import com.nortetix.core.FeedbackException;

/**
 * A plug-in function failed; the message is what its user sees, the code what FileMaker gets.
 */
public class PluginException extends FeedbackException {
    private final short errorCode;

    public PluginException(String message) {
        this(message, FMException.UNKNOWN_ERROR);
    }

    public PluginException(String message, short errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public PluginException(String message, short errorCode, Throwable cause) {
        this(message, errorCode);
        initCause(cause);
    }

    public PluginException(String message, Throwable cause) {
        this(message, FMException.UNKNOWN_ERROR, cause);
    }

    /**
     * The cause's toString becomes the message, and the code falls back to UNKNOWN_ERROR through
     * the message-and-cause constructor.
     */
    public PluginException(Throwable cause) {
        this(cause.toString(), cause);
    }

    public short getErrorCode() {
        return errorCode;
    }
}
