/*
 * Wraps a host-side SQL result of rows. get turns each row token into an FMDataVect that shares
 * this object's context and thread, so a result can be walked as rows, then as columns. size and
 * get each make a callback through the context.
 */
package com.nortetix.fmkit.types;

import com.nortetix.fmkit.CodeToParent;
import com.nortetix.fmkit.PluginContext;

import java.io.DataInputStream;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The rows of an SQL result held by the host, each a {@link FMDataVect} of its columns.
 */
public class FMRowVect implements Iterable<FMDataVect> {
    private final PluginContext context;
    private final long cToken;
    private final Thread thread;

    public FMRowVect(PluginContext context, long cToken, Thread thread) {
        this.context = context;
        this.cToken = cToken;
        this.thread = thread;
    }

    public int size() {
        return context.callback(CodeToParent.getRowVectSize, out -> out.writeLong(cToken), DataInputStream::readInt);
    }

    public FMDataVect get(int row) {
        long rowToken = context.callback(CodeToParent.getRowVectData, out -> {
            out.writeLong(cToken);
            out.writeInt(row);
        }, DataInputStream::readLong);
        return new FMDataVect(context, rowToken, thread);
    }

    @Override
    public Iterator<FMDataVect> iterator() {
        // The row count is read once, when the iterator is created, and each row is fetched only
        // as next reaches it. remove keeps Iterator's default and throws
        // UnsupportedOperationException.
        int size = size();
        return new Iterator<FMDataVect>() {
            int next = 0;

            public boolean hasNext() {
                return next < size;
            }

            public FMDataVect next() {
                if (!hasNext()) throw new NoSuchElementException();
                return get(next++);
            }
        };
    }
}
