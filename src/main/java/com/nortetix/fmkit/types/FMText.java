package com.nortetix.fmkit.types;

import com.nortetix.fmkit.CodeToParent;
import com.nortetix.fmkit.PluginContext;
import com.nortetix.fmkit.PluginUtils;
import com.nortetix.io.CRLFConvertingReader;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.Reader;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * Wraps 'FMText' data
 * 
 */
public class FMText extends FMType {
    private static final Logger log = Logger.getLogger(FMText.class.getName());
	/*----------------------------------------
	 * public constants
	 --------------------------------------*/

	public static final int Encoding_Native = 0;
	public static final int Encoding_UTF8 = 1;
	public static final int Encoding_ASCII_DOS = 2;
	public static final int Encoding_ASCII_Windows=3;
	public static final int Encoding_ASCII_Mac=4;
	public static final int Encoding_ISO_8859_1=5;
	public static final int Encoding_ShiftJIS_Mac=6;
	public static final int Encoding_ShiftJIS_Win=7;
	public static final int Encoding_Korean_Mac=8;
	public static final int Encoding_Korean_Win = 9;
	public static final int Encoding_Korean_Johab=10;
	public static final int Encoding_ChineseTrad_Mac=11;
	public static final int Encoding_ChineseTrad_Win=12;
	public static final int Encoding_ChineseSimp_Mac=13;
	public static final int Encoding_ChineseSimp_Win=14;
	public static final int Encoding_Cyrillic_Mac=15;
	public static final int Encoding_Cyrillic_Win=16;
	public static final int Encoding_ISO_8859_5=17;
	public static final int Encoding_CentralEurope_Mac=18;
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

	// File maker constants
	public static final int Size_Invalid = 0x0FFFFFFF;
	public static final int Size_End = -1;

	/*----------------------------------------
	 * instance methods / variables
	 --------------------------------------*/

	private final long cToken;
	private FMData fmData;

	/**
	 * Construct a text type holding the given chars.
	 * 
	 * @param originalChars
	 *            chars to start the text's content with
	 */
	public FMText(PluginContext context, String originalChars) {
		this(context, originalChars, false);
	}
	
	/**
	 * Construct a text type holding the given chars, optionally converting
	 * line breaks to the FileMaker form first.
	 * 
	 * @param originalChars
	 *            chars to start the text's content with
	 * @param replaceNewLinesWithLineSeparator
	 *            whether to convert line breaks to the FileMaker form
	 */
	public FMText(PluginContext context, String originalChars,
			boolean replaceNewLinesWithLineSeparator) {
		if (replaceNewLinesWithLineSeparator)
			originalChars = PluginUtils.convertLineBreaksToFileMaker(originalChars);
		// A null or empty string creates an empty native text instead of sending an empty string
		// across.
		if (originalChars == null || Objects.equals(originalChars, ""))
			this.cToken = _createEmptyText(context);
		else
			this.cToken = _createText(context, originalChars);
		this.fmData = null;
	}
	/**
	 * Create a text object and gives it some initial contents obtained by
	 * reading from <tt>source</tt>.
	 * <p>
	 * Line breaks (CRLF/LF) are converted to CR.
	 * 
	 * @param source java.io. reader 
	 * @param context
	 * 
	 */
	public FMText(PluginContext context, Reader source)	throws IOException {
		if (source == null)
			throw new IllegalArgumentException("You cannot supply a null reader");
		// The native text is created empty and then filled by appends, so the whole Reader is
		// never held as one String.
		this.cToken = _createEmptyText(context);
		log.fine("Started reading");
		char[] buffer = new char[8192];
		// The anonymous BufferedReader pushes each chunk it reads straight into the native text.
		// The empty loop below only drives the reading, and all text is appended as a side effect
		// of read. Chars are taken from the start of cbuf rather than from off, which lines up
		// because read(buffer) always reads at offset 0. CRLF and LF have already become CR when
		// they reach the native text.
		try (Reader reader = new BufferedReader(new CRLFConvertingReader(source, "\r")) {
		    @Override
            public int read(@NotNull char[] cbuf, int off, int len)
                    throws IOException {
                int read = super.read(cbuf, off, len);
                if (read != -1)
                    _appendChars(cToken, cbuf, read, context);
                return read;
            };
		}
		) {
			while (reader.read(buffer) != -1)
				;
		} finally {
		    log.fine("Finished reading");
		}
			
	}

	/**
	 * Construct an FMType object corresponding to the specified native FM code
	 * token (a c++ pointer).
	 * 
	 * @param theCToken
	 *            the c++ pointer corresponding to the native FM Text pointer.
	 * @param parent
	 *            the FMData that this text object was taken from.
	 */
	public FMText(long theCToken, FMData parent) {
		// Wraps an existing native text. The parent FMData is used as the held data for
		// getAsString, so no write happens there.
		this.cToken = theCToken;
		this.fmData = parent;
	}
	
	public String toString() {
		return super.toString();
	}
	
	/**
	 * An FMData is built from the native text only when none is held, and it is then kept. Later
	 * calls return the string of that same FMData.
	 */
	public String getAsString(PluginContext context) {
		if (fmData == null) {
			fmData = new FMData(context);
			writeToData(context, fmData);
		}
		return fmData.getStringData(context);
	}
	
	/* (non-Javadoc)
	 * @see com.nortetix.fmkit.FMType#writeToData(com.nortetix.fmkit.FMData)
	 */
	public void writeToData(PluginContext context, FMData destination) {
		_writeToData(context, cToken, destination.getCToken());
	}	
	
	/**
	 * Appends the first <tt>length</tt> chars of <tt>chars</tt> to the
	 * native text represented by <tt>cToken</tt>.
	 * 
	 * @param cToken
	 *            pointer to native FMText class
	 */
    private void _appendChars(long cToken, char[] chars, int length,
            PluginContext context) {
    	// Only the first length chars are sent, as one UTF-16 string following the target token.
    	context.callback(CodeToParent.appendBytesToFmText, out -> {
                out.writeLong(cToken);
                out.writeUTF16String(new String(chars, 0, length));
    	}, null);
    }

	/**
	 * Retrieves data from the text into the specified buffer.
	 * 
	 * @param chars
	 *            the buffer where the text is stored
	 * @param startingChar
	 *            the starting character index (0-based) into the text
	 * @param maxChars
	 *            the maximum # of chars to retrieve
	 * @param context context
	 */
    public void readData(char[] chars, int startingChar, int maxChars,
            PluginContext context) {
        _readData(cToken, chars, startingChar, maxChars, context);
    }

	/*----------------------------------------
	 * private methods / variables
	 --------------------------------------*/

    private void _readData(long cToken, char[] chars, int startingChar,
            int maxChars, PluginContext context) {
    	context.callback(CodeToParent.readBytesFromFmText, out -> {
    		out.writeLong(cToken);
    		out.writeInt(startingChar);
    		out.writeInt(maxChars);
    	}, (in) -> {
    	    String utf16String = in.readUTF16String();
    	    // The returned chars always land at the start of chars, whatever startingChar was.
    	    // chars must be at least as long as the returned string, or getChars throws
    	    // IndexOutOfBoundsException.
    	    utf16String.getChars(0, utf16String.length(), chars, 0);
    	    return null;
    	});
    };


	/**
	 * Registration order matters: FMType.converterForClass returns the first converter whose
	 * canConvertTo accepts the class.
	 */
	protected static void registerConverters() {
		addConverter(new FMTextConverter());
		addConverter(new StringConverter());
		addConverter(new ReaderConverter());	
	}

	/**
	 * Converts FMText into FMText
	 * 
	 */
	private static class FMTextConverter implements Converter {

		public boolean canConvertTo(Class targetClass) {
			return FMText.class == targetClass;
		}

		public Object convertData(FMData param, Class targetClass,
                PluginContext context) {
			return param.getFMText(context);
		}
	}

	/**
	 * Converts FMText into an enumerated type
	 * 
	 */
	public static class EnumConverter implements Converter {
		private final Class<?> enumClass;
		/**
		 * Defaults to 0, so FM values map directly to ordinals until setStartingIndex is called.
		 */
		private int startingIndex;

		public EnumConverter(Class<?> enumClass) {
			this.enumClass = enumClass;
		}

		public boolean canConvertTo(Class targetClass) {
			return enumClass == targetClass;
		}

		public Object convertData(FMData param, Class targetClass,
                PluginContext context) {
			if (param == null || param.isEmpty(context))
				return null;
			
			// For a number the value is read with getLongData and mapped by position: the
			// index is the FM value minus startingIndex. With startingIndex 1, FM value 3 gives
			// getEnumConstants()[2]. An index outside the array throws
			// ArrayIndexOutOfBoundsException.
			if (param.getNativeType(context) == FMData.NUMBER) {
				int fmIndex = (int) param.getLongData(context);
				int javaIndex= fmIndex - startingIndex;
				return targetClass.getEnumConstants()[javaIndex];				
			} else {
				String stringData = param.getStringData(context);	
				if (stringData == null || stringData.length() == 0)
					return null;
				
				// Otherwise the string must equal a constant's String.valueOf exactly, including
				// case. If nothing matches, a warning is logged and null is returned.
				for (Object eachEnum : targetClass.getEnumConstants()) {
					if (String.valueOf(eachEnum).equals(stringData))
						return eachEnum;
				}
				log.warning("No enumeration type matched the string value of " + stringData);					
				return null;
			}
		}

		public void setStartingIndex(int startingIndex) {
			log.info("setStartingIndex of " + this + " to " + startingIndex);
			this.startingIndex = startingIndex;
		}

	}

	/**
	 * Converts FMText into a String.
	 * 
	 */
	private static class StringConverter implements Converter {
 		public boolean canConvertTo(Class targetClass) {
			return String.class == targetClass;
		}
		public Object convertData(FMData param, Class targetClass,
                PluginContext context) {
			if (param == null || param.isEmpty(context)) 
				return null;
			FMText fmText = param.getFMText(context);
			// Texts above 100000 chars are pulled through an FMTextReader in 65536-char chunks
			// instead of one getStringData call. The length is a long, so it is checked against
			// Integer.MAX_VALUE before it is used as the StringBuffer capacity.
			if (fmText != null && fmText.getTextLength(context) > 100000) {
				if (fmText.getTextLength(context) > Integer.MAX_VALUE)
					throw new RuntimeException("Text is too large: " + fmText.getTextLength(context) + " chars");
				
				try {
					FMTextReader reader = new FMTextReader(fmText, context);
					char[] buffer = new char[65536];
					StringBuffer toAppendTo = new StringBuffer((int) fmText.getTextLength(context));
					int charsRead;
					// Each CR becomes LF chunk by chunk, matching the replace done for shorter
					// texts below.
					while ((charsRead = reader.read(buffer)) != -1) {
						for (int i = 0; i < charsRead; i++)
							if (buffer[i] == '\r')
								buffer[i] = '\n';
						toAppendTo.append(buffer, 0, charsRead);
					}
					String stringData = toAppendTo.toString();
					return stringData.length() == 0 ? null : stringData;
				}
				catch (IOException e) {
					log.log(Level.SEVERE, "Could not read FMText into String", e);
				}
			}
			String stringData = param.getStringData(context);
			stringData = stringData.replace('\r', '\n');
			
			// Empty text yields null, never an empty String, the same as the chunked path.
			return stringData == null || stringData.length() == 0 ? null : stringData;
		}
	}

	/**
	 * Converts FMText into a Reader.
	 * 
	 */
	private static class ReaderConverter implements Converter {
 		public boolean canConvertTo(Class targetClass) {
			// Serves both the Reader and the FMTextReader target types.
			return targetClass == Reader.class || targetClass == FMTextReader.class;
		}
		public Object convertData(FMData param, Class targetClass,
                PluginContext context) {
			return new FMTextReader(param.getFMText(context), context);
		}
	}

	private long _createEmptyText(PluginContext context) {
		return (long) context.callback(CodeToParent.createEmptyFmText, null, (in) -> {
			return in.readLong();
		});
	}

	public char[] readCharArray(long token, int offset, int length, PluginContext context) {
		// The host answers a read with a text: up to length chars from offset.
		return (char[]) context.callback(CodeToParent.readBytesFromFmText , out -> {
			out.writeLong(token);
			out.writeInt(offset);
			out.writeInt(length);
		},
		(in) -> in.readUTF16String().toCharArray());
	}

	private long _createText(PluginContext context, String initialContents) {
		return (long) context.callback(CodeToParent.createFmText, (out) -> {
				out.writeUTF16String(initialContents);
			}, (in) -> {	
					return in.readLong();
				});
	}
	
	private void _writeToData(PluginContext context, long textCToken, long dataCToken) {
		log.info("FMText token: " + textCToken);
		log.info("FMData token: " + dataCToken);

		context.callback(CodeToParent.writeFmTextToFmData, out -> {
			out.writeLong(textCToken);
			out.writeLong(dataCToken);
		}, null);
	}	

	// Other FMText functions
	public long getTextLength(PluginContext context) {
		return (Long)(context.callback(CodeToParent.getTextLength, out -> {
			out.writeLong(cToken);
		}, (in) -> {
			return in.readLong();
		}));
	}
	
    /**
     * Appending <tt>text</tt> to this text object - note this modifies this
     * FMText object.
     */
    public void appendText(FMText text, PluginContext context) {
        // This object's native text is changed in place. text itself is only read.
        _appendText(cToken, text.cToken, context);
    }
    private void _appendText(long originalCToken, long appendCToken,
            PluginContext context) {
        context.callback(CodeToParent.appendText, out -> {
            // target text
            out.writeLong(originalCToken);
            // text to append
            out.writeLong(appendCToken);
        }, null);
    }

	public void setStyle(FMCharacterStyle style, long startingchar, long numchars,
            PluginContext  context) {
        // style must be non-null, since its token is read here.
        _setStyle(cToken, style.cToken, startingchar, numchars, context);
	}

	private void _setStyle(long cToken, long styleToken, long startingChar, long numChars,
            PluginContext context) {
		context.callback(CodeToParent.setCharStyle, (out) -> {
			out.writeLong(cToken);
			out.writeLong(styleToken);
			out.writeLong(startingChar);
			out.writeLong(numChars);			
		},
		null);
	}

	public FMCharacterStyle getStyle(long charpos, PluginContext context) {
		return new FMCharacterStyle(_getStyle(cToken, charpos, context));
	}
	
	private long _getStyle(long cToken, long charpos,
                PluginContext context) {
		return (Long) context.callback(CodeToParent.getCharStyle, out -> {
			out.writeLong(cToken);
			out.writeLong(charpos);
		},
		DataInputStream::readLong);
	}

	public FMData getFmData() {
		return fmData;
	}

	public FMCharacterStyle getDefaultStyle(PluginContext context) {
		return new FMCharacterStyle(_getDefaultStyle(cToken, context));
	}
	
	private long _getDefaultStyle(long cToken, PluginContext context) {
		return (long) context.callback(CodeToParent.getDefaultCharStyle, (out) -> {
			out.writeLong(cToken);
		}, 
			DataInputStream::readLong);
	}
}
