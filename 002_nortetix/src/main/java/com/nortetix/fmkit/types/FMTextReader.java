package com.nortetix.fmkit.types;

import java.io.IOException;
import java.io.Reader;

/**
 * A Reader over an FMText that fetches chars on demand. The length is read once at construction,
 * so later changes to the text's length are not seen.
 */
public class FMTextReader extends Reader {

	private FMText textPtr;
	private long length;
	private long pointer = 0;

	FMTextReader( FMText textPtr )
	{
		super();
		this.textPtr = textPtr;
		this.length = textPtr.getTextLength();
	}

	/**
	 * Reads chars, and advances the file pointer.  If <code>len</code> is greater than <code>cbuf.length</code>,
	 * only <code>cbuf.length</code> chars will be read (because it doesnt make sense to go to the expense of reading all the data
	 * from the server when it will be discarded)
	 *
	 * @param cbuf
	 * @param off
	 * @param len
	 * @return the number of chars read, or -1 if no chars were read
	 * @throws IOException
	 */
	public int read( char[] cbuf, int off, int len ) throws IOException
	{
		if ( len > cbuf.length ) len = cbuf.length;
		// The cast is within int range because the value is smaller than len, which is already an
		// int.
		if ( len > (length - pointer) ) len = (int) (length - pointer);
		// Returns -1 both at the end of the text and when zero chars are requested.
		if ( len == 0 ) return -1;
		textPtr.readCharArray( pointer, cbuf, off, len );
		pointer += len;
		return len;
	}

	/**
	 * Nothing is released, so the reader can still be read after close.
	 */
	public void close() throws IOException
	{
	}

	public long skip( long n ) throws IOException
	{
		long newPointer = pointer + n;
		if ( newPointer > length ) newPointer = length;
		long result = newPointer - pointer;
		this.pointer = newPointer;
		return result;
	}

	public long getLength()
	{
		return length;
	}

}
