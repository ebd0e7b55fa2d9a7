/*
 * Stands in for a container by holding only a FileMaker path, resolving it once at construction to
 * a File that every read goes back to on disk. It lists no stream types; the single quad char
 * comes from the file name, and content is opened afresh on each request. Width and height are
 * reported as -1, and the writing methods throw UnsupportedOperationException.
 */
package com.nortetix.fmkit.types;

import com.nortetix.fmkit.PluginContext;
import com.nortetix.fmkit.PluginUtils;
import com.nortetix.fmkit.QuadChar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Collections;
import java.util.List;

/**
 * A container that holds only the FileMaker path of a file; its data is the file's content.
 */
public class FileReference implements FMBinaryInterface {
    /**
     * Kept exactly as given so asString returns the original FileMaker path rather than the
     * resolved file.
     */
    private final String path;
    private final File file;

    public FileReference(String path, PluginContext context) {
        this.path = path;
        this.file = PluginUtils.fileForFMPath(path);
    }

    /** A reference has no streams of its own. */
    @Override
    public List getStreamTypes(PluginContext context) {
        return Collections.emptyList();
    }

    @Override
    public QuadChar getBestQuadChar(PluginContext context) {
        return QuadChar.forFilename(file.getName());
    }

    @Override
    public InputStream getBestInputStream(PluginContext context) {
        try {
            // Each call opens a new stream that the caller owns and must close; a missing or
            // unreadable file surfaces as IllegalStateException.
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            throw new IllegalStateException("The referenced file " + file + " can't be read", e);
        }
    }

    @Override
    public String asString() {
        return path;
    }

    @Override
    public InputStream getStreamForType(QuadChar type, PluginContext context) {
        // Only the quad char derived from the file name yields content; any other type gives null.
        return type.equals(getBestQuadChar(context)) ? getBestInputStream(context) : null;
    }

    @Override
    public long getTotalSize(PluginContext context) {
        // File.length reports 0 for a missing file, so no exception is thrown here.
        return file.length();
    }

    @Override
    public short getWidth(PluginContext context) {
        return -1;
    }

    @Override
    public short getHeight(PluginContext context) {
        return -1;
    }

    @Override
    public boolean isReference() {
        return true;
    }

    @Override
    public InputStreamInfo getInputStreamInfo(PluginContext context) {
        // The content type is guessed from the file extension and is null when the extension is
        // unknown.
        return new InputStreamInfo(getBestInputStream(context), file.getName(), file.length(),
                URLConnection.guessContentTypeFromName(file.getName()));
    }

    @Override
    public void setSoundData(byte[] data, PluginContext context) {
        throw new UnsupportedOperationException("A file reference holds no data of its own");
    }

    @Override
    public void addDataStream(byte[] data, QuadChar type, PluginContext context) {
        throw new UnsupportedOperationException("A file reference holds no data of its own");
    }

    @Override
    public String getFileName(PluginContext context) {
        return file.getName();
    }
}
