/*
 * Exception for a failed script that can also record a file and script name, which getMessage uses
 * in place of the base text for codes 104 and 100.
 */
package com.nortetix.fmkit;

public class FmScriptException
extends FMException {

	private String filename;
	private String scriptname;

	
	/**
	 * @param errorCode error code for this exception
	 */
	public FmScriptException(final short errorCode) {
		super(errorCode);
	}
	
	public FmScriptException(final short errorCode, final String errorMessage) {
		super(errorCode, errorMessage);
	}
	
	public FmScriptException(final short errorCode, final String filename, final String scriptname) {
		// Delegates to the code-only constructor, so the base text is just the code.
		this(errorCode);
		this.filename = filename;
		this.scriptname = scriptname;
	}
	
	public String getMessage() {
		String result = super.getMessage();

		// Code 104 needs a script name and code 100 a file name; code 100 with file "Invoices"
		// gives "Error 100: There is no file open named 'Invoices'", and any other code keeps the
		// base text.
		if ((super.getErrorCode() == 104) && (scriptname != null)) {
			result = "Error 104: There is no script named '" + scriptname + "' in file '" + filename +"'";
		} else if ((super.getErrorCode() == 100) && (filename != null)) {
			result = "Error 100: There is no file open named '" + filename + "'";
		}
		
		return result;
	}

}
