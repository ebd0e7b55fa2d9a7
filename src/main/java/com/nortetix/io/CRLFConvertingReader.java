/*
 * Reads characters from another reader and turns every CR LF pair, lone LF and lone CR into one
 * copy of a separator string. A PushbackReader around the source lets a CR look one character
 * ahead, and the separator's later characters wait in pending. Bulk read and skip both go through
 * the single-character read, so they see the same conversion.
 */
package com.nortetix.io;

import java.io.FilterReader;
import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;

/**
 * Replaces every line break of the wrapped reader (CR LF, LF or CR) with the given separator.
 */
public class CRLFConvertingReader extends FilterReader {
    private final String newLineSeparator;
    /**
     * Separator characters not yet returned; they are always handed out before the source is read
     * again.
     */
    private String pending = "";

    public CRLFConvertingReader(Reader in, String newLineSeparator) {
        // The wrapper lets read() put back the character after a CR when it is not LF.
        super(new PushbackReader(in));
        this.newLineSeparator = newLineSeparator;
    }

    @Override
    public int read() throws IOException {
        if (!pending.isEmpty()) {
            char c = pending.charAt(0);
            pending = pending.substring(1);
            return c;
        }
        int c = in.read();
        if (c == '\r') {
            int next = in.read();
            // CR followed by LF is consumed as one break. CR followed by any other character
            // unreads it, so CR x gives the separator and then x.
            if (next != '\n' && next != -1) ((PushbackReader) in).unread(next);
        }
        if (c == '\r' || c == '\n') {
            pending = newLineSeparator.substring(1);
            // With an empty separator, breaks are dropped and read() moves on to the next
            // character.
            return newLineSeparator.isEmpty() ? read() : newLineSeparator.charAt(0);
        }
        return c;
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        if (len == 0) return 0;
        int count = 0;
        while (count < len) {
            // Blocks only for the first char; later ones are taken while the reader has them.
            if (count > 0 && pending.isEmpty() && !in.ready()) break;
            int c = read();
            if (c == -1) break;
            cbuf[off + count++] = (char) c;
        }
        // Returns -1 only when nothing was read, as Reader's end-of-stream contract requires.
        return count == 0 ? -1 : count;
    }

    @Override
    public long skip(long n) throws IOException {
        // Counts converted characters, so one CR LF with a two-character separator counts as two.
        long skipped = 0;
        while (skipped < n && read() != -1) skipped++;
        return skipped;
    }
}
