package com.nortetix.fmkit.types;

import com.nortetix.fmkit.PluginContext;

import java.io.IOException;
import java.io.Reader;

/**
 * Reader implementation to read
 * text from a text field.
 * 
 */
public class FMTextReader extends Reader {
		private FMText textPtr;
		private long length;
		private long pointer=0;
		private PluginContext context;

		public FMTextReader(FMText textPtr, PluginContext context) {
			this.textPtr = textPtr;
			// The length is read once here, so later changes to the text are not seen by this
			// reader.
			length= textPtr.getTextLength(context);
			this.context = context;
		}

		/* (non-Javadoc)
		 * @see java.io.Reader#read(char[], int, int)
		 */
		@Override
		public int read(char[] cbuf, int off, int len) throws IOException {
			// len is clamped to the free space in cbuf, then to the chars left in the text. A
			// result of 0 means the end of the text and is returned as -1.
			if (len > cbuf.length - off)
				len = cbuf.length - off; 
			if (len > length - pointer)
				len = (int) (length - pointer);
			if (len == 0)
				return -1;
			// readData reads from the given text position into the start of the buffer
			char[] chunk = new char[len];
			textPtr.readData(chunk, (int) pointer, len, context);
			System.arraycopy(chunk, 0, cbuf, off, len);
			pointer+=len;
			return len;
		}

		/* (non-Javadoc)
		 * @see java.io.Reader#close()
		 */
		@Override
		public void close() throws IOException {
			// Nothing to close.
		}
		
		/* (non-Javadoc)
		 * @see java.io.Reader#skip(long)
		 */
		@Override
		public long skip(long n) throws IOException {
			long newPointer = pointer + n;
			// Skipping past the end stops at length, and the return value is the distance actually
			// moved.
			if (newPointer > length)
				newPointer = length;
			long result = newPointer - pointer;
			pointer = newPointer;
			return result;
		}

		public long getLength() {
			return length;
		}				
	}
