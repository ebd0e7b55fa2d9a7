package com.nortetix.fmkit;

/**
 * Instruction codes sent to the parent.
 */

public enum CodeToParent {
	/**
	 * Ordinals follow declaration order from finished at 0; inserting or reordering shifts every
	 * later constant.
	 */
	finished,
	clearMemory,
	unregisterFunction,
	registerFunction,
	unregisterScriptStep,
	registerScriptStep,
	getClipboardFormats,
	getClipboardData,
	setClipboardData,
	triggerScript,
	evaluateExpression,
	executeSql11,
	getFmDataAsFmText,
	createFmText,
	setStringData,
	getFmDataAsString,
	writeFmTextToFmData,
	createEmptyFmData,
	isEmpty,
	getTextLength,
	getLongData,
	getDoubleData,
	getFmDataAsFmBinary,
	getNativeType,
	getStreamCount,
	getStreamType,
	getStreamData,
	addStream,
	removeStream,
	getStreamSize,
	getStreamTotalSize,
	createFmBinary,
	addStreamFnam,
	addStreamSize,
	writeFmBinaryToFmData,
	getDateTimeDataAsSeconds,
	setDateTimeData,
	createCharStyle,
	setFace,
	setFontID,
	setFontSize,
	setColor,
	getFace,
	getFontID,
	getFontSize,
	createEmptyFmText,
	appendBytesToFmText,
	appendText,
	setCharStyle,
	getCharStyle,
	getDefaultCharStyle,
	getRowVectSize,
	getRowVectData,
	isRowVectEmpty,
	getDataVectSize,
	getDataVectData,
	executeSql13,
	readBytesFromFmText,
	getStreamFnam,
	createFmBinaryFromFile,
	createFmBinaryFromBytes,
	createFmBinaryWithContext,
	appendFmBinaryWithContext,
	closeFmBinaryWithContext,
	
	/**
	 * This is ordinal 64, after the 64 codes above; appending later leaves existing ordinals
	 * unchanged.
	 */
	unused,

	/** Asks the host to show a window of its own that the plug-in's dialog can come in front of. */
	showFauxWindow
}
