/*
 * A small plug-in whose functions hand back their arguments, a sum, a length, a built date, facts
 * about a container, a new container or an error, so that tests can check how each kind of value
 * crosses the pipe. Each FMFunction prototype lists the arguments: braces mark optional ones and
 * "..." marks a variable tail. The last four methods give the plug-in's id, name, help text and
 * version.
 */
package com.nortetix.fmkit;

import com.nortetix.fmkit.types.FMBinary;
import com.nortetix.fmkit.types.FMBinaryInterface;
import com.nortetix.fmkit.types.FMText;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

/** A plug-in for the tests: each function hands back what it was given, to check the pipe. */
public class EchoPlugin extends Plugin {
    @FMFunction(prototype = "text")
    public String echo(String text) { return text; }

    @FMFunction(prototype = "a; b")
    public double add(int a, BigDecimal b) { return a + b.doubleValue(); }

    @FMFunction(prototype = "first {; more...}")
    public String join(String first, String... more) { return first + (more.length == 0 ? "" : "|" + String.join("|", more)); }

    /**
     * When only the flag is given, count arrives as null, so the answer reads "true/null".
     */
    @FMFunction(prototype = "flag {; count}")
    public String describe(Boolean flag, Integer count) { return flag + "/" + count; }

    @FMFunction(prototype = "year; month; day")
    public Date date(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day);
        return calendar.getTime();
    }

    @FMFunction(prototype = "container")
    public String inspect(FMBinaryInterface container) throws IOException {
        // Reads at most the first 4 bytes of the best stream. The answer joins the file name, the
        // type code, width x height and the number of bytes read.
        byte[] start = container.getBestInputStream(getContext()).readNBytes(4);
        return container.getFileName(getContext()) + " " + container.getBestQuadChar(getContext()) + " "
                + container.getWidth(getContext()) + "x" + container.getHeight(getContext()) + " " + start.length;
    }

    @FMFunction(prototype = "name; text")
    public FMBinary file(String name, String text) throws IOException {
        // Wraps the UTF-8 bytes of text as a container file under the given name.
        return FMBinary.fmBinaryForData(text.getBytes("UTF-8"), name, null, getContext());
    }

    @FMFunction(prototype = "text")
    public int length(String text) { return text.length(); }

    /**
     * Throws unconditionally, so the host shows ERROR and echoLastError can return the message.
     */
    @FMFunction
    public String fail() throws IOException { throw new IOException("broken"); }

    @FMFunction
    public FMText echoLastError() { return defaultLastError(); }

    public QuadChar getShortId() { return new QuadChar("ECHO"); }
    public String getName() { return "Echo"; }
    public String getHelpText() { return "Hands back its arguments"; }
    protected VersionInfo getVersion() { return new VersionInfo((byte) 1, (byte) 1, "1.0", "1/1/2020"); }
}
