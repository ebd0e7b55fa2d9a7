/*
 * Wraps a host-side list of values known by its token. size and get each make a callback through
 * the shared context, and get wraps each returned token in an FMData tied to the thread given
 * here.
 */
package com.nortetix.fmkit.types;

import com.nortetix.fmkit.CodeToParent;
import com.nortetix.fmkit.PluginContext;

import java.io.DataInputStream;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A list of FileMaker values held by the host, such as the columns of one SQL result row.
 */
public class FMDataVect implements Iterable<FMData> {
    private final PluginContext context;
    private final long cToken;
    private final Thread thread;

    public FMDataVect(PluginContext context, long cToken, Thread thread) {
        this.context = context;
        this.cToken = cToken;
        this.thread = thread;
    }

    public int size() {
        return context.callback(CodeToParent.getDataVectSize, out -> out.writeLong(cToken), DataInputStream::readInt);
    }

    public FMData get(int index) {
        long dataToken = context.callback(CodeToParent.getDataVectData, out -> {
            out.writeLong(cToken);
            out.writeInt(index);
        }, DataInputStream::readLong);
        return new FMData(dataToken, thread);
    }

    /**
     * The iterator asks for size once, when it is created, then fetches each element lazily by
     * index; a later change in the host list is not seen, and next past that count throws
     * NoSuchElementException.
     */
    @Override
    public Iterator<FMData> iterator() {
        int size = size();
        return new Iterator<FMData>() {
            int next = 0;

            public boolean hasNext() {
                return next < size;
            }

            public FMData next() {
                if (!hasNext()) throw new NoSuchElementException();
                return get(next++);
            }
        };
    }
}
