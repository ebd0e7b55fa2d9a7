package com.nortetix.fmkit;

/**
 * Which GUI toolkit, if any, the application uses.
 */
public enum GuiMode {
	/**
	 * None means no GUI toolkit; ordinals are None 0, Swing 1, JavaFX 2.
	 */
	None,
	Swing,
	JavaFX
}
