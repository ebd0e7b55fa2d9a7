package com.nortetix.fmkit.types;

import java.io.IOException;
import java.io.Reader;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wraps a text value held on the native side and reached only through the cToken handle. Every
 * native call gets this handle, so it must stay valid for the life of the object.
 */
public class FMText extends FMType {

    private final static Logger log = Logger.getLogger(FMText.class.getName());

	/**
	 * Denotes that the text is in the <em>default</em> encoding used by the JNC library.
	 * It is not recommended that you use this, as it's better to specify an exact encoding.
	 */
	public static final int Encoding_Native = 0;

	/**
	 * Denotes that the text is encoded using UTF-8.
	 */
	public static final int Encoding_UTF8 = 1;

	public static final int Encoding_ASCII_DOS = 2;
	public static final int Encoding_ASCII_Windows = 3;
	public static final int Encoding_ASCII_Mac = 4;
	public static final int Encoding_ISO_8859_1 = 5;
	public static final int Encoding_ShiftJIS_Mac = 6;
	public static final int Encoding_ShiftJIS_Win = 7;
	public static final int Encoding_Korean_Mac = 8;
	public static final int Encoding_Korean_Win = 9;
	public static final int Encoding_Korean_Johab = 10;
	public static final int Encoding_ChineseTrad_Mac = 11;
	public static final int Encoding_ChineseTrad_Win = 12;
	public static final int Encoding_ChineseSimp_Mac = 13;
	public static final int Encoding_ChineseSimp_Win = 14;
	public static final int Encoding_Cyrillic_Mac = 15;
	public static final int Encoding_Cyrillic_Win = 16;
	public static final int Encoding_ISO_8859_5 = 17;
	public static final int Encoding_CentralEurope_Mac = 18;
	public static final int Encoding_EasternEurope_Win = 20;
	public static final int Encoding_ISO_8859_2 = 21;
	public static final int Encoding_Turkish_Mac = 22;
	public static final int Encoding_Turkish_Win = 23;
	public static final int Encoding_ISO_8859_3 = 24;
	public static final int Encoding_ISO_8859_9 = 25;
	public static final int Encoding_Baltic_Win = 26;
	public static final int Encoding_ISO_8859_4 = 27;
	public static final int Encoding_Arabic_Mac = 28;
	public static final int Encoding_Arabic_Win = 29;
	public static final int Encoding_ISO_8859_6 = 30;
	public static final int Encoding_Greek_Mac = 31;
	public static final int Encoding_Greek_Win = 32;
	public static final int Encoding_ISO_8859_7 = 33;
	public static final int Encoding_Hebrew_Mac = 34;
	public static final int Encoding_Hebrew_Win = 35;
	public static final int Encoding_ISO_8859_8 = 36;
	public static final int Encoding_ISO_8859_15 = 37;

	public static final int Size_Invalid = 0x0fffffff;
	public static final int Size_End = -1;

	private long cToken;

	/**
	 * This is an extra pointer to the data which created this text
	 */
	private FMData fmData;

	public FMText( String value )
	{
		// A null value becomes empty text, so the native create call never receives null.
		if ( value == null) value = "";
		cToken = _createText( value );
	}

	/**
	 * The reader is always closed, even if reading or appending fails. Text is built by appending
	 * one converted chunk per read, so the whole input is never held in memory at once.
	 */
	public FMText( Reader source ) throws IOException
	{
        if ( source == null ) throw new IllegalArgumentException( "You cannot supply a null reader" );
        log.fine( "Started reading" );
		try
		{
			cToken = _createEmptyText();

			// Chars are read into the first buffer and copied into the second one with line endings
			// converted: a lone \n becomes \r, and the \n of a \r\n pair is dropped.
			// The carriage return flag is kept across reads so a pair split between two reads is still joined.
			char[] buff1 = new char[ 512 << 10 ];
			// It is the same size as buff1 because the conversion never writes more than one char
			// per char read.
			char[] buff2 = new char[ buff1.length ];


			int charsRead;
			boolean foundCarriageReturn = false;
			while ( (charsRead = source.read( buff1 )) != -1 )
			{
				int destIndex = 0;

				for ( int n = 0; n < charsRead; n++ )
				{
					char c = buff1[n];
					if ( c == '\r' )
					{
						foundCarriageReturn = true;
						buff2[destIndex++] = c;
					}
					else if ( c == '\n' )
					{
						if ( !foundCarriageReturn )
						{
							buff2[destIndex++] = '\r';
						}

						foundCarriageReturn = false;
					}
					else
					{
						buff2[destIndex++] = c;
						foundCarriageReturn = false;
					}
				}
				// Append the result buffer
				_appendCharArray( cToken,  buff2, 0, destIndex );

			}
		}
		finally
		{
			source.close();
		}
        log.fine( "Finished reading" );
	}

	/**
	 * Used when the native text came from an FMData. Keeping fmData lets getAsString read from it
	 * directly.
	 */
	public FMText( long cToken, FMData fmData )
	{
		this.cToken = cToken;
		this.fmData = fmData;
	}

	/**
	 * Returns the value as a string.  If an exception is thrown by the {@link #getAsString()} method
	 * it is logged, and this string contains the default implementation of {@link Object#toString()}
	 *
	 * @return a string representation of the contents of this text
	 */
	public String toString()
	{
		try
		{
			return getAsString();
		}
		catch ( Throwable t )
		{
            log.log( Level.SEVERE, "Could not convert to String", t );
			return super.toString();
		}
	}

	/**
	 * returns the contents of the text as a string.
	 *
	 * @return a string representation of the text.
	 */
	public String getAsString()
	{
		// When fmData is set, the string comes from that data and not from cToken. Changes made
		// through this object's assign or edit methods therefore do not show up here.
		if ( fmData != null )
		{
			return fmData.getStringData();
		}
		else
		{
			//! Perhaps do something smarter than this if we have a big string
			//! Eg make the fmdata non-temp, and use some kind of mem mapped object
			FMData data = new FMData();
			// A new FMData is filled on every call. Repeated calls on long text repeat the whole
			// copy.
			writeToData( data );

			return data.getStringData();
		}

	}

	/**
	 * Writes this object to the supplied FMData buffer.
	 *
	 * @param destination the buffer to which the type will be writen.
	 */
	public void writeToData( FMData destination )
	{
		_writeToData( cToken, destination.getCToken() );
	}

	/**
	 * Registers converters from FMData to FMText, String and Reader.
	 */
    protected static void registerConverters()
    {
        addConverter( new FMTextConverter() );
        addConverter( new StringConverter() );
        addConverter( new ReaderConverter() );
    }


	//----------------------------------------------------------------------------
	// NATIVE METHODS
	//----------------------------------------------------------------------------

	private native long _createEmptyText();

	private native void _appendCharArray( long text, char[] chars, int offset, int length );

	private native long _createText( String src );

	private native void _writeToData( long cToken, long cDataToken );

    private static class FMTextConverter implements Converter
    {

        public boolean canConvertTo( Class targetClass )
        {
            return FMText.class == targetClass;
        }
        public Object convertData( FMData param, Class targetClass )
        {

            return param.getFMText();
        }
    }

    private static class StringConverter implements Converter
    {

        public boolean canConvertTo( Class targetClass )
        {
            return String.class == targetClass;
        }
        public Object convertData( FMData param, Class targetClass )
        {
            // Null or empty data gives null, never "".
            if ( param == null || param.isEmpty() ) return null;
            String stringData;

            FMText fmText = param.getFMText();
            // Text over 100000 chars is streamed in 64K-char (65536) chunks through FMTextReader
            // instead of being fetched as one string.
            if ( fmText != null && fmText.getTextLength() > 100000L )
            {
                // In this case the text is so long we don't want to turn it into a char[] in one go

                if ( fmText.getTextLength() > Integer.MAX_VALUE )
                {
                    // A String cannot hold more than Integer.MAX_VALUE chars, so longer text
                    // cannot be converted at all.
                    throw new RuntimeException( "Text is too large: " + fmText.getTextLength() + " chars" );
                }
                try
                {
                    FMTextReader reader = new FMTextReader( fmText );
                    char[] buffer = new char[ 64 << 10 ];

                    // Int case is OK as we can't go past here if we're bigger than int
                    StringBuffer toAppendTo = new StringBuffer( (int) fmText.getTextLength() );

                    int charsRead;
                    while ( (charsRead = reader.read( buffer )) != -1 )
                    {
                        for ( int i = 0; i < charsRead; i++ )
                        {
                            // Carriage returns become line feeds, the reverse of what the Reader
                            // constructor does. The short path below does the same.
                            if ( buffer[i] == (char) 0x0D )
                            {
                                buffer[i] = (char) 0x0A;
                            }
                        }
                        toAppendTo.append( buffer, 0, charsRead );
                    }
                    stringData = toAppendTo.toString();
                    return stringData.length() == 0? null : stringData;
                }
                catch ( IOException e )
                {
                    // An IOException is not rethrown. Conversion retries through getStringData,
                    // which fetches the whole text at once.
                    log.log( Level.SEVERE, "Could not read FMText into String", e );
                    // do not rethow!  falling thro to general processing for 'smaller' strings
                }
            }
            stringData = param.getStringData();
            stringData = stringData.replace( (char) 0x0D, (char) 0x0A );
            return stringData == null || stringData.length() == 0? null : stringData;
        }
    }

    private static class ReaderConverter implements Converter
    {

        public boolean canConvertTo( Class targetClass )
        {
            return targetClass == Reader.class || targetClass == FMTextReader.class;
        }

        public Object convertData( FMData param, Class targetClass )
        {
            // Each call gives a new reader starting at char 0. Its length is fixed when it is
            // created.
            return new FMTextReader( param.getFMText() );
        }
    }

    public long getTextLength()
	{
		return _getTextLength( cToken );
	}

    /**
     * Reads chars from source, starting at character <code>pointer</code>
     * @param pointer
     * @param cbuf
     * @param off
     * @param len
     */
	public void readCharArray( long pointer, char[] cbuf, int off, int len )
	{
        _getCharArray( cToken, pointer, cbuf, off, len );
	}

	private native long _getTextLength( long text );
	private native void _getCharArray( long text, long from, char[] cbuf, int off, int len );

	private native void jni_assign(long ftext, String string, int enc);

	/**
	 * enc is expected to be one of the Encoding_ constants.
	 */
	public void assign(String string, int enc) {
		jni_assign(cToken, string, enc);
	}

	private native void jni_assignWide(String string);

	public void assignWide(String string) {
		jni_assignWide(string);
	}

	private native void jni_assignUnicode(String string);

	public void assignUnicode(String string) {
		jni_assignUnicode(string);
	}


	private native void jni_AssignWithLength(String string, long length, int enc);

	public void assignWithLength(String string, long length, int enc) {
		jni_AssignWithLength(string, length, enc);
	}

	private native void jni_AssignWideWithLength(String string, long length);

	public void assignWideWithLength(String string, long length) {
		jni_AssignWideWithLength(string, length);
	}

	private native void jni_assignUnicodeWithLength(String string, long length);

	public void assignUnicodeWithLength(String string, long length) {
		jni_assignUnicodeWithLength(string, length);
	}

	private native void jni_setText(String string);

	public void setText(String string) {
		jni_setText(string);
	}

	private native void jni_appendText(long ftext, long ftextToAppend);

	/**
	 * ftext must not be null, since its cToken is read here.
	 */
	public void appendText(FMText ftext) {
		jni_appendText(cToken, ftext.cToken);
	}

	private native void jni_insertText(String string, long characterPosition);

	public void insertText(String string, long characterPosition) {
		jni_insertText(string, characterPosition);
	}

	private native void jni_deleteText(long characterPosition);

	public void deleteText(long characterPosition) {
		jni_deleteText(characterPosition);
	}

	private native long jni_find(String string, long startAtPosition);

	public long find(String string, long startAtPosition) {
		return jni_find(string, startAtPosition);
	}

	private native long jni_findPrev(String string, long startAtPosition);

	public long findPrev(String string, long startAtPosition) {
		return jni_findPrev(string, startAtPosition);
	}

	private native long jni_findIgnoringCase(String string, int startAtPosition);

	public long findIgnoringCase(String text, int startAtPosition) {
		return jni_findIgnoringCase(text, startAtPosition);
	}

	private native long jni_findPrevIgnoringCase(String string, int startAtPosition);

	public long findPrevIgnoringCase(String string, int startAtPosition) {
		return jni_findPrevIgnoringCase(string, startAtPosition);
	}

	private native void jni_uppercase();

	public void uppercase() {
		jni_uppercase();
	}

	private native void jni_lowercase();

	public void lowercase() {
		jni_lowercase();
	}

	public void setStyle(FMCharacterStyle styleCharacter, long start, long everyThing) {
		jni_setStyle(cToken, styleCharacter.cToken, start, everyThing);
	}

	private native void jni_setStyle(long token, long styleToken, long start, long everyThing);

	public FMCharacterStyle getStyle(long startCharacterPosition) {
		// Each call returns a new FMCharacterStyle wrapper around the handle the native call
		// returns.
		return new FMCharacterStyle(jni_getStyle(cToken, startCharacterPosition));
	}

	private native long jni_getStyle(long cToken, long startCharacterPosition);

	public FMData getFmData() {
		return fmData;
	}

	public FMCharacterStyle getDefaultStyle() {
		return new FMCharacterStyle(jni_getDefaultStyle(cToken));
	}

	private native long jni_getDefaultStyle(long cToken);

}
