package com.nortetix.database;

/**
 * A whole FileMaker XML import document (FMPXMLRESULT) with no fields and no rows, only an error
 * code: the answer to an import that can't be served.
 */
public class FMPXMLExport {
    private Integer errorCode = 0;

    public void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }

    public String getXMLString() {
        return header(errorCode, null) + "<METADATA></METADATA><RESULTSET FOUND=\"0\"></RESULTSET></FMPXMLRESULT>";
    }

    static String header(int errorCode, String databaseName) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<FMPXMLRESULT xmlns=\"http://www.filemaker.com/fmpxmlresult\">"
                + "<ERRORCODE>" + errorCode + "</ERRORCODE>"
                + "<PRODUCT BUILD=\"\" NAME=\"JDBC Plugin\" VERSION=\"\"/>"
                + "<DATABASE DATEFORMAT=\"" + FMPXMLExport2.DATE_FORMAT + "\" LAYOUT=\"\" NAME=\"" + escape(databaseName == null ? "" : databaseName)
                + "\" RECORDS=\"\" TIMEFORMAT=\"" + FMPXMLExport2.TIME_FORMAT + "\"/>";
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
