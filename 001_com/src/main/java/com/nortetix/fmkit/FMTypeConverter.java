package com.nortetix.fmkit;

import com.nortetix.fmkit.types.Converter;
import com.nortetix.fmkit.types.FMBinary;
import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmkit.types.FMDate;
import com.nortetix.fmkit.types.FMNumber;
import com.nortetix.fmkit.types.FMText;
import com.nortetix.fmkit.types.FMTime;
import com.nortetix.fmkit.types.FMTimestamp;
import com.nortetix.fmkit.types.FMType;

import java.util.Date;

/**
	The FMTypeConverter converts Java types to FileMaker types, such as in the return type of a plugin function.
	It also provides native methods for the purpose of converting
	FileMaker types to Java types, such as in the parameters of a plugin function.
*/

public class FMTypeConverter
implements Converter {

	/**
		Converts the native FileMaker value at the given position to the requested Java class.
		Returns null for unsupported classes.
	*/
	public static Object getAsJavaType(final Class whichClass, final Object nativeData, final int position) {
		// Only String, java.util.Date and FMText are supported. Any other class, including Number,
		// yields null without reading the data.
		Object result = null;
		
		if (whichClass == String.class) {
			result = FMTypeConverter._getAsText(nativeData, position).getAsString();
		} else if (whichClass == java.util.Date.class) {
			result = FMTypeConverter._getAsDate(nativeData, position).getAsDate();
		} else if (whichClass == FMText.class) {
			result = FMTypeConverter._getAsText(nativeData, position);
		}
		
		return result;
	}

	/**
		Wraps a Java object in the matching FileMaker type.
	*/
	public static FMType getAsFMType(final Object o) {
		FMType result = null;
		
		// A Date maps to FMTimestamp rather than FMDate, so the time of day is kept. Anything
		// unmatched is sent as its toString() text, so o must not be null.
		if (o instanceof String) {
			result = new FMText((String)o);
		} else if (o instanceof Number) {
			result = new FMNumber((Number)o);
		} else if (o instanceof Date) {
			result = new FMTimestamp((Date)o);
		} else {
			// Default is to represent as a string
			result = new FMText(o.toString());
		}
		
		return result;
	}

	/**
	 * The native methods read the value at the given position of nativeData and wrap it in the
	 * named FileMaker type.
	 */
	public static native FMText _getAsText(Object nativeData, int position);

	public static native FMNumber _getAsNumber(Object nativeData, int position);

	public static native FMDate _getAsDate(Object nativeData, int position);

	public static native FMTime _getAsTime(Object nativeData, int position);

	public static native FMTimestamp _getAsTimestamp(Object nativeData, int position);

	public static native boolean _getAsBoolean(Object nativeData, int position);

	public static native FMBinary _getAsBinary(Object nativeData, int position);



	/**
	 * As a Converter, this only accepts FMType as a target. convertData returns the parameter's
	 * own FMType and ignores the requested class.
	 */
	public boolean canConvertTo(Class targetClass) {
		return targetClass == FMType.class;
	}

	public Object convertData(FMData param, Class c) {
		return param.getFMType();
	}


	
}
