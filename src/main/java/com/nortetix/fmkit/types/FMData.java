package com.nortetix.fmkit.types;

import com.nortetix.fmkit.CodeToParent;
import com.nortetix.fmkit.PluginContext;
import com.nortetix.fmkit.PluginUtils;

import java.io.DataInputStream;

/**
 * A FileMaker value held by the host, known here by its token. Its native type tells what it
 * holds: {@link #TEXT}, {@link #NUMBER}, {@link #DATE}, {@link #TIME}, {@link #TIMESTAMP},
 * {@link #BINARY} (a container) or {@link #BOOLEAN}.
 */
public class FMData {
    public static final int INVALID = 0, TEXT = 1, NUMBER = 2, DATE = 3, TIME = 4, TIMESTAMP = 5, BINARY = 6, BOOLEAN = 7;

    private final long cToken;
    private final Thread thread;

    /** Asks the host for a new, empty value. */
    public FMData(PluginContext context) {
        this(context.callback(CodeToParent.createEmptyFmData, null, DataInputStream::readLong), Thread.currentThread());
    }

    /**
     * @param thread the FileMaker thread the token belongs to
     */
    public FMData(long cToken, Thread thread) {
        this.cToken = cToken;
        this.thread = thread;
    }

    public long getCToken() {
        return cToken;
    }

    /** The value as FileMaker shows it as text. */
    public String getStringData(PluginContext context) {
        return getStringData(context, false);
    }

    /**
     * @param convertLineBreaks true to turn FileMaker's CR line breaks into LF
     */
    public String getStringData(PluginContext context, boolean convertLineBreaks) {
        String text = context.callback(CodeToParent.getFmDataAsString, out -> out.writeLong(cToken), in -> in.readUTF16String());
        return convertLineBreaks ? PluginUtils.convertLineBreaksFromFilemaker(text) : text;
    }

    public boolean isEmpty(PluginContext context) {
        return context.callback(CodeToParent.isEmpty, out -> out.writeLong(cToken), DataInputStream::readBoolean);
    }

    public int getNativeType(PluginContext context) {
        return context.callback(CodeToParent.getNativeType, out -> out.writeLong(cToken), DataInputStream::readInt);
    }

    /** The value as a whole number, as FileMaker reads it. */
    public long getLongData(PluginContext context) {
        return context.callback(CodeToParent.getLongData, out -> out.writeLong(cToken), DataInputStream::readLong);
    }

    /** The value as a floating-point number, as FileMaker reads it. */
    public double getDoubleData(PluginContext context) {
        return context.callback(CodeToParent.getDoubleData, out -> out.writeLong(cToken), DataInputStream::readDouble);
    }

    public FMText getFMText(PluginContext context) {
        long textToken = context.callback(CodeToParent.getFmDataAsFmText, out -> out.writeLong(cToken), DataInputStream::readLong);
        return new FMText(textToken, this);
    }

    /** The container in this value, or null when it holds none (token 0). */
    public FMBinary getFMBinary(PluginContext context) {
        long binaryToken = context.callback(CodeToParent.getFmDataAsFmBinary, out -> out.writeLong(cToken), DataInputStream::readLong);
        return binaryToken == 0 ? null : new FMBinary(binaryToken, this);
    }

    public void setFMBinary(FMBinary binary, PluginContext context) {
        context.callback(CodeToParent.writeFmBinaryToFmData, out -> {
            out.writeLong(binary.cToken());
            out.writeLong(cToken);
        }, null);
    }

    /**
     * Sets the value from text, to be read as the given native type (FileMaker's "set as text"
     * with a type).
     */
    public void setStringData(String text, int nativeType, PluginContext context) {
        context.callback(CodeToParent.setStringData, out -> {
            out.writeLong(cToken);
            out.writeUTF16String(text);
            out.writeInt(nativeType);
        }, null);
    }

    /**
     * The date, time or timestamp in this value, in milliseconds since 1970 in this computer's
     * time zone (the host counts whole seconds).
     */
    public long getDateTimeValue(PluginContext context) {
        return 1000 * context.callback(CodeToParent.getDateTimeDataAsSeconds, out -> out.writeLong(cToken), DataInputStream::readLong);
    }

    /**
     * @param nativeType {@link #DATE}, {@link #TIME} or {@link #TIMESTAMP}
     */
    public void setDateTimeValue(long millis, int nativeType, PluginContext context) {
        context.callback(CodeToParent.setDateTimeData, out -> {
            out.writeLong(cToken);
            out.writeLong(Math.floorDiv(millis, 1000));
            out.writeInt(nativeType);
        }, null);
    }

    /** The value as the FMType that matches its native type. */
    public FMType getFMType(PluginContext context) {
        switch (getNativeType(context)) {
            case NUMBER:
            case BOOLEAN:
                return new FMNumber(getDoubleData(context));
            case DATE:
            case TIME:
            case TIMESTAMP:
                return new FMTimestamp(new java.util.Date(getDateTimeValue(context)));
            case BINARY:
                return getFMBinary(context);
            default:
                return getFMText(context);
        }
    }

    @Override
    public String toString() {
        return "FMData{token=" + cToken + ", thread=" + (thread == null ? null : thread.getName()) + '}';
    }

    static void registerConverters() {
        FMType.addConverter(new Converter() {
            public boolean canConvertTo(Class targetClass) {
                return targetClass == FMData.class;
            }

            public Object convertData(FMData param, Class targetClass, PluginContext context) {
                return param;
            }
        });
    }
}
