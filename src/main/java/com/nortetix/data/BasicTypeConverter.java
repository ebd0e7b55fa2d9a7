/*
 * Converts loosely typed values (JDBC LOBs, dates, numbers, strings, byte arrays, XML calendars)
 * into a requested Java type. convertObjectToClass picks one static per-type converter by exact
 * target class. Each converter tests its input against an ordered instanceof chain and throws
 * IllegalArgumentException for inputs it does not accept. A null input gives null when the
 * nullable flag is set, otherwise a zero, false, epoch or empty default. Several converters
 * delegate: Number and BigDecimal parsing share one path, Reader goes through String,
 * XMLGregorianCalendar through Timestamp, and byte arrays are decoded as big-endian numbers by one
 * private helper; formats are built fresh on each call, and the logger is the only shared state.
 */
package com.nortetix.data;

import com.nortetix.format.FlexibleDateFormat;
import com.nortetix.shared.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.jetbrains.annotations.NotNull;

/**
 * Boxing warnings are suppressed because nearly every converter assigns primitives into
 * wrapper-typed locals and unboxes wrapper flags.
 */
@SuppressWarnings({"boxing"})
public class BasicTypeConverter {

    // Used only when a Clob cannot be read in convertObjectToString.
    private static final Logger log = Logger.getLogger(BasicTypeConverter.class.getName());

    /**
     * Converts an object to the given target class.
     * @param source the source to convert
     * @param nullable is the target property nullable?
     * @param targetClass the target class of property
     * @return the converted value
     */
    public static Object convertObjectToClass(Object source, boolean nullable,
                                       Class<?> targetClass) {

        // Matching uses ==, so only these exact classes are accepted; a subclass or a
        // java.util.Date target reaches the exception below. Primitive and wrapper targets share a
        // converter, so nullable=true with int.class and a null source still returns null.
        if (targetClass == String.class) {
            return BasicTypeConverter.convertObjectToString(source, nullable);
        } else if (targetClass == Integer.class || targetClass == int.class) {
            return BasicTypeConverter.convertObjectToInteger(source, nullable);
        } else if (targetClass == Float.class || targetClass == float.class) {
            return BasicTypeConverter.convertObjectToFloat(source, nullable);
        } else if (targetClass == Long.class || targetClass == long.class) {
            return BasicTypeConverter.convertObjectToLong(source, nullable);
        } else if (targetClass == Double.class || targetClass == double.class) {
            return BasicTypeConverter.convertObjectToDouble(source, nullable);
        } else if (targetClass == Number.class) {
            // A byte array bound for Number is decoded as a big-endian integer whose width follows
            // the array length, e.g. {0x01, 0x00} gives Short 256.
            if (source != null && source.getClass() == byte[].class) {
                return BasicTypeConverter.convertByteArrayToNumber((byte[])source);
            } else {
                return BasicTypeConverter.convertObjectToNumber(source, nullable);
            }
        } else if (targetClass == BigDecimal.class) {
            return BasicTypeConverter.convertObjectToBigDecimal(source, nullable);
        } else if (targetClass == Boolean.class || targetClass == boolean.class) {
            return BasicTypeConverter.convertObjectToBoolean(source, nullable);
        } else if (targetClass == Byte.class || targetClass == byte.class) {
            return BasicTypeConverter.convertObjectToByte(source, nullable);
        } else if (targetClass == Short.class || targetClass == short.class) {
            return BasicTypeConverter.convertObjectToShort(source, nullable);
        } else if (targetClass == Time.class) {
            return BasicTypeConverter.convertObjectToTime(source, nullable);
        } else if (targetClass == Date.class) {
            // Date here is the imported java.sql.Date; its converter keeps the time of day rather
            // than truncating to midnight.
            return BasicTypeConverter.convertObjectToDate(source, nullable);
        } else if (targetClass == Reader.class) {
            return BasicTypeConverter.convertObjectToCharacterStream(source, nullable);
        } else if (targetClass == Timestamp.class) {
            return BasicTypeConverter.convertObjectToTimestamp(source, nullable);
        } else if (targetClass == XMLGregorianCalendar.class) {
            return BasicTypeConverter.convertObjectToXMLGregorianCalendar(source, nullable);
        } else if (targetClass == InputStream.class) {
            return BasicTypeConverter.convertObjectToBinaryStream(source, nullable);
        } else {
            // Reached for any unlisted target, such as Character or java.util.Date.
            throw new IllegalArgumentException("There is no converter that supports " +
                    "the target class " + targetClass.toString());
        }
    }

    /**
     * Converts an incoming value to a NULL-able string.
     *
     * @param input the input value to convert
     * @param emptyIsNull if true, return null if the input is null otherwise
     *                    return the empty string
     * @return the result
     */
    public static String convertObjectToString(Object input, boolean emptyIsNull) {

        // With nullable=false a null becomes the empty string rather than null.
        if (input == null) {

            String json = emptyIsNull ? null : "";
            return json;

        } else if (input instanceof String) {
            return (String)input;

        } else if (input instanceof Clob) {

            Clob largeChunk = (Clob)input;

            try {
                // Clob positions are 1-based, so reading from 1 for length characters returns the
                // whole value.
                int length = (int)largeChunk.length();
                return largeChunk.getSubString(1, length);

            } catch (Exception ex) {
                // On failure this logs and throws, as the Clob's contents could not be read.
                log.log(Level.SEVERE, "Could not get contents of CLOB " +
                        String.valueOf(input));
                throw new IllegalArgumentException("Could not get contents of CLOB " + String.valueOf(input), ex);
            }

        } else if (input instanceof Time) {
            // Time and java.sql.Date both extend java.util.Date, so their branches must precede
            // the generic Date branch or they would be formatted with a full date and time; Time's
            // toString yields e.g. "10:01:04".
            return String.valueOf(input);

        } else if (input instanceof java.sql.Date) {
            // A java.sql.Date, local midnight as JDBC makes it, is formatted in the default time
            // zone, like a plain java.util.Date.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            return df.format(input);

        } else if (input instanceof java.util.Date) {
            // Every other Date, including Timestamp, is formatted to whole seconds in the default
            // time zone, so a Timestamp's fractional seconds are dropped.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(input);

        } else if (input instanceof Integer) {
            // Format without any fractional part.
            return new DecimalFormat("#").format(input);
        } else if (input instanceof byte[]) {

            // Empty arrays decode to Integer 0 and so become "false"; {0x00, 0x01} is Short 1 and
            // becomes "true"; {0x02} becomes "2".
            Number number = convertByteArrayToNumber((byte[])input);

            // If 0 or 1 then we treat as a boolean value.
            if (number.intValue() == 0) {
                return "false";
            } else if (number.intValue() == 1) {
                return "true";
            } else {
                return String.valueOf(number);
            }

        } else {
            return String.valueOf(input);
        }
    }


    /**
     * <p>Converts any object type to a nullable integer.</p>
     * 
     * @param input the input value to convert
     * @param emptyIsNull If true, converts NULL values to null integer
     *                    values.
     * @return the integer value
     * @throws IllegalArgumentException if we can not convert given value
     */
    public static Integer convertObjectToInteger(Object input, boolean emptyIsNull) {

        // Every branch below either assigns value or throws, so this initial 0 is never returned
        // as is.
        Integer value = 0;

        if (input == null) {
            value = emptyIsNull ? null : 0;
        } else if (input instanceof Integer) {
            value = (Integer)input;

        } else if (input instanceof Number) {
            Number anyNumber = (Number)input;
            // intValue truncates fractions and wraps wide values: Double 3.9 gives 3, Long
            // 4294967297 gives 1.
            value = anyNumber.intValue();

        } else if (input instanceof String) {

            String trimmedString = ((String)input).trim();

            // Whitespace-only text counts as empty, giving null or 0 like a null input.
            if (trimmedString.length() == 0) {
                value = emptyIsNull ? null : 0;
            } else {

                try {
                    // Integer.valueOf rejects "3.7" and out-of-range digits, which then reach the
                    // fallback: "3.7" gives 3 via BigDecimal, while "2147483648" wraps to
                    // -2147483648 because BigDecimal.intValue keeps only the low 32 bits.
                    value = Integer.valueOf(trimmedString);

                } catch (NumberFormatException e) {
                    // Maybe the user intend this be a boolean; else a decimal number, whose
                    // integer part is taken. Other text throws NumberFormatException.
                    if (trimmedString.equalsIgnoreCase("true") || trimmedString.equalsIgnoreCase("false")) {
                        Boolean aBoolean = Boolean.valueOf(trimmedString);
                        // Case is ignored, so "TRUE" gives 1 and "False" gives 0.
                        value = aBoolean ? 1 : 0;
                    } else
                        value = new BigDecimal(trimmedString).intValue();
                }
            }

        } else {
            // A Boolean object is rejected here although the strings "true" and "false" are
            // accepted.
            throw new IllegalArgumentException("Could not convert " + String.valueOf(input) + " to " +
                    "an integer.");
        }
        
        return value;
    }

    // Strings are parsed with the default locale's number format, which reads the longest leading
    // number and ignores the rest, so "12.5kg" gives 12.5 and "1,234.5" gives 1234.5 in a US
    // locale. Text with no leading number, including the empty string, ends in
    // IllegalArgumentException.
    public static Float convertObjectToFloat(Object input, boolean emptyIsNull) {

        Float value = 0f;

        if (input == null) {
            value = emptyIsNull ? null : 0f;
        } else if (input instanceof Float) {
            value = (Float)input;

        } else if (input instanceof Number) {
            Number anyNumber = (Number)input;
            // floatValue rounds wide values to float precision, e.g. Long 16777217 becomes
            // 16777216.
            value = anyNumber.floatValue();
        } else if (input instanceof String) {
            try {
                Number aNumber = NumberFormat.getNumberInstance().parse((String)input);
                value = aNumber.floatValue();
            } catch (ParseException e) {
                throw new IllegalArgumentException("Could not convert " + String.valueOf(input) + " to a float.", e);
            }
        } else {
            throw new IllegalArgumentException("Could not convert " + String.valueOf(input) + " to a float.");
        }

        return value;
    }

    // Unlike the integer converter, strings get no empty or decimal fallback: "", "1.5" and "true"
    // all throw NumberFormatException from Long.valueOf. Dates become epoch milliseconds.
    public static Long convertObjectToLong(Object input, boolean emptyIsNull) {

        Long value = 0L;

        if (input == null) {
            value = emptyIsNull ? null : 0L;
        } else if (input instanceof Long) {
            value = (Long)input;

        } else if (input instanceof Number) {
            Number anyNumber = (Number)input;
           value = anyNumber.longValue();

        } else if (input instanceof String) {

            String trimmedString = ((String)input).trim();
            value = Long.valueOf(trimmedString);

        } else if (input instanceof java.util.Date) {
            java.util.Date d = (java.util.Date)input;
            // Any Date subclass, such as Timestamp or java.sql.Date, gives its milliseconds since
            // the epoch.
            value = d.getTime();

        } else {
            throw new IllegalArgumentException("Could not convert " + String.valueOf(input) + " to " +
                            "a long.");
        }

        return value;
    }

    // Strings go straight to Double.valueOf, which accepts forms such as "1e3", "NaN" and
    // "Infinity" but throws NumberFormatException on an empty string; Dates become epoch
    // milliseconds as a double.
    public static Double convertObjectToDouble(Object input, boolean emptyIsNull) {

        Double value = 0D;

        if (input == null) {
            value = emptyIsNull ? null : 0D;
        } else if (input instanceof Double) {
            value = (Double)input;

        } else if (input instanceof Number) {
            Number anyNumber = (Number)input;
           value = anyNumber.doubleValue();

        } else if (input instanceof String) {

            String trimmedString = ((String)input).trim();
            value = Double.valueOf(trimmedString);

        } else if (input instanceof java.util.Date) {
            java.util.Date d = (java.util.Date)input;
            value = (double) d.getTime();

        } else {
            throw new IllegalArgumentException("Could not convert " + String.valueOf(input) + " to " +
                            "a double.");
        }

        return value;
    }

    public static Number convertObjectToNumber(Object input, boolean emptyIsNull) {

        Number value = 0;

        if (input == null) {
            value = emptyIsNull ? null : 0;
        } else if (input instanceof Number) {
            // Any Number instance is returned unchanged, keeping its concrete type.
            value = (Number)input;

        } else if (input instanceof String) {

            // Strings always come back as BigDecimal, including its boolean fallback: "42" gives
            // BigDecimal 42, "abc" gives 0.
            value = BasicTypeConverter.convertObjectToBigDecimal(input, emptyIsNull);

        } else if (input instanceof Boolean) {
            // A Boolean becomes Integer 1 or 0.
            value = ((Boolean)input) ? 1 : 0;

        } else if (input instanceof byte[]) {

            value = BasicTypeConverter.convertByteArrayToNumber((byte[])input);
        } else {
            throw new IllegalArgumentException("Could not convert " + String.valueOf(input) + " to " +
                            "a Number.");
        }

        return value;
    }

    /*
        Reads the bytes as a big-endian number, picking the type by the
        array length.
     */
    @NotNull
    private static Number convertByteArrayToNumber(byte[] buffer) {

        // A single byte is signed, so {(byte) 0xFF} gives Byte -1.
        if (buffer.length == 1) {

            Byte b = buffer[0];
            return b;

        }

        // ByteBuffer.wrap reads big-endian by default, so the first array element is the most
        // significant byte.
        ByteBuffer bb = ByteBuffer.wrap(buffer);

        if (buffer.length == 2) {
            Short s = bb.getShort();
            return s;
        }

        // Lengths short of four or eight bytes are sign-extended, as a BigInteger reads them; an
        // empty array gives 0.
        if (buffer.length <= 4) {
            // For three bytes, {0xFF, 0x00, 0x01} is read by BigInteger as -65535 and returned as
            // Integer -65535.
            Integer i = buffer.length == 4 ? bb.getInt() : buffer.length == 0 ? 0 : new BigInteger(buffer).intValue();
            return i;
        }

        if (buffer.length <= 8) {
            // Five to seven bytes are sign-extended by BigInteger into a Long; exactly eight are
            // read directly.
            Long l = buffer.length == 8 ? bb.getLong() : new BigInteger(buffer).longValue();
            return l;
        }

        // Arrays longer than eight bytes come back as a BigInteger, so callers must not assume a
        // Long.
        BigInteger n = new BigInteger(buffer);
        return n;
    }

    public static BigDecimal convertObjectToBigDecimal(Object input, boolean emptyIsNull) {

        BigDecimal value = BigDecimal.valueOf(0);

        if (input == null) {
            // Returns a fresh zero on null unless nullable is set.
            value = emptyIsNull ? null : BigDecimal.valueOf(0);
        } else if (input instanceof BigDecimal) {
            value = (BigDecimal)input;

        } else if (input instanceof String) {

            // Someone might have put a "+" in here....
            String trimmedInput = ((String)input).trim();

            // Stripping the plus and trimming again lets "+ 12.5" parse, which the constructor
            // rejects because of the inner space.
            if (trimmedInput.startsWith("+")) {
                trimmedInput = trimmedInput.substring(1).trim();
            }

            try {
                // The constructor accepts forms like "-1.5e3" but rejects grouping separators and
                // the empty string, which fall through to the locale parse below.
                value = new BigDecimal(trimmedInput);

            } catch (NumberFormatException e) {

                try {
                    NumberFormat nInstance = NumberFormat.getNumberInstance();
                    Number result = null;

                    // The default locale's format accepts grouping and stops at the first
                    // unparsable character, so "1,234.5" gives 1234.5 and "12abc" gives 12 in a US
                    // locale; its result is a Long or Double whose toString feeds BigDecimal.
                    result = nInstance.parse(trimmedInput);
                    value = new BigDecimal(result.toString());

                } catch (ParseException e1) {

                    // If none of the above attempts worked then maybe it's a
                    // boolean-ized value.

                    Boolean aBoolean = Boolean.valueOf(trimmedInput);
                    // Only text equal to "true" ignoring case gives 1; anything else unparsable
                    // gives 0, so an empty string yields 0 even when nullable is set.
                    long mybigint = (aBoolean ? 1L : 0L);
                    value = BigDecimal.valueOf(mybigint);
                }
            }

        } else if (input instanceof Double) {
            double d = (Double)input;
            // BigDecimal.valueOf uses the double's shortest decimal form, so 0.1 gives 0.1 rather
            // than its full binary expansion.
            value = BigDecimal.valueOf(d);

        } else if (input instanceof Long) {
            long n = (Long)input;
            // Long values convert exactly, with no trip through double.
            value = BigDecimal.valueOf(n);

        } else if (input instanceof Number) {
            Number anyNumber = (Number)input;
            // Other Number types go through double, so Float 0.1f becomes 0.10000000149011612 and
            // a BigInteger beyond 2^53 loses low digits.
            double d = anyNumber.doubleValue();
            value = BigDecimal.valueOf(d);

        } else {
            throw new IllegalArgumentException("Could not convert " +
                            String.valueOf(input) + " to a BigDecimal.");
        }

        return value;
    }

    /**
     * Converts a boolean object value to Java boolean.
     * @param input the input value to convert
     * @param emptyIsNull if true, return null if the input is null, otherwise return false
     * @return the converted boolean
     */
    public static Boolean convertObjectToBoolean(Object input,
                                                 boolean emptyIsNull) {

        Boolean value = false;

        if (input == null) {
            value = emptyIsNull ? null : false;
        } else if (input instanceof Boolean) {
            value = (Boolean)input;

        } else if (input instanceof Number) {
            // The value is truncated to int first, so Double 0.5 becomes false and any other
            // non-zero integer part becomes true.
            value = ((Number)input).intValue() == 0 ? false : true;

        } else if (input instanceof String) {

            String trimmedString = ((String)input).trim();

            // Accept yes/no as boolean strings
            if ("yes".equalsIgnoreCase(trimmedString)) {
                trimmedString = "true";
            } else if ("no".equalsIgnoreCase(trimmedString)) {
                trimmedString = "false";
            }

            // Boolean.valueOf is true only for "true" ignoring case, so "1", "y" and "" all give
            // false.
            value = Boolean.valueOf(trimmedString);

        } else {
            throw new IllegalArgumentException("Could not convert " +
                    String.valueOf(input) + " to a boolean.");
        }

        return value;
    }

    // Numbers are narrowed by byteValue, so Integer 200 wraps to -56; strings must parse within
    // -128 to 127 or Byte.valueOf throws NumberFormatException, including for "".
    public static Byte convertObjectToByte(Object input,
                                                 boolean emptyIsNull) {

        Byte value = 0;

        if (input == null) {
            value = emptyIsNull ? null : (byte) 0;
        } else if (input instanceof Byte) {
            value = (Byte)input;

        } else if (input instanceof Number) {

            Number anyNumber = (Number)input;
            value = (byte)anyNumber.byteValue();

        } else if (input instanceof String) {

            String trimmedString = ((String)input).trim();
            value = Byte.valueOf(trimmedString);

        } else {
            throw new IllegalArgumentException("Could not convert " +
                    String.valueOf(input) + " to a byte.");
        }

        return value;
    }

    // Numbers are narrowed by shortValue, so Integer 40000 wraps to -25536; strings outside -32768
    // to 32767, or empty, throw NumberFormatException.
    public static Short convertObjectToShort(Object input,
                                                 boolean emptyIsNull) {

        Short value = 0;

        if (input == null) {
            value = emptyIsNull ? null : (short) 0;
        } else if (input instanceof Short) {
            value = (Short)input;

        } else if (input instanceof Number) {

            Number anyNumber = (Number)input;
            value = (short)anyNumber.shortValue();

        } else if (input instanceof String) {

            String trimmedString = ((String)input).trim();
            value = Short.valueOf(trimmedString);

        } else {
            throw new IllegalArgumentException("Could not convert " +
                    String.valueOf(input) + " to a short.");
        }

        return value;
    }

    // Numbers are taken as epoch milliseconds. Strings are parsed on 1 January 1970 in the default
    // time zone, so the stored milliseconds include that zone's offset.
    public static Time convertObjectToTime(Object input, Boolean emptyIsNull) {

        Time value = null;

        if (input == null) {
            value = emptyIsNull ? null : new Time(0L);
        } else if (input instanceof Time) {
            value = (Time)input;

        } else if (input instanceof Number) {

            Number anyNumber = (Number)input;
            value = new Time(anyNumber.longValue());

        } else if (input instanceof String) {

            try {
                java.util.Date d = null;
                // The colon count from StringUtils.patternCount picks the pattern: "9" uses HH,
                // "9:30" uses HH:mm, and two or more use HH:mm:ss.
                int numberColons = StringUtils.patternCount((String)input, ":");

                if (numberColons == 0) {
                    d = new SimpleDateFormat("HH").parse((String)input);
                } else if (numberColons == 1) {
                    d = new SimpleDateFormat("HH:mm").parse((String)input);
                } else {
                    d = new SimpleDateFormat("HH:mm:ss").parse((String)input);
                }

                // SimpleDateFormat is lenient by default, so "25:00" rolls into the next day
                // instead of failing.
                value = new Time(d.getTime());

            } catch (ParseException ex) {
                throw new IllegalArgumentException("Could not parse string value '" +
                        input + "' as a time value");
            }

        } else {
            throw new IllegalArgumentException("Could not convert " +
                    String.valueOf(input) + " to a time.");
        }

        return value;
    }

    // A java.sql.Date is returned as is; any other Date, including Timestamp and Time, is copied
    // by milliseconds, so its time of day is kept.
    public static Date convertObjectToDate(Object input, Boolean emptyIsNull) {

        Date value = null;

        if (input == null) {
            value = emptyIsNull ? null : new Date(0L);
        } else if (input instanceof Date) {
            value = (Date)input;

        } else if (input instanceof java.util.Date) {

            java.util.Date d = (java.util.Date)input;
            value = new Date(d.getTime());

        } else if (input instanceof XMLGregorianCalendar) {

            XMLGregorianCalendar xmlDate = (XMLGregorianCalendar)input;

            GregorianCalendar myCal = xmlDate.toGregorianCalendar();

            java.util.Date aDate = myCal.getTime();

            // The calendar's own instant, already in its zone (the default one where it has none).
            value = new Date(aDate.getTime());

        } else if (input instanceof Number) {

            Number anyNumber = (Number)input;
            // Numbers are epoch milliseconds, so 0 is the epoch instant.
            value = new Date(anyNumber.longValue());

        } else if (input instanceof String) {

            try {
                FlexibleDateFormat format = new FlexibleDateFormat();
                // Only the millisecond value of FlexibleDateFormat's parse result is kept.
                value = new Date(format.parse((String)input).getTime());

            } catch (ParseException ex) {
                throw new IllegalArgumentException("Could not parse string value '" +
                        input + "' as a date value");
            }

        } else {
            throw new IllegalArgumentException("Could not convert value '" +
                    String.valueOf(input) + "' as a date value");
        }

        return value;
    }

    /*
        Note: if the contents of the character stream were bytes instead of
        characters, this would be convertObjectToBinaryStream.
     */
    public static java.io.Reader convertObjectToCharacterStream(Object input,
                                                      Boolean emptyIsNull) {

        // Callers own any Reader returned; a Reader or Clob stream passed in is shared, not
        // copied.
        java.io.Reader value = null;

        if (input == null) {
            // With nullable=false a null gives an empty reader.
            value = emptyIsNull ? null : new StringReader("");
        } else if (input instanceof Reader) {
            value = (java.io.Reader)input;

        } else if (input instanceof Clob) {

            Clob clob = (Clob)input;

            try {
                // Clob read failures are wrapped in IllegalArgumentException with the SQLException
                // as cause.
                value = clob.getCharacterStream();

            } catch (java.sql.SQLException ex) {
                throw new IllegalArgumentException("Error occurred while " +
                        "attempting to convert " + String.valueOf(input) +
                        " to a Reader.", ex);
            }

        } else {
            // Everything else is first made into a string, so Integer 5 reads as "5" and byte[]{1}
            // reads as "true"; input is non-null here, so the string is never null.
            String stringVal = convertObjectToString(input, emptyIsNull);
            value = new StringReader(stringVal);
        }

        return value;
    }

    public static Timestamp convertObjectToTimestamp(Object input,
                                                     Boolean emptyIsNull) {

        Timestamp value = null;

        if (input == null) {
            // Null becomes the epoch instant unless nullable is set.
            value = emptyIsNull ? null : new Timestamp(0L);
        } else if (input instanceof Timestamp) {
            // Timestamp is tested before java.util.Date because it is a subclass; the same
            // instance is returned rather than a copy.
            value = (Timestamp)input;

        } else if (input instanceof java.util.Date) {

            java.util.Date d = (java.util.Date)input;
            // java.sql.Date and Time inputs also land here and are converted by their
            // milliseconds.
            value = new Timestamp(d.getTime());

        } else if (input instanceof Number) {

            Number anyNumber = (Number)input;
            value = new Timestamp(anyNumber.longValue());

        } else if (input instanceof XMLGregorianCalendar) {

            // The calendar's own time zone decides the instant, and no offset shift is applied
            // here, as in convertObjectToDate.
            XMLGregorianCalendar anyType = (XMLGregorianCalendar)input;
            GregorianCalendar cal = anyType.toGregorianCalendar();

            value = new Timestamp(cal.getTimeInMillis());

        } else if (input instanceof String) {

            // If the string was made by calling toString on a timestamp
            // from the database we will typically see a format like
            // yyyy-MM-dd HH:mm:ss or 2010-03-17 10:01:04

            try {
                // parse stops after the seconds field and ignores trailing text, so "2010-03-17
                // 10:01:04.5" gives 10:01:04.000; a date-only string such as "2010-03-17" fails
                // here and goes to the fallback.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                java.util.Date myDate = sdf.parse((String)input);
                value = new Timestamp(myDate.getTime());

            } catch (ParseException ex) {

                try {
                    // Next, fall back to the flexible date format
                    FlexibleDateFormat format = new FlexibleDateFormat();
                    value = new Timestamp(format.parse((String)input).getTime());

                } catch (ParseException ex0) {

                    // Give up!
                    throw new IllegalArgumentException("Could not parse " +
                            "string value '" + input + "' as a timestamp value");
                }
            }

        } else {
            throw new IllegalArgumentException("Could not convert value '" +
                    String.valueOf(input) + "' as a timestamp value");
        }

        return value;
    }

    public static XMLGregorianCalendar convertObjectToXMLGregorianCalendar(Object input,
                                                      Boolean emptyIsNull) {

        // A null with nullable=false is not returned here; it goes through the Timestamp
        // conversion and yields the epoch instant.
        if (input == null && emptyIsNull) {
            return null;

        // If the value is already the right class, simply pass it on through
        } else if (input instanceof XMLGregorianCalendar) {
            return (XMLGregorianCalendar)input;

        }

        XMLGregorianCalendar value = null;

        // Convert to another target class that is easier/better to work
        // with.
        Timestamp ts = convertObjectToTimestamp(input, emptyIsNull);

        GregorianCalendar aCalendar = new GregorianCalendar();
        // The calendar uses the default time zone, so the XML value carries that zone's offset for
        // the instant.
        aCalendar.setTimeInMillis(ts.getTime());

        try {
            // A new DatatypeFactory is obtained on each call; a configuration failure is rethrown
            // unchecked as IllegalStateException.
            value = DatatypeFactory.newInstance().newXMLGregorianCalendar(aCalendar);
        } catch (DatatypeConfigurationException e) {
            throw new IllegalStateException(e);
        }

        return value;
    }

    public static java.io.InputStream convertObjectToBinaryStream(
                            Object input, boolean emptyIsNull) {
        
        // Strings are not accepted here, unlike in the Reader converter; callers own any stream
        // returned.
        java.io.InputStream value = null;

        try {
            if (input == null) {
                value = emptyIsNull ? null : new ByteArrayInputStream(new byte[] {});
            } else if (input instanceof InputStream) {
                value = (InputStream)input;
            } else if (input instanceof byte[]) {
                // The stream reads the caller's array directly, so later changes to that array
                // show through.
                value = new ByteArrayInputStream((byte[])input);
            } else if (input instanceof Blob) {
                value = ((Blob)input).getBinaryStream();
            } else {
                // This IllegalArgumentException passes through the catch below unchanged, since
                // only SQLException is wrapped.
                throw new IllegalArgumentException("Could not convert " +
                                   String.valueOf(input) + " to an InputStream.");
            }
        } catch (SQLException e) {
            // Only Blob.getBinaryStream can raise SQLException in this try block; it is wrapped
            // with the original as cause.
            throw new IllegalArgumentException("Error occurred while attempting " +
                "to convert " + String.valueOf(input) + " to an InputStream.", e);
        }

        return value;
    }
}
