package com.nortetix.fmplugin.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * A Blob implementation which, in the absence of mark and reset in InputStreams,
 * only supports forward, sequential reads.
 * 
 */
public class InputStreamBlob implements Blob
{
	private InputStream stream;
	
	private long position = 0 ;
	
	private long length ;
	
	public InputStreamBlob( InputStream stream, long length )
	{
		this.stream = stream ;
		this.length = length ;
	}

	public long length() throws SQLException {
		return this.length ;
	}

	public byte[] getBytes( long pos, int length ) throws SQLException {
		pos = pos - 1 ; // The JDBC API index starts at 1, not 0
		
		// Check that it is not trying to read back in the stream
		if (pos < position) {
			throw new IllegalArgumentException("Only forward sequential reads are supported");				
		}

		try {
			while (pos > position) {
				long skipCount = pos - position ;
				long skipped = stream.skip(skipCount) ;
				// skip may answer 0 before the end; a read tells, and at the end the skipping stops
				if (skipped == 0) {
					if (stream.read() == -1) break ;
					skipped = 1 ;
				}
				position += skipped ;
			}
			
			byte[] result = new byte[length] ;
			
			int totalBytesRead = 0 ;
			while (totalBytesRead < length) {
				int bytesRemaining = length - totalBytesRead ;
				int bytesRead = stream.read(result,totalBytesRead,bytesRemaining) ;
				// At the end of the stream, the bytes read so far are all there is
				if (bytesRead == -1) {
					return Arrays.copyOf(result, totalBytesRead) ;
				}
				totalBytesRead += bytesRead ;
				position += bytesRead ;
			}
			
			// Close the stream once the whole blob has been read
			if (position == this.length) {
				stream.close() ;
			}
			
			return result ;
		} catch (IOException e) {
			SQLException sqlException = new SQLException("Error reading from underlying InputStream") ;
			sqlException.initCause(e) ;
			throw sqlException ;
		}
	}
	
	public InputStream getBinaryStream() throws SQLException {
		this.position = this.length + 1 ;
		return this.stream ;
	}

	public long position( byte[] pattern, long start ) throws SQLException {
		throw new java.lang.AbstractMethodError("This feature has not been implemented yet.");
	}

	public long position( Blob pattern, long start ) throws SQLException {
		throw new java.lang.AbstractMethodError("This feature has not been implemented yet.");
	}

	public int setBytes( long pos, byte[] bytes ) throws SQLException {
		throw new java.lang.AbstractMethodError("This feature has not been implemented yet.");
	}

	public int setBytes( long pos, byte[] bytes, int offset, int len ) throws SQLException {
		throw new java.lang.AbstractMethodError("This feature has not been implemented yet.");
	}

	public OutputStream setBinaryStream( long pos ) throws SQLException {
		throw new java.lang.AbstractMethodError("This feature has not been implemented yet.");
	}

	public void truncate( long len ) throws SQLException {
		throw new java.lang.AbstractMethodError("This feature has not been implemented yet.");
	}

	public void free() throws SQLException {
		try {
			stream.close() ;
		} catch (IOException e) {
			throw new SQLException("Error closing underlying InputStream", e) ;
		}
	}

	public InputStream getBinaryStream( long pos, long length ) throws SQLException {
		return null;
	}
	
}
