package com.nortetix.fmkit.types;

import com.nortetix.fmkit.FMException;
import com.nortetix.fmkit.FMTypeConverter;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * Base class of the FileMaker data types.  Also keeps the registered converters from FMData
 * to Java classes and converts Java objects into FM types.
 */

public abstract class FMType {

	/**
	 * Converters are kept in registration order, and the first one whose canConvertTo matches is
	 * used.
	 */
	private static List converters = new LinkedList();

    private final static Logger log = Logger.getLogger( FMType.class.getName() );

	/**
	 * This order sets converter priority. Converters added later through addConverter come after
	 * all of these, so they cannot take over a target class that a built-in converter already
	 * claims.
	 */
	static
	{
		FMNumber.registerConverters();
		FMText.registerConverters();
		FMTimestamp.registerConverters();
		FMBinary.registerConverters();
		FMDictConverter.registerConverters();
		FMData.registerConverters();
        registerConverters();
        FileConverter.registerConverters();
	}

	private static void registerConverters()
	{
		addConverter( new FMTypeConverter() );
	}



	/**
	 * Writes this object to the supplied FMData buffer.
	 *
	 * @param destination the buffer to which the type will be writen.
	 */
	public abstract void writeToData( FMData destination );

	/**
	 * returns the contents of the text as a string.  May be useful for inserting
	 * into text fields or output during display.
	 *
	 * @return a string representation of the text.
	 */
	public abstract String getAsString();

	/**
	 * Adds a converter to the list of capabilities available to this class.  The code that converts from FM types
	 * to Java types can be further extended by the user of the API.
     *
     * @param theConverter the converter to be used.
     */
	public static void addConverter( Converter theConverter )
	{
		// New converters are appended at the end and have the lowest priority.
		converters.add( theConverter );
	}

	/**
	 * Tries to find a converter that converts to the supplied class for this type. Note that the returned
	 * converter is for this type - all of them go one way.
     *
     * @param targetClass the target class that is being converted to.
     * @return the converter that is being used for this conversion.
     * @throws com.nortetix.fmkit.types.FMType.UnsupportedTypeConversionException
     *                             if there is the requested
     *                             conversion is not supported by the currently registered converters.
     */
	public static Converter converterForClass( Class targetClass ) throws UnsupportedTypeConversionException
	{
		for ( Iterator it = converters.iterator(); it.hasNext(); )
		{

			Converter eachConverter = (Converter) it.next();
			if ( eachConverter.canConvertTo( targetClass ) )
			{
				return eachConverter;
			}
		}
		throw new UnsupportedTypeConversionException( targetClass );
	}

	/**
	 * Obtains expected Java class the specified field type. For example, "text" will return {@link java.lang.String}
	 *
	 * @param typeName the FM type name, eg "text".  Case is ignored.
	 * @return the Java class corresponding to this type.
	 */
	public static Class classForFMType( String typeName )
	{
		if ( typeName == null ) throw new NullPointerException( "typeName must not be null." );
		typeName = typeName.toLowerCase();
		if ( "text".equals( typeName ) )
		{
			return String.class;
		}
		else if ( "number".equals( typeName ) )
		{
			return BigDecimal.class;
		}
		else if ( "date".equals( typeName ) || "time".equals( typeName ) || "timestamp".equals( typeName ) )
		{
			return Date.class;
		}
		else if ( "container".equals( typeName ) )
		{
			return FMData.class;
		}
		else
		{
			throw new IllegalArgumentException( "Unknown FM type '" + typeName + "'" );
		}

	}

	/**
	 * Detects the best match for converting a Java object to an FM type.  If no better match can be found
	 * the object is converted to text with {@link String#valueOf(Object)}.
	 *
	 * @param in the object to convert
	 * @return the object represented as an FMType, or <code>null</code> if <code>in</code> is <code>null</code>.
	 */
	public static FMType bestTypeForJavaObject( Object in )
	{
		if ( in == null ) return null;
		FMType result = null;
		Class inClass = in.getClass();
		// Firstly check for an instance of FMType.  If it is there then the conversion is trivial, so we get out early
		if ( in instanceof FMType )
		{
			result = (FMType) in;
		}
		else if ( String.class == inClass )
		{
			result = new FMText( (String) in );
		}
		else if ( in instanceof Reader )
		{
			try
			{
				// The FMText constructor reads the whole Reader and closes it.
				return new FMText( (Reader) in );
			}
			catch ( IOException e )
			{
				throw new RuntimeException( e );
			}
		}
		else if ( Number.class.isAssignableFrom( inClass ) )
		{
			result = new FMNumber( (Number) in );
		}
		else if ( in instanceof Boolean )
		{
            // Booleans are stored as the numbers 1 and 0.
            return ((Boolean)in).booleanValue()? new FMNumber( 1 ) : new FMNumber( 0 );
		}
		// Try to convert some common containers.
		else if ( in instanceof File )
		{
			try
			{
				result = FMBinary.fmBinaryForFile( (File) in );
			}
			catch ( IOException e )
			{
                log.log( Level.WARNING, "Unable to convert file {0} to FMBinary", e );
				throw new RuntimeException( e );
			}
		}
		else if ( in instanceof URL )
		{
			try
			{
				result = FMBinary.fmBinaryForUrl( (URL) in );
			}
			catch ( IOException e )
			{
				throw new RuntimeException( e );
			}

		}
		else if ( in instanceof Color )
		{
			Color color = (Color) in;
			// The colour is stored as text. For example, pure red gives "RGB(255,0,0)" and alpha
			// is dropped.
			result = new FMText( "RGB(" + color.getRed() + "," + color.getGreen() + "," + color.getBlue() + ")" );
		}

		else if ( in instanceof RenderedImage )
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try
			{
				// Uses a PNG if the source image has an alpha channel, which no JPEG writer takes.
				String format;
				if ( in instanceof BufferedImage && ((BufferedImage) in).getColorModel().hasAlpha() )
				{
					format = "png";
				}
				else
				{
					format = "jpg"; //PNG for really high quality, JPEG for small files
				}
				ImageIO.write( (RenderedImage) in, format, baos );
				byte[] bytes = baos.toByteArray();
				result = FMBinary.fmBinaryForData( bytes, "image." + format, null );
			}
			catch ( IOException e )
			{
				// result stays null, so the image falls back to String.valueOf text below.
				log.log( Level.INFO, "Unable to convert " + in + " to byte array", e );
			}
		}

		else if ( in instanceof Object[] )
		{
			String stringValue = arrayToString( (Object[]) in );
			result = new FMText( stringValue );
		}
		else if ( in instanceof Collection )
		{
			StringBuffer sb = new StringBuffer();
			for ( Iterator iterator = ((Collection) in).iterator(); iterator.hasNext(); )
			{
				Object eachObject = iterator.next();
				if ( sb.length() != 0 )
				{
					// Elements are joined by carriage returns. For example, [a, b] gives "a\rb",
					// and a null element appends "null".
					sb.append( (char) 13 );
				}
				sb.append( eachObject );
			}
			result = new FMText( sb.toString() );
		}
		else if ( in instanceof java.util.Date )
		{
			// Subclasses of java.util.Date also match here.
			return new FMTimestamp( (Date) in );
		}
		if ( result == null )
		{
            // Any object that no branch converts, including a failed image, is stored as its
            // String.valueOf text.
            log.log(Level.FINE, "Unknown object type {0}", in.getClass().getName() );
			result = new FMText( String.valueOf( in ) );
		}
        log.log(Level.FINER, "best type for {0} \"{1}\" is {2}", new Object[]{ in.getClass().getName(), in, result } );

		return result;
	}

	/**
	 * Converts an array into a string.  Elements of the array are separated by carriage returns, elements of
	 * nested arrays by tabs, and newlines within strings are left as newlines.
	 *
	 * @param array the array to convert
	 * @return the joined string
	 */

	private static String arrayToString( Object[] array )
	{
		StringBuffer sb = new StringBuffer();

		for ( int i = 0; i < array.length; i++ )
		{
			// Only one level of nesting is split. For example, {{1,2},3} gives "1\t2\r3", and
			// deeper arrays are appended with their toString.
			if ( i != 0 ) sb.append( (char) 0x0D );
			Object eachValue = array[i];
			if ( eachValue instanceof Object[] )
			{
				Object[] subArray = (Object[]) eachValue;
				for ( int j = 0; j < subArray.length; j++ )
				{
					Object eachSubValue = subArray[j];
					if ( j != 0 ) sb.append( (char) 0x09 );
					sb.append( eachSubValue );
				}
			}
			else
			{
				sb.append( eachValue );
			}
		}
		return sb.toString();
	}

	static public class UnsupportedTypeConversionException extends FMException
	{

		public UnsupportedTypeConversionException( Class whichClass )
		{
			// -2 is the error code this exception always carries.
			super( (short) -2, "No conversion capability for class " + whichClass.getName() );
		}
	}


}
