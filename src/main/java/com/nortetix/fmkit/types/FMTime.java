/*
 * Supplies, through registerConverters, a converter that reads the millisecond date-time value
 * from an FMData and returns it as a java.sql.Time, chosen only when the requested class is
 * exactly Time.
 */
package com.nortetix.fmkit.types;

import com.nortetix.fmkit.PluginContext;

import java.sql.Time;

public class FMTime extends FMType {

	public void writeToData(PluginContext context, FMData fmData) {
		throw new AbstractMethodError();
	}
	public String getAsString(PluginContext context) {
		throw new AbstractMethodError("This feature has not been implemented yet.");
	}
	
	protected static void registerConverters() {
		FMType.addConverter(new SqlTimeConverter());
	}
	
	private static class SqlTimeConverter implements Converter {

		public boolean canConvertTo(Class c) {
			// Exact class match, so subclasses of Time are not accepted by this converter.
			return Time.class == c;
		}

		public Object convertData(FMData param, Class targetClass, PluginContext context) {
			long timeLong =  param.getDateTimeValue(context);
			// Unlike the timestamp converters, zero is not mapped to null here and yields a Time
			// at the epoch.
			return new java.sql.Time(timeLong);
		}
		
	}
}
