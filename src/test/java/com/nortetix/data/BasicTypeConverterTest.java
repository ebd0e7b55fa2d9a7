/*
 * Tests the static conversions in BasicTypeConverter and the parsing of table and field lists by
 * TableAndFieldParser. Each test calls the converters or a new parser directly, with no shared
 * state.
 */
package com.nortetix.data;

import static org.junit.jupiter.api.Assertions.*;

import com.nortetix.fm.DatabaseInfo;
import com.nortetix.fm.TableAndFieldParser;

import java.util.TimeZone;

import javax.xml.datatype.DatatypeFactory;

import org.junit.jupiter.api.Test;

class BasicTypeConverterTest {

    @Test
    void numbersComeFromBytesTextAndPrimitiveTargets() {
        // assertEquals with the int 256 boxes it to an Integer, so three bytes must come back as
        // an Integer. Five bytes must come back as a Long of -1.
        assertEquals(256, BasicTypeConverter.convertObjectToClass(new byte[] {0, 1, 0}, false, Number.class));
        assertEquals(-1L, BasicTypeConverter.convertObjectToClass(new byte[] {-1, -1, -1, -1, -1}, false, Number.class));
        assertEquals((short) 7, BasicTypeConverter.convertObjectToClass("7", false, short.class));
        // "3.7" must give 3, so the fraction is cut off rather than rounded up. The text TRUE
        // counts as 1, and text that is not a number throws IllegalArgumentException.
        assertEquals(3, BasicTypeConverter.convertObjectToInteger("3.7", false));
        assertEquals(1, BasicTypeConverter.convertObjectToInteger("TRUE", false));
        assertThrows(IllegalArgumentException.class, () -> BasicTypeConverter.convertObjectToInteger("three", false));
    }

    @Test
    void datesKeepTheirDayInAZoneAheadOfUtc() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Oslo is ahead of UTC, so local midnight falls on the previous day in UTC; both asserts
        // check that the day survives this shift. The old default zone is restored in finally so
        // that later tests keep their own zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Oslo"));
        try {
            assertEquals("2026-12-17", BasicTypeConverter.convertObjectToString(java.sql.Date.valueOf("2026-12-17"), false));
            assertEquals("2026-12-17", BasicTypeConverter.convertObjectToDate(DatatypeFactory.newInstance().newXMLGregorianCalendar("2026-12-17"), false).toString());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    void tablesAndFieldsParseWithCrLfLines() {
        // Both lists use CRLF line ends. The second table occurrence names another file in
        // parentheses, and the parser must mark it as external.
        DatabaseInfo info = new TableAndFieldParser().parse("Main", "People,1,People,Main,0\r\nOrders,2,Orders,Other (Other.fmp12),0",
                "People,Name,Text,1,Normal,0\r\nOrders,Total,Number,2,Normal,0");
        assertEquals(2, info.baseTables.size());
        assertEquals(1, info.baseTables.get(0).fields.size());
        assertTrue(info.baseTables.get(1).isExternal);
    }
}
