/*
 * Checked exception carrying a numeric error code and an optional message, with the code placed in
 * the exception text either alone or as "(code): message".
 */
package com.nortetix.fmkit;

public class FMException
extends java.lang.Exception {
	private short errorCode;
	private String errorMessage;

	public static final short UNKNOWN_ERROR = -1;
	public static final short UNLICENSED = -11;

	/**
	 * Constructor for FMException.
	 *
	 * @param errorCode error code
	 */
	public FMException(final short errorCode) {
		super(String.valueOf(errorCode));
		this.errorCode = errorCode;
	}
	
	public FMException(final short errorCode, final String errorMessage) {
		// For example, code 5 with message "x" gives the text "(5): x"; the code-only constructor
		// leaves errorMessage null.
		super("(" + String.valueOf(errorCode) + "): " + errorMessage);
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public short getErrorCode() {
		return errorCode;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}
}
