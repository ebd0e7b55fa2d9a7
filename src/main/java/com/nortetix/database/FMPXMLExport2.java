package com.nortetix.database;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;

/**
 * Streams rows as a FileMaker XML import document (FMPXMLRESULT, UTF-8), one row at a time. The
 * row count is not known up front, so RECORDS and FOUND are left empty.
 */
public class FMPXMLExport2 {
    static final String DATE_FORMAT = "M/d/yyyy";
    static final String TIME_FORMAT = "h:mm:ss a";

    private final Writer out;
    private int rowsAdded;

    /** A column: its name and FileMaker type (TEXT, NUMBER, DATE, TIME or TIMESTAMP). */
    public static class FieldElement {
        final String name;
        final String type;

        public FieldElement(String name, String type) {
            this.name = name;
            this.type = type;
        }
    }

    /**
     * @param databaseName the DATABASE NAME the document gives, or null for none
     */
    public FMPXMLExport2(OutputStream out, FieldElement[] fields, String databaseName) throws IOException {
        this.out = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        this.out.write(FMPXMLExport.header(0, databaseName));
        this.out.write("<METADATA>");
        for (FieldElement field : fields) {
            this.out.write("<FIELD EMPTYOK=\"YES\" MAXREPEAT=\"1\" NAME=\"" + FMPXMLExport.escape(field.name) + "\" TYPE=\"" + field.type + "\"/>");
        }
        this.out.write("</METADATA><RESULTSET FOUND=\"\">");
    }

    /** Numbers in plain notation, dates and times in the document's formats, null as empty. */
    public void addRow(Object[] values) throws IOException {
        rowsAdded++;
        out.write("<ROW MODID=\"0\" RECORDID=\"" + rowsAdded + "\">");
        for (Object value : values) {
            String text;
            if (value == null) text = "";
            else if (value instanceof java.sql.Timestamp) text = new SimpleDateFormat(DATE_FORMAT + " " + TIME_FORMAT).format(value);
            else if (value instanceof java.sql.Time) text = new SimpleDateFormat(TIME_FORMAT).format(value);
            else if (value instanceof java.util.Date) text = new SimpleDateFormat(DATE_FORMAT).format(value);
            else if (value instanceof BigDecimal) text = ((BigDecimal) value).toPlainString();
            else text = String.valueOf(value);
            out.write("<COL><DATA>" + FMPXMLExport.escape(text) + "</DATA></COL>");
        }
        out.write("</ROW>");
    }

    public int getRowsAdded() {
        return rowsAdded;
    }

    public void close() throws IOException {
        out.write("</RESULTSET></FMPXMLRESULT>");
        out.close();
    }
}
