package com.nortetix.fmkit;

/**
 * Instruction codes sent to the child.
 */

public enum CodeToChild {
	/**
	 * Reordering constants changes their ordinal values; init is ordinal 0.
	 */
	init,
	doFunction,
	configure,
	doIdle,
	callbackResult,
	sessionBegan,
	sessionEnded,
	shutdown,
	fileShutdown,
	threadEnded
}
