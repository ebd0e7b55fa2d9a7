/*
 * Parses date and time text by trying a fixed list of strict SimpleDateFormat patterns in order,
 * using US month and day names, and accepts the first pattern that consumes all of the trimmed
 * text. Formatting always uses one pattern from that list. A new SimpleDateFormat is made on each
 * call, so calls share no formatter state.
 */
package com.nortetix.format;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses dates written in any of the common layouts below, trying each in turn and taking the
 * first that reads the whole text. Formats as yyyy-MM-dd HH:mm:ss.
 */
public class FlexibleDateFormat extends DateFormat {
    /**
     * When several patterns could start reading the text, the order decides which is tried first.
     * A pattern that stops short, such as the minutes-only one given text with seconds, is
     * rejected and the next is tried.
     */
    private static final String[] LAYOUTS = {
            "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
            "M/d/yyyy h:mm:ss a", "M/d/yyyy h:mm a", "M/d/yyyy HH:mm:ss", "M/d/yyyy HH:mm", "M/d/yyyy",
            "d MMM yyyy HH:mm:ss", "d MMM yyyy", "MMM d, yyyy h:mm:ss a", "MMM d, yyyy",
            "EEE, d MMM yyyy HH:mm:ss Z", "EEE MMM d HH:mm:ss zzz yyyy", "HH:mm:ss", "h:mm:ss a", "HH:mm"};

    /**
     * DateFormat's own calendar and number format start null; setting them here keeps inherited
     * accessors from returning null.
     */
    public FlexibleDateFormat() {
        setCalendar(java.util.Calendar.getInstance());
        setNumberFormat(java.text.NumberFormat.getInstance());
    }

    @Override
    public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
        // Always writes LAYOUTS[1], yyyy-MM-dd HH:mm:ss, in the default locale and time zone, not
        // with this object's calendar.
        return new SimpleDateFormat(LAYOUTS[1]).format(date, toAppendTo, fieldPosition);
    }

    @Override
    public Date parse(String source, ParsePosition pos) {
        // Only the part from pos onward is read, with surrounding whitespace removed. Text of only
        // spaces becomes empty, and no pattern matches it.
        String text = source.substring(pos.getIndex()).trim();
        for (String layout : LAYOUTS) {
            SimpleDateFormat format = new SimpleDateFormat(layout, Locale.US);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date result = format.parse(text, position);
            if (result != null && position.getIndex() == text.length()) {
                // On success the whole source counts as consumed, including any trailing
                // whitespace that was trimmed.
                pos.setIndex(source.length());
                return result;
            }
        }
        // On failure the index stays where it was and the error index is set there. Starting from
        // 0, this makes DateFormat.parse(String) throw ParseException.
        pos.setErrorIndex(pos.getIndex());
        return null;
    }
}
