package com.nortetix.fm;

import java.sql.Time;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * A class to help convert dates to and from FileMaker date types.
 */

public class FMDateUtils {
	/**
	 * Seconds from 00:00 January 1, 0001 to January 1, 1970, the offset between FM "timestamp" numbers and Java time
	 */
	private final static long FM_TIMESTAMP_EPOCH = 62135596800L;

	/**
	 * January 1, 1970 expressed as a FM "date" number
	 */
	private final static int FM_DATE_EPOCH = 719163;

	/**
	 * Converts from the FileMaker "timestamp" data type to the java date type
	 */
	public static long fmTimestampNumberToMilliseconds(long fmTimestamp) {
		return fmTimestampNumberToMilliseconds(fmTimestamp, TimeZone.getDefault());
	}
	
	/**
	 * Converts from the FileMaker "timestamp" data type to the java date type
	 */
	public static long fmTimestampNumberToMilliseconds(long fmTimestamp, TimeZone timeZone) {
		// Works in two passes. The zone offset at 1970 gives an approximate instant, then the
		// offset at that instant is used, so daylight saving is applied. In UTC, 62135596800 gives
		// 0 ms.
		int gmtAdjustment1 = -1 * timeZone.getOffset(0) / 1000;
		long numSecondsGmt1 = fmTimestamp + gmtAdjustment1;
		long difference1 = numSecondsGmt1 - FM_TIMESTAMP_EPOCH;
		long differenceMillis1 = difference1 * 1000;

		Date date1 = new Date(differenceMillis1);

		int gmtAdjustment2 = -1 * timeZone.getOffset(date1.getTime()) / 1000;
		long numSecondsGmt2 = fmTimestamp + gmtAdjustment2;
		long difference2 = numSecondsGmt2 - FM_TIMESTAMP_EPOCH;
		long differenceMillis2 = difference2 * 1000;
		
		return differenceMillis2;
	}

	/**
	 * Converts from the Java date data type to the FM "timestamp" data type
	 */
	public static long millisecondsToFMTimestamp(long javaSqlTimestamp) {
		return millisecondsToFMTimestamp(javaSqlTimestamp, TimeZone.getDefault());
	}

	/**
	 * Converts from the Java date data type to the FM "timestamp" data type
	 */
	public static long millisecondsToFMTimestamp(long javaSqlTimestamp, TimeZone timeZone) {
		// Inverse of fmTimestampNumberToMilliseconds, giving local wall-clock seconds since year
		// 1. Milliseconds are truncated toward zero.
		int gmtAdjustment = -1 * timeZone.getOffset(javaSqlTimestamp) / 1000;
		long numSecondsGmt = javaSqlTimestamp / 1000;
		long difference = numSecondsGmt - gmtAdjustment;
		long differenceCorrected = difference + FM_TIMESTAMP_EPOCH;
		return differenceCorrected;
	}

	/**
	 * Converts from the FileMaker "date" data type to the java "date" type
	 */
	public static java.sql.Date fmDateNumberToSqlDate(int fmDate) {
		// Counts days from 1970-01-01 at UTC midnight, so 719164 gives 86400000 ms.
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
		calendar.setTimeInMillis(0);
		
		int daysSinceEpoch = fmDate - FM_DATE_EPOCH;
		calendar.add(Calendar.DATE, daysSinceEpoch);
		return new java.sql.Date(calendar.getTimeInMillis());
	}

	/**
	 * Converts from a Java sql "date" data type to the FM "date" data type
	 */
	public static int sqlDateToFMDate(java.sql.Date javaSqlDate) {
		int gmtAdjustment = 0;
		// Expects a value at UTC midnight, as fmDateNumberToSqlDate produces; integer division
		// drops any remainder.
		int backToDaysSinceEpoch = (int) ((javaSqlDate.getTime() + gmtAdjustment) / (86400 * 1000));
		return backToDaysSinceEpoch + FM_DATE_EPOCH;
	}

	/**
	 * Converts from the FileMaker "time" data type to the java "time" type
	 */
	public static Time fmTimeNumberToSqlTime(double fmTime) {
		return fmTimeNumberToSqlTime(fmTime, TimeZone.getDefault());
	}

	/**
	 * Converts from the FileMaker "time" data type to the java "time" type
	 */
	private static Time fmTimeNumberToSqlTime(double fmTime, TimeZone timeZone) {
		// fmTime is seconds since midnight. The zone's 1970 offset is subtracted so the Time shows
		// that wall-clock time. Sub-millisecond fractions are dropped.
		int milliseconds = (int) (fmTime * 1000);
		int gmtAdjustment = timeZone.getOffset(0);
		milliseconds -= gmtAdjustment;

		return new Time(milliseconds);
	}

	/**
	 * Converts from a Java sql "Time" data type to the FM "time" data type
	 */
	public static double sqlTimeToFMTime(Time javaSqlTime) {
		return sqlTimeToFMTime(javaSqlTime, TimeZone.getDefault());
	}

	/**
	 * Converts from a Java sql "Time" data type to the FM "time" data type
	 */
	public static double sqlTimeToFMTime(Time javaSqlTime, TimeZone destinationTimeZone) {
		// Uses the zone's 1970 offset, never the current daylight-saving offset, mirroring
		// fmTimeNumberToSqlTime.
		int gmtAdjustment = destinationTimeZone.getOffset(0);

		return (javaSqlTime.getTime() + gmtAdjustment) / 1000.0;
	}

	/**
	 * Tries 12-hour with seconds, then 24-hour without seconds, then date only; only the last
	 * ParseException escapes. Parses in the default zone and locale.
	 */
	public static GregorianCalendar getGregorianCalendarForFMDate(String fmDate) throws ParseException {
		SimpleDateFormat timestampFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
		SimpleDateFormat timestampFormatNoSeconds = new SimpleDateFormat("MM/dd/yyyy HH:mm");
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
		Date date;
		try {
			date = timestampFormat.parse(fmDate);
		} catch (ParseException e) {
			try {
				 date = timestampFormatNoSeconds.parse(fmDate);
			} catch (ParseException ex) {
				date = dateFormat.parse(fmDate);
			}
		}
		
		GregorianCalendar gregorianCalendar = new GregorianCalendar();
		gregorianCalendar.setTimeInMillis(date.getTime());
		return gregorianCalendar;
	}
}
