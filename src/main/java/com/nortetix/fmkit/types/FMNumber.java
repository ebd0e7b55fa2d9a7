/*
 * Holds a Java Number and writes it to FileMaker as text marked NUMBER, so getAsString decides the
 * value the host stores. registerConverters adds the converter that turns FileMaker data into Java
 * numeric and boolean parameter types.
 */
package com.nortetix.fmkit.types;

import com.nortetix.fmkit.PluginContext;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * A FileMaker number. Booleans are 1 and 0.
 */
public class FMNumber extends FMType {
    private final Number number;

    public FMNumber(Number number) {
        this.number = number;
    }

    public FMNumber(int number) {
        this((Number) number);
    }

    /**
     * true becomes Integer 1 and false Integer 0, passed on through the int constructor.
     */
    public FMNumber(boolean value) {
        this(value ? 1 : 0);
    }

    /** The number in plain decimal notation, as FileMaker writes it: 2.50 is "2.5", 1e3 is "1000". */
    @Override
    public String getAsString(PluginContext context) {
        if (number instanceof Double || number instanceof Float) {
            double d = number.doubleValue();
            // NaN and infinities can't go through BigDecimal.valueOf, which throws
            // NumberFormatException for them, so they are written as "NaN" or "Infinity".
            if (Double.isNaN(d) || Double.isInfinite(d)) return String.valueOf(d);
            return plain(BigDecimal.valueOf(d));
        }
        if (number instanceof BigDecimal) return plain((BigDecimal) number);
        // Integer, Long, BigInteger and any other Number kind use their own toString.
        return number.toString();
    }

    private static String plain(BigDecimal d) {
        // Zero is answered directly as "0". Otherwise trailing zeros are dropped and the plain
        // form spells out any exponent: 1000.0 strips to 1E+3, which prints as "1000".
        return d.signum() == 0 ? "0" : d.stripTrailingZeros().toPlainString();
    }

    @Override
    public void writeToData(PluginContext context, FMData destination) {
        destination.setStringData(getAsString(context), FMData.NUMBER, context);
    }

    @Override
    public String toString() {
        return "FMNumber{" + number + '}';
    }

    /**
     * Numbers, their primitives and booleans (non-zero is true). An empty value gives null, or
     * 0 and false for primitives.
     */
    protected static void registerConverters() {
        addConverter(new NumberConverter());
    }

    private static class NumberConverter implements Converter {
        @Override
        public boolean canConvertTo(Class c) {
            return c == int.class || c == Integer.class || c == long.class || c == Long.class || c == short.class
                    || c == Short.class || c == byte.class || c == Byte.class || c == double.class || c == Double.class
                    || c == float.class || c == Float.class || c == BigDecimal.class || c == BigInteger.class
                    || c == Number.class || c == boolean.class || c == Boolean.class;
        }

        @Override
        public Object convertData(FMData param, Class c, PluginContext context) {
            if (param == null || param.isEmpty(context)) {
                if (!c.isPrimitive()) return null;
                // Only primitives get a default here: boolean gets false, and any other primitive
                // gets 0 cast to its type, such as Integer 0 for int.
                return c == boolean.class ? (Object) false : convert(0, c);
            }
            // The value is read as a double, so any non-zero value, such as 0.5, is true.
            if (c == boolean.class || c == Boolean.class) return param.getDoubleData(context) != 0;
            // long, Long and BigInteger take the host's whole-number reading instead of passing
            // through a double, which can't hold every long above 2^53.
            if (c == long.class || c == Long.class || c == BigInteger.class) {
                long l = param.getLongData(context);
                return c == BigInteger.class ? BigInteger.valueOf(l) : (Object) l;
            }
            return convert(param.getDoubleData(context), c);
        }

        /**
         * The casts truncate toward zero: 2.9 gives 2 for int. short and byte go through int first
         * and wrap, so 40000 becomes -25536 as a short. double, Double and Number all end as a
         * Double.
         */
        private static Object convert(double d, Class c) {
            if (c == int.class || c == Integer.class) return (int) d;
            if (c == long.class || c == Long.class) return (long) d;
            if (c == short.class || c == Short.class) return (short) d;
            if (c == byte.class || c == Byte.class) return (byte) d;
            if (c == float.class || c == Float.class) return (float) d;
            if (c == BigDecimal.class) return BigDecimal.valueOf(d);
            return d;
        }
    }
}
