package com.nortetix.shared;

import java.util.Optional;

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

    /** The text between the first start marker and the next end marker after it, if both are there. */
    public static Optional<String> textBetween(String s, String start, String end) {
        int from = s.indexOf(start);
        if (from < 0) return Optional.empty();
        from += start.length();
        int to = s.indexOf(end, from);
        return to < 0 ? Optional.empty() : Optional.of(s.substring(from, to));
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
