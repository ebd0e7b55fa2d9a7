package com.nortetix.fmkit;

import com.nortetix.fmkit.types.Converter;
import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmkit.types.FMType;

/**
	The FMTypeConverter hands a plugin function parameter declared as FMType the FileMaker value
	in the FMType that matches its native type.
*/

public class FMTypeConverter
implements Converter {

	/**
	 * As a Converter, this only accepts FMType as a target. convertData returns the parameter's
	 * own FMType and ignores the requested class.
	 */
	public boolean canConvertTo(Class targetClass) {
		return targetClass == FMType.class;
	}

	public Object convertData(FMData param, Class c, PluginContext context) {
		return param.getFMType(context);
	}


	
}
