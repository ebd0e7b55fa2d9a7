package com.nortetix.fmkit.types;

import com.nortetix.fmkit.FMException;
import com.nortetix.fmkit.FMTypeConverter;
import com.nortetix.fmkit.PluginContext;
import com.nortetix.io.IOUtils;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataSource;
import javax.imageio.ImageIO;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * One of the wrapper classes for the various #defines
 * 
 */
public abstract class FMType {
	/**
	 * Insertion order is lookup order. converterForClass returns the first match, so the
	 * registration order in the static block decides which converter wins when several accept a
	 * class.
	 */
	private static List converters = new LinkedList();
    private static final Logger log = Logger.getLogger(FMType.class.getName());

	public FMType() {
		super();
	}
	
	/**
	 * Write this object out as an [FM]Data object (FM format, not java)
	 * @param destination The FMData that the contents of this object will
	 * be written to.
	 */
	abstract public void writeToData(PluginContext context, FMData destination);
	
    /**
     * Get a string description of this <tt>FMType</tt> object.
     */
	abstract public String getAsString(PluginContext context);
	
    public static void addConverter(Converter theConverter) {
        converters.add(theConverter);
    }

    /**
     * Get a {@link Converter} for converting FM types to objects of class
     * <tt>targetClass</tt>.
     * 
     * @throws UnsupportedTypeConversionException
     *             iff no converter is known for converting FM data to a
     *             <tt>targetClass</tt> objects.
     */
	public static Converter converterForClass(Class targetClass) 
		throws UnsupportedTypeConversionException
	{
		for (Iterator it = converters.iterator(); it.hasNext();) {
			Converter eachConverter = (Converter) it.next();
			if (eachConverter.canConvertTo(targetClass))
				return eachConverter;			
		}
		// Reached when no registered converter accepts targetClass.
		throw new UnsupportedTypeConversionException(targetClass);
	}	

	/**
	 * Retrieve the class that is associated with this FM data type.
	 * @param fmType the FM type name, e.g. "text" or "number"
	 * @return the matching Java class
	 */
	public static Class classForFMType(String fmType) {
		if (fmType == null)
			throw new IllegalArgumentException("typeName must not be null.");
		// Matching is case-insensitive, so "Number" and "NUMBER" both map to BigDecimal.
		fmType = fmType.toLowerCase();

		if ("text".equals(fmType))
			return String.class;
		else if ("number".equals(fmType))
			return BigDecimal.class;
		else if ("date".equals(fmType) || "time".equals(fmType) || "timestamp".equals(fmType))
			return Date.class;
		else if ("container".equals(fmType))
			return FMData.class;
		else
			throw new IllegalArgumentException("Unknown FM type '" + fmType + "'");
	}
	
	/**
	 * Construct the FMType object that seems the best choice to return the
	 * provided {@link Object}. For example if <tt>in</tt> is a {@link String}
	 * then return a new {@link FMText} holding those chars.
	 * 
	 * @param in
	 *            the Java object to convert to FM data - null for null/empty
	 * @return the suitable {@link FMType} object (e.g. {@link FMText}) that
	 *         represents the source object; objects of unknown types are
	 *         converted to text via {@link String#valueOf(Object)}
	 */
	public static FMType bestTypeForJavaObject(PluginContext context, Object in) {
		if (in == null)
			return null;

		FMType result = null;
		Class inClass = in.getClass();
		// The checks run in order and the first match wins. FMType values pass through unchanged,
		// and BufferedImage is tested before RenderedImage because every BufferedImage is a
		// RenderedImage.
		if (in instanceof FMType) {
			result = (FMType) in;
		} else if (String.class == inClass) {
			result = new FMText(context, (String) in);
		}
		else if (in instanceof Reader) {
			try {
				return new FMText(context, (Reader) in);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		else if (Number.class.isAssignableFrom(inClass)) {
			// All numeric data is translated into an
			// FMNumber.
			result = new FMNumber((Number) in);
		} else if (in instanceof Boolean) {
			// boolean are translated into FMNumber
			// under FileMaker Pro, a '1' value is true
			// and anything else is false.
			return ((Boolean) in).booleanValue() ? new FMNumber(1) : new FMNumber(0);

        } else if (in instanceof File) {
            try {
                result = FMBinary.fmBinaryForFile((File) in, context);
            } catch (IOException e) {
                log.log(Level.WARNING, "Unable to convert file {0} to FMBinary",
                        e);
                throw new RuntimeException(e);
            }
        } else if (in instanceof URL) {
            try {
                result = FMBinary.fmBinaryForUrl((URL) in, context);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        } else if (in instanceof Color) {
            Color color = (Color) in;
            // A Color becomes a number holding its RGB bits, with alpha dropped.
            int unsigned = ColorConverter.convertToUnsignedInt(color);
            result = new FMNumber(unsigned);

		} else if (in instanceof BufferedImage) {
			// If encoding fails, result stays null and the String.valueOf fallback below is used.
			// The RenderedImage branch behaves the same way.
			try {
				return FMBinary.fmBinaryForImage((BufferedImage) in,
						null, context);
			} catch (IOException e) {
				// log an exception and continue trying other options...
				log.log(Level.INFO, "Unable to convert " + in + " to image", e);
			}
        } else if (in instanceof RenderedImage) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
            try {
                String format = "jpg";
                // Other RenderedImages are encoded as JPEG and named "image.jpg".
                ImageIO.write((RenderedImage) in, format, baos);
                byte[] bytes = baos.toByteArray();
                result = FMBinary.fmBinaryForData(bytes, "image." + format,
                        null, context);
            } catch (IOException e) {
                // log an exception and continue trying other options...
                log.log(Level.INFO,
                        "Unable to convert " + in + " to byte array", e);
            }
		} else if (in instanceof DataSource) {
			DataSource ds = (DataSource) in;
			try {
				return FMBinary.fmBinaryForData(IOUtils.inputStreamAsBytes(ds
						.getInputStream()), ds.getName(), ds.getContentType(), context);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		} else if (in instanceof InputStreamInfo) {
			InputStreamInfo info = (InputStreamInfo) in;
			try {
				return FMBinary.fmBinaryForData(IOUtils.inputStreamAsBytes(info
						.getStream()), info.getName(),
						info.getContentType(), context);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		} else if (in instanceof Object[]) {
			String stringValue = arrayToString((Object[]) in);
			result = new FMText(context, stringValue);
		} else if (in instanceof Collection) {
			// Elements are joined with CR, and a null element appears as "null". An empty
			// collection gives empty text.
			StringBuilder sb = new StringBuilder();
			for (Iterator ich = ((Collection) in).iterator(); ich.hasNext();) {
				Object eachValue = ich.next();
				sb.append(eachValue);
				if (ich.hasNext())
					sb.append("\r"); // value separator, also after an empty value
			}
			result = new FMText(context, sb.toString());
		} else if (in instanceof Date) {
			return new FMTimestamp((Date) in);
		} else if (in instanceof XMLGregorianCalendar) {
			XMLGregorianCalendar xmlCal = (XMLGregorianCalendar) in;
			Date time = xmlCal.toGregorianCalendar().getTime();
			return new FMTimestamp(time);	
		}
		// Anything unmatched, including an image whose encoding failed, becomes text via
		// String.valueOf. Branches that return early skip the FINER log below.
		if (result == null) {
			log.log(Level.FINE, "Unknown object type {0}, will use String.valueOf()", in.getClass().getName());
			result = new FMText(context, String.valueOf(in));
		}
		log.log(Level.FINER, "best type for {0} \"{1}\" is {2}", new Object[] {in.getClass().getName(), in, result});
		
		return result;
	}

	/**
	 * Given a 2 dimensional array of Objects, describe them in a String with
	 * rows separated by \r and the values within a row separated by \t.
	 * 
	 * @param array
	 *            the objects; they are converted to their String
	 *            representations via {@link String#valueOf(Object)}.
	 * @return a string respresenting the text
	 */
	private static String arrayToString(Object[] array) {
		// Only one level of nesting is split: [["a","b"],"c"] gives "a\tb\rc". Deeper arrays are
		// appended via their toString.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < array.length; i++) {
			if (i != 0)
				sb.append("\r"); // value separator
			Object eachValue = array[i];
			if (eachValue instanceof Object[]) {
				Object[] subArray = (Object[]) eachValue;
				for (int j = 0; j < subArray.length; j++) {
					Object eachSubValue = subArray[j];
					if (j != 0)
						sb.append("\t");
					sb.append(eachSubValue);
				}

			} else
				sb.append(eachValue);
		}
		return sb.toString();
	}

	/**
	 * Thrown when a transform between an {@link FMData} object and a Java type
	 * doesn't exist
	 * 
	 */
	public static class UnsupportedTypeConversionException extends FMException {
        public UnsupportedTypeConversionException(Class whichClass) {
            super((short) -2, "No conversion capability for class " + whichClass.getName());
        }
    }

	public static final class ColorConverter implements Converter {
        public boolean canConvertTo(Class targetClass) {
			return targetClass == Color.class;
		}
		public Object convertData(FMData param, Class targetClass, PluginContext context) {
			// Empty data gives null rather than an exception.
			if (param.isEmpty(context))
				return null;
			return convertString(param.getStringData(context));
		}
		public Color convertString(String stringData) {
			String upperStringData = stringData == null ? null : stringData.toUpperCase();
			if (stringData == null || stringData.length() == 0)
				return null;
			// Strings starting with '#' or a digit go to Color.decode, so "#FF0000" and "16711680"
			// both give red.
			if (stringData.charAt(0) == '#' || Character.isDigit(stringData.charAt(0))) {
				try {
					return Color.decode(stringData);
				} catch (NumberFormatException e) {
					throw new IllegalArgumentException(stringData + " is not a valid color format", e);
				}
			} else if (stringData.toLowerCase().startsWith("rgb")) {
				// will be something like "rgb(xxx xxx xxx)"
				String[] parts = stringData.split("[^0-9]+");
				// Splitting on runs of non-digits leaves an empty first part: "rgb(10, 20, 30)"
				// gives ["", "10", "20", "30"], so the components are parts 1 to 3.
				return new Color(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
			} else {
				// Any other string is matched by upper-cased name against the public static Color
				// fields, so "red" finds Color.RED.
				Field[] fields = Color.class.getFields();
				for (int i = 0; i < fields.length; i++) {
					Field eachField = fields[i];
					if (eachField.getType() != Color.class)
						continue;
					if (!Modifier.isStatic(eachField.getModifiers()))
						continue;
					if (eachField.getName().equals(upperStringData)) {
						try {
							return (Color) eachField.get(Color.class);
						} catch (IllegalAccessException e) {
							throw new RuntimeException(e);
						}
					}					
				}				
				throw new IllegalArgumentException("Unable to convert '" + stringData + "' to a Color");
			}
		}
		/**
		 * Given an RGB {@link Color} object, this computes the same value via
		 * {@link #convertData(FMData, Class, PluginContext)} when
		 * <tt>convertData</tt> is called with a hex String color value
		 * representing that same color object.
		 * 
		 * @param color
		 *            the Color to convert into an unsigned int value
		 * @return a single int value holding in its lower 3 bytes the standard
		 *         32-bit color (ARGB) values without the most significant alpha
		 *         channel byte.
		 */
		public static int convertToUnsignedInt(Color color) {
			// getRGB puts alpha in the top byte, and the mask keeps the low 24 bits. Opaque red
			// 0xFFFF0000 becomes 0x00FF0000, which is 16711680.
			int rgb = color.getRGB();
			return (rgb & 0xffffff);			
		}
	}
	
	static class InetAddressConverter implements Converter {
        public boolean canConvertTo(Class targetClass) {
			return InetAddress.class.isAssignableFrom(targetClass);
		}

		public Object convertData(FMData param, Class targetClass, PluginContext context) {
			String stringData = param.getStringData(context);
			try {
				// getByName accepts a host name or a literal IP address, and a name may trigger a
				// DNS lookup.
				return InetAddress.getByName(stringData);
			} catch (UnknownHostException e) {
				throw new IllegalArgumentException("Unknown/invalid host name or IP address: " + stringData);
			}
		}
	}

	static class ListConverter implements Converter {
		public boolean canConvertTo(Class targetClass) {
			// Accepts any supertype of List, such as Collection, Iterable or Object, so this
			// converter's place in the list matters for those targets.
			return targetClass.isAssignableFrom(List.class);
		}

		@Override
		public Object convertData(FMData param, Class targetClass, PluginContext context) {
			String stringData = param.getStringData(context);
			// Splits on CRLF, LF or CR, so "a\r\nb\rc" gives [a, b, c]. The list from
			// Arrays.asList is fixed-size.
			return Arrays.asList(stringData.split("\\r?\\n|\\r"));
		}
	}


	static {
		// FMText registers its String and Reader converters here, ahead of FMType's own list, so
		// they are found before ListConverter or FMTypeConverter.
		FMNumber.registerConverters();
		FMText.registerConverters();
		FMTimestamp.registerConverters();
		FMBinary.registerConverters();
		FMDictConverter.registerConverters();
		FMData.registerConverters();
		registerConverters();
		FileConverter.registerConverters();
		InputStreamInfo.registerConverters();
		
	}
	
	private static void registerConverters() {
		FMType.addConverter(new FMTypeConverter());
		FMType.addConverter(new ColorConverter());
		FMType.addConverter(new InetAddressConverter());
		FMType.addConverter(new ListConverter());
		// String converter is registered by FMText class
	}


}
