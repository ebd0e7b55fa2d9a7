/*
 * Wraps a java.util.Date so it can be written into FMData as a TIMESTAMP, and registers two
 * converters that read FMData date-time values back. TimestampConverter answers only for exactly
 * Date, while GenericDateConverter accepts Date or any subclass and builds it by reflection.
 */
package com.nortetix.fmkit.types;

import com.nortetix.fmkit.PluginContext;

import java.util.Date;

public class FMTimestamp extends FMType {
	
	protected static void registerConverters() {
		FMType.addConverter(new TimestampConverter());
		FMType.addConverter(new GenericDateConverter());
	}
	
	private final Date date;

	public FMTimestamp(Date date) {
		this.date = date;
	}
	public String getAsString(PluginContext context) {
		return this.date == null ? null : this.date.toString();
	}


	public void writeToData(PluginContext context, FMData destData) {
		// A null date leaves destData untouched instead of writing any value.
		if (date != null) {
			destData.setDateTimeValue(this.date.getTime(), FMData.TIMESTAMP, context);
		}
	}

	private static class TimestampConverter implements Converter {

		public boolean canConvertTo(Class c) {
			return Date.class == c;
		}

		public Object convertData(FMData param, Class targetClass, PluginContext context) {
			long dateLong =  param.getDateTimeValue(context);
			// Zero is read as no value, so an epoch timestamp also comes back as null.
			return dateLong == 0 ? null : new Date(dateLong);
		}
		
	}
	private static class GenericDateConverter implements Converter {

		public boolean canConvertTo(Class c) {
			return Date.class.isAssignableFrom(c);
		}

		public Object convertData(FMData param, Class targetClass, PluginContext context) {
			long dateLong =  param.getDateTimeValue(context);
			if (dateLong == 0)
				return null;
			else
				try {
					// The target class needs a public constructor taking one long, as
					// java.sql.Timestamp has; any reflection failure is rethrown unchecked.
					return targetClass.getConstructor(new Class[] {long.class}).newInstance(new Object[] {new Long(dateLong)});
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
		}
		
	}
}
