package com.nortetix.shared;

/**
 * String helpers.
 */
public class StringUtils {
    /** The platform's line separator. */
    public static final String CR = System.lineSeparator();

    /** True for null and for "". */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** The elements' texts with the separator between them. */
    public static String join(Iterable<?> elements, String separator) {
        StringBuilder result = new StringBuilder();
        for (Object element : elements) {
            if (result.length() > 0) result.append(separator);
            result.append(element);
        }
        return result.toString();
    }

    /** How often pattern occurs in s, without overlaps. */
    public static int patternCount(String s, String pattern) {
        int count = 0;
        for (int i = s.indexOf(pattern); i >= 0; i = s.indexOf(pattern, i + pattern.length())) {
            count++;
        }
        return count;
    }
}
