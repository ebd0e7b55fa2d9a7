/*
 * Declares the contract for one plugin function: its name, prototype, argument bounds, description
 * and type-ahead list, plus bit flags for calculation and script-step use that depend on a
 * PluginContext. FMData parameters are turned into Java objects by convertParams and then passed
 * with a Plugin to invoke, which can fail with reflection exceptions.
 */
package com.nortetix.fmkit;

import com.nortetix.fmkit.types.FMData;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.jetbrains.annotations.Nullable;

public interface PluginFunction {
	public static final int EVALUATE_ON_SERVER = 0x0001;
	public static final int DISPLAY_CALC_FIELDS = 0x0100;
	public static final int DISPLAY_AUTO_ENTER = 0x0200;
	/**
	 * Shifting 0x0200 gives 0x0400 here, then 0x0800, 0x1000 and 0x8000 for generic, so every
	 * display bit lies inside the 0xff00 mask.
	 */
	public static final int DISPLAY_VALIDATION = (0x0200 << 1);
	public static final int DISPLAY_CUSTOM_FUNCTIONS = (0x0200 << 2);
	public static final int DISPLAY_PRIVILEGES = (0x0200 << 3);
	public static final int DISPLAY_GENERIC = (0x0200 << 6);
	public static final int DISPLAY_IN_ALL_DIALOGS = 0xff00;
	public static final int MAC_COMPATIBLE = 0x02;
	public static final int WIN_COMPATIBLE = 0x04;
	public static final int SERVER_COMPATIBLE = 0x08;
	public static final int IOS_COMPATIBLE = 0x10;
	public static final int CUSTOM_WEB_COMPATIBLE = 0x20;
	public static final int WEB_DIRECT_COMPATIBLE = 0x40;

	/**
	 * Combines 0x02, 0x04, 0x08, 0x20 and 0x40 into 0x6E; adding the iOS bit 0x10 below gives
	 * 0x7E.
	 */
	public static final int ALL_BUT_IOS_COMPATIBLE = MAC_COMPATIBLE | WIN_COMPATIBLE | SERVER_COMPATIBLE | CUSTOM_WEB_COMPATIBLE | WEB_DIRECT_COMPATIBLE;
	public static final int ALL_DEVICE_COMPATIBLE = ALL_BUT_IOS_COMPATIBLE | IOS_COMPATIBLE;
	/**
	 * The low byte equals ALL_DEVICE_COMPATIBLE (0x7E), and bits 16 to 23 are set as well.
	 */
	public static final int FUTURE_COMPATIBLE = (int) 0xff007e;


	String getName();

	String getPrototype();

	int getMinArgs();

	int getMaxArgs();

	int getCalculationFunctionFlags(PluginContext context);

	int getScriptStepFlags(PluginContext context);

	String[] getTypeAheadList();

	String getDescription();

	Object[] convertParams(FMData[] params, PluginContext context);

	Object invoke(Plugin theInvokee, Object[] params) throws IllegalAccessException, InvocationTargetException;

	@Nullable
	Method getJavaMethod();

	void setEnumStartingIndex(int functionIndex, int newIndex);
}
