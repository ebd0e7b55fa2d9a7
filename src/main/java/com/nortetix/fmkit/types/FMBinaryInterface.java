/*
 * Declares what both container forms must offer. Every method takes the PluginContext through
 * which the host is reached, except asString and isReference, which answer from the object alone.
 */
package com.nortetix.fmkit.types;

import com.nortetix.fmkit.PluginContext;
import com.nortetix.fmkit.QuadChar;

import java.io.InputStream;
import java.util.List;

/**
 * A container: either data held by FileMaker ({@link FMBinary}) or a reference to a file
 * ({@link FileReference}).
 */
public interface FMBinaryInterface {
    List getStreamTypes(PluginContext context);

    QuadChar getBestQuadChar(PluginContext context);

    InputStream getBestInputStream(PluginContext context);

    String asString();

    InputStream getStreamForType(QuadChar type, PluginContext context);

    long getTotalSize(PluginContext context);

    short getWidth(PluginContext context);

    short getHeight(PluginContext context);

    boolean isReference();

    InputStreamInfo getInputStreamInfo(PluginContext context);

    void setSoundData(byte[] data, PluginContext context);

    void addDataStream(byte[] data, QuadChar type, PluginContext context);

    String getFileName(PluginContext context);
}
