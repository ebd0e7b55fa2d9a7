package com.nortetix.fmkit.types;

import com.nortetix.fm.FMFileUtils;
import com.nortetix.fmkit.CodeToParent;
import com.nortetix.fmkit.PluginContext;
import com.nortetix.fmkit.PluginUtils;
import com.nortetix.fmkit.QuadChar;
import com.nortetix.io.IOUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An FM binary (also known as a container). FM binaries contain a set of (QuadChar, byte array) pairs,
 * in which the byte array is data, and the QuadChar describes what kind of data it is (such as uncompressed
 * image data, sound data, and so on).
 *
 * A given FMBinary may hold one or more sets of (QuadChar, byte array) pairs. Most FMBinary that you
 * work with will only have one single stream, but it's possible for FMBinary to contain more.
 *
 */
public class FMBinary extends FMType implements FMBinaryInterface {
    protected long cToken;
    /**
     * Set only by the private constructor that FMBinaryOutputStream uses. It is sent with every
     * append and close.
     */
    private long binaryContext;
    private List streamTypes;
    /**
     * Set only by the (long, FMData) constructor. getBestInputStream returns null when it is
     * absent.
     */
    private FMData fmData;
    private static final Logger log = Logger.getLogger(FMBinary.class.getName());

    /**
     * Constructs an FMBinary, creating a new container which is initially empty. To get data onto the
     * container, you must use {@link #addImageData(java.awt.image.BufferedImage, byte[], short, short, com.nortetix.fmkit.QuadChar, PluginContext)}
     * to add an image, or {@link #setSoundData(byte[], PluginContext)} to add sound data, or
     * {@link #setFileName(String, PluginContext)} to set a file name.
     */
    public FMBinary(PluginContext context) {
        cToken=_createBinary(context);
    }

    public FMBinary(long cToken, FMData fmData) {
        this.cToken = cToken;
        this.fmData = fmData;
    }

    public FMBinary(PluginContext pluginContext, File file, String filename) {
        cToken = (Long)pluginContext.callback(CodeToParent.createFmBinaryFromFile, out -> {
            out.writeUTF16String(file.getCanonicalPath());
            out.writeUTF16String(filename);
            out.writeLong(file.length());
        } , in -> in.readLong());
    }

    public FMBinary(PluginContext pluginContext, byte[] bytes, String filename) {
        cToken = (Long)pluginContext.callback(CodeToParent.createFmBinaryFromBytes, out -> {
            out.writeUTF16String(filename);
            out.writeInt(bytes.length);
            out.write(bytes);
        } , in -> in.readLong());
    }

    private FMBinary(long cToken, long binaryContext) {
        this.cToken = cToken;
        this.binaryContext = binaryContext;
    }

    @Override
    public String getAsString(PluginContext context) {
        return super.toString();
    }

    /**
     * Given a {@link File}, creates and returns an FMBinary representing it. The FMBinary
     * will contain the filename and file contents, but not the full path where the file originated.
     *
     * @param file The file to load into the FMBinary.
     * @return An FMBinary object representing the file
     * @throws java.io.IOException
     * @param context
     */
    public static FMBinary fmBinaryForFile(File file, PluginContext context) throws IOException {
        return fmBinaryForFile(file, file.getName(), context);
    }

    /**
     * Generates and returns an FMBinary object holding the given filename and contents.
     * If a null filename is passed, the name of the file will be used. No file
     * extension will be given to filename, so you should generally include one.
     *
     * @param file The file to load into the FMBinary
     * @param filename The (short) name of the file
     * @param context
     * @return An FMBinary representing the file contents
     * @throws java.io.IOException
     */
    public static FMBinary fmBinaryForFile(File file, String filename, PluginContext context) throws IOException {
        // A null filename falls back to the file's own name.
        if (filename == null) {
            filename = file.getName();
        }

        log.log(Level.INFO, "Creating container for file "+file);
        return fmBinaryForFile(file, filename, null, context);
    }

    public static FMBinary fmBinaryForFile(File file, String filename, String optionalContentType, PluginContext context) throws IOException {
        if (filename == null) {
            filename = file.getName();
        }

        log.log(Level.INFO, "Creating container for file "+file);
        try (FileInputStream in = new FileInputStream(file)) {
            // Routes by host API version. At 54 without a content type, the host reads the file
            // from its path. At 55 without a content type, or above 55 with any content type, the
            // data is streamed in 64 KiB chunks. Everything else goes through fmBinaryForData. For
            // example, API 54 with "image/png" takes the else branch.
            if (context.getFileMakerAPIVersion() > 53 && (context.getFileMakerAPIVersion() > 55 || optionalContentType == null)) {
                if (context.getFileMakerAPIVersion() <= 54) {
                    return new FMBinary(context, file, filename);
                }

                try (FMBinaryOutputStream outputStream = new FMBinaryOutputStream(context, filename, optionalContentType)) {
                    IOUtils.writeInputToOutput(in, outputStream, 65536);
                    // The try-with-resources closes the stream after the return value is computed
                    // but before the method returns. The host therefore gets its close callback
                    // before the caller sees the binary.
                    return outputStream.getFmBinary();
                }
            } else {
                // The length cast to int matters only below API 14, where a value below 1 switches
                // to unknown-size reading.
                return fmBinaryForData(in, filename, optionalContentType, (int) file.length(), context);
            }
        }
    }

    public static FMType fmBinaryForUrl(URL url, PluginContext context) throws IOException {
        InputStreamInfo info = PluginUtils.getInputStreamInfoForUrl(url);
        InputStream in = new BufferedInputStream(info.getStream());
        try {
            return fmBinaryForData(in, info.getName(), info.getContentType(), (int)info.getLength(), context);
        } finally {
            in.close();
        }
    }

    /**
     * Generates and returns an FMBinary object holding the given filename and contents in the given
     * data.
     *
     * @param data An InputStream for reading data from.
     * @param filename The (short) name of the file
     * @param context
     * @return An FMBinary representing the data contents
     * @throws java.io.IOException
     */
    public static FMBinary fmBinaryForData(InputStream data, String filename, PluginContext context) throws IOException {
        return fmBinaryForData(data, filename, 0, context);
    }

    /**
     * Generates and returns an FMBinary object holding the given filename and contents in the given
     * data. If size is known in advance, pass it or pass 0 if unknown.
     *
     * @param data an InputStream for reading data from
     * @param filename the (short) name of the file
     * @param size The size of the data in bytes, or 0 if unknown
     * @param context
     * @return An FMBinary representing the data contents
     * @throws java.io.IOException
     */
    public static FMBinary fmBinaryForData(InputStream data, String filename, int size, PluginContext context) throws IOException {
        return fmBinaryForData(data, filename, null, size, context);
    }

    /**
     * Generates and returns an FMBinary object holding the given filename and contents in the given
     * data. If size is known in advance, pass it or pass -1 if unknown. If the exact content-type of
     * the data is known, it can be specified and will be used. If NULL, use the filename extension to
     * determine Mac OS' 4-char type.
     *
     *
     * @param data an InputStream for reading data from
     * @param filename the (short) name of the file
     * @param optionalContentType the MIME type of the data. May be null. Optional, but may help
     * if filename is unknown or has an unusual extension
     * @param size the size of the data in bytes, or 0 if unknown
     * @param context
     * @return An FMBinary representing the data contents
     * @throws java.io.IOException
     */
    public static FMBinary fmBinaryForData(InputStream data, String filename, String optionalContentType, int size, PluginContext context) throws IOException {
        // Below API 14 the whole stream is read into memory and handed to the byte-array overload.
        // From API 14 on, size is never used.
        if (context.getFileMakerAPIVersion() < 14) {
            return fmBinaryForData(getInputStreamAsBytes(data, size), filename, optionalContentType, context);
        }
        try (FMBinaryOutputStream outputStream = new FMBinaryOutputStream(context, filename, optionalContentType)) {
            IOUtils.writeInputToOutput(data, outputStream, 65536);
            return outputStream.getFmBinary();
        }
    }

    /**
     * Generates and returns an FMBinary object holding the given filename and contents in the given
     * byte array. If the exact MIME-type of the data is known, it can be specified and will be used. If
     * NULL, use the filename extension to determine Mac OS' 4-char type.
     *
     * @param start byte array containing data
     * @param filename the (short) name of the file
     * @param optionalContentType the MIME type of the data. May be null. Optional, but may help
     * if filename is unknown or has an unusual extension
     * @param context
     * @return An FMBinary representing the data contents
     * @throws java.io.IOException
     */
    public static FMBinary fmBinaryForData(byte[] start, String filename, @Nullable String optionalContentType, PluginContext context) throws IOException {
        FMBinary result;
        // Below 54, or at 54 and 55 when a content type is given, the container is assembled here
        // from typed streams. At 54 without a content type, the host receives the bytes in one
        // callback. Every other case streams.
        if (context.getFileMakerAPIVersion() < 54 || (context.getFileMakerAPIVersion() <= 55 && optionalContentType != null)) {
            result = new FMBinary(context);
            QuadChar quadChar = getQuadChar(filename, optionalContentType);
            Dimension dimension = null;
            if (quadChar.isImage()) {
                try {
                    // A failure here only logs a warning. The bytes are still stored, as a plain
                    // data stream.
                    dimension = getImageDimensions(start);
                } catch (IOException e) {
                    log.log(Level.WARNING, "Could not calculate image dimensions for " + filename, e);
                }
            }

            if (dimension != null) {
                log.log(Level.FINE, "Returning " + quadChar + " image with dimensions " + dimension.getWidth() + "x" + dimension.getHeight());
                // The short casts wrap above 32767. For example, a width of 40000 becomes -25536,
                // and addImageData then skips the size data.
                result.addImageData(null, start, (short) dimension.getWidth(), (short) dimension.getHeight(), quadChar, context);
            } else {
                result.addDataStream(start, quadChar, context);
            }
            result.setFileName(filename, context);
        } else if (context.getFileMakerAPIVersion() < 55) {
            result = new FMBinary(context, start, filename);
        } else {
            try (ByteArrayInputStream inputStream = new ByteArrayInputStream(start);
                 FMBinaryOutputStream outputStream = new FMBinaryOutputStream(context, filename, optionalContentType)) {
                IOUtils.writeInputToOutput(inputStream, outputStream, 65536);
                return outputStream.getFmBinary();
            }
        }

        return result;
    }

    /**
     * Returns null when no ImageIO reader recognises the bytes. Only image index 0 is measured.
     */
    private static Dimension getImageDimensions(byte[] start) throws IOException {
        log.log(Level.INFO, "Calculating dimensions for image with length " + start.length);
        ByteArrayInputStream baos = new ByteArrayInputStream(start);
        ImageInputStream in = ImageIO.createImageInputStream(baos);
        try {
            // get a ImageReader from the ImageInputStream
            Iterator readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) return null;

            // Use the first reader
            ImageReader reader = (ImageReader) readers.next();

            // Read the dimensions of the first image
            try {
                reader.setInput(in);
                return new Dimension(reader.getWidth(0), reader.getHeight(0));
            } finally {
                reader.dispose();
            }
        } finally {
            baos.close();
            if (in != null) in.close();
        }
    }

    /**
     * The MIME type takes precedence, and the filename extension is used only when the MIME type
     * yields no QuadChar.
     */
    private static QuadChar getQuadChar(String filename, @Nullable String optionalContentType) {
        QuadChar quadChar = null;
        if (optionalContentType!=null)
            quadChar = QuadChar.forMimeType(optionalContentType);
        if (quadChar==null)
            quadChar = QuadChar.forFilename(filename);
        return quadChar;
    }

    /**
     * Generates and returns an FMBinary object holding the given image and filename
     * If filename is null, png is used. Heuristics are used to determine file type. To force
     * file type, pass filename with a specific extension, such as "foo.png" or "foo.jpg".
     *
     *
     * @param image The Image to be stored in the binary
     * @param fileName The filename to be stored in the image
     * @param context
     * @return An appropriate FMBinary containing the given image
     * @throws IOException
     */
    public static FMBinary fmBinaryForImage(BufferedImage image, String fileName, PluginContext context) throws IOException {
        // A null image gives null rather than an exception.
        if(image==null)
            return null;

        // Width and height are stored as shorts further down, hence the 32767 limit.
        if(image.getWidth()>32767||image.getHeight()>32767) {
            throw new IllegalArgumentException("Image dimension(s) exceed maximum of 32767 pixels");
        }

        if ("".equals(fileName)||fileName==null)
            fileName="image";

        // Without an extension, images with an alpha channel become PNG so that alpha is kept; no
        // JPEG writer takes them. All other images become JPEG.
        if(fileName.indexOf('.')==-1) {
            // use best format
            if(image.getColorModel().hasAlpha())
                fileName = fileName + ".png";
            else
                fileName = fileName + ".jpg";
        } else if(
                (fileName.toLowerCase().endsWith(".jpg")||fileName.toLowerCase().endsWith(".jpeg"))
                        &&(image.getType()==BufferedImage.TYPE_INT_ARGB || image.getColorModel().getTransparency() != ColorModel.OPAQUE)) {
            // JPEG has no alpha, so the image is drawn onto a white opaque canvas.
            // getDefaultScreenDevice throws HeadlessException when no display is available, so
            // this branch needs one.
            log.log(Level.INFO, "Saving transparent image as "+fileName+", converting to opaque image with white background");
            BufferedImage saveImage = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().createCompatibleImage(image.getWidth(), image.getHeight(), BufferedImage.OPAQUE);
            Graphics2D graphics = saveImage.createGraphics();
            graphics.setColor(Color.white);
            graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
            graphics.drawImage(image, 0, 0, null);
            graphics.dispose();
            image=saveImage;
        }

        FMBinary result = new FMBinary(context);
        // The file name is set before qc is checked, so a non-image name still adds a file name to
        // the host container before the exception.
        result.setFileName(fileName, context);
        QuadChar qc = QuadChar.forFilename(fileName);
        if(!qc.isImage())
            throw new IllegalArgumentException("File "+fileName+" is not an image");
        ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
        // The format name is the text after the last dot. For example, "photo.jpeg" gives "jpeg".
        ImageIO.write(image, fileName.substring(fileName.lastIndexOf('.')+1), baos);
        result.addImageData(image, baos.toByteArray(), (short) image.getWidth(), (short) image.getHeight(), qc, context);

        return result;
    }

    @Override
    public List getStreamTypes(PluginContext context) {
        // The list is cached on first use. addDataStream clears it so that the next call asks the
        // host again.
        if(streamTypes==null) {
            streamTypes=new LinkedList();
            int streamCount = _getStreamCount(cToken, context);
            for(int i=0;i<streamCount;i++) {
                String typeString = _getTypeForIndex(cToken, i, context);
                streamTypes.add(new QuadChar(typeString));
            }
        }
        return streamTypes;
    }

    /**
     * Returns the 'best' QuadChar available in this
     * FMBinary. The 'best' is chosen using internal
     * heuristics.
     * @param context
     * @return the best type, or null if only
     * a file reference is present, or if there are no
     * types at all.
     */
    @Override
    public QuadChar getBestQuadChar(PluginContext context) {
        QuadChar result=null;

        if(getStreamTypes(context).size()==0)
            return null;

        QuadChar eachQ;

        // Preference order is TIFF, PDF, PICT, GIF, PNG, FileData, then JPEG.
        if(getStreamTypes(context).contains(QuadChar.ImageTIFF))
            result=QuadChar.ImageTIFF;

        else if(getStreamTypes(context).contains(QuadChar.ImagePDF))
            result=QuadChar.ImagePDF;

        else if(getStreamTypes(context).contains(QuadChar.ImagePICT))
            result=QuadChar.ImagePICT;

        else if(getStreamTypes(context).contains(QuadChar.ImageGIF))
            result=QuadChar.ImageGIF;

        else if(getStreamTypes(context).contains(QuadChar.ImagePng))
            result=QuadChar.ImagePng;

        else if(getStreamTypes(context).contains(QuadChar.FileData))
            result=QuadChar.FileData;

        else if(getStreamTypes(context).contains(QuadChar.ImageJPEG))
            result=QuadChar.ImageJPEG;

        else {
            // Otherwise takes the first type that is neither FileName nor ResourceFork, using the
            // list just cached by getStreamTypes. If only those two types exist, the result is
            // null.
            Iterator iterator = streamTypes.iterator();
            do {
                if (!iterator.hasNext()) break;
                eachQ = (QuadChar) iterator.next();
                if(!eachQ.equals(QuadChar.FileName)&&!eachQ.equals(QuadChar.ResourceFork)) {
                    result=eachQ;
                    break;
                }
            } while (true);
        }

        return result;
    }

    /**
     * Returns an input stream for the "best" type in
     * the FMBinary
     *
     * @param context
     * @return The InputStream for the
     * "best" QuadChar from this FMBinary, or null
     * if this FMBinary has no data.
     */
    @Override
    public InputStream getBestInputStream(PluginContext context) {
        // The streams are read through the container token, so a binary made by the factories,
        // without fmData, has them too.
        QuadChar bestQ = getBestQuadChar(context);
        if(bestQ!=null)
            return getStreamForType(bestQ, context);
        return null;
    }

    @Override
    public String asString() {
        try {
            Converter converter = converterForClass(String.class);
            return (String) converter.convertData(fmData, String.class, null);
        } catch (UnsupportedTypeConversionException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns an InputStream for reading data from this FMBinary. This will be an InputStream
     * for the implementation of InputStream in the current platform, and can be read
     * with the normal InputStream methods. Make sure you call its close() method when you're
     * done.
     *
     * @param type The kind of InputStream (representing data) to fetch in the form of a QuadChar
     *
     * @return An InputStream for reading the type of data given
     * @param context
     */
    @Override
    public InputStream getStreamForType(QuadChar type, PluginContext context) {
        // The stream index is the type's position in the cached type list, so that order must
        // match the host's stream indexes.
        return new FMBinaryInputStream(getStreamTypes(context).indexOf(type), context);
    }

    private int _getStreamCount(long fmContainer_t, PluginContext context) {
        return (Integer)context.callback(CodeToParent.getStreamCount, out -> out.writeLong(fmContainer_t), in -> in.readInt());
    }

    /**
     * The host reply is read as an int, so totals are limited to the int range.
     */
    private long _getTotalSize(long fmContainer, PluginContext context) {
        return (int)context.callback(CodeToParent.getStreamTotalSize, out -> out.writeLong(fmContainer), in -> (int)in.readInt());
    }

    private String _getTypeForIndex(long fmContainer, int whichStream, PluginContext context) {
        return (String) context.callback(CodeToParent.getStreamType, out -> {
            out.writeLong(fmContainer);
            out.writeInt(whichStream);
        }, in -> in.readUTF16String());
    }

    /**
     * iOffset is the position within the host stream, iSize is where in pBuffer the bytes land,
     * and iLen is how many bytes to fetch. The loop repeats because one read may return fewer
     * bytes than were requested.
     */
    private void _getData(long fmCon,int whichStr, int iOffset, int iSize,int iLen , byte[] pBuffer, PluginContext context) {
        context.callback(CodeToParent.getStreamData, out -> {
            out.writeLong(fmCon);
            out.writeInt(whichStr);
            out.writeInt(iOffset);
            out.writeInt(iLen);
        }, in -> {
            int total_bytes_to_read = iLen;
            int total_bytes_read = 0;
            int offset = iSize;
            do {
                int read = in.read(pBuffer, offset, total_bytes_to_read);
                log.fine("Read from FMBinary " + read + " bytes");
                offset += read;
                total_bytes_to_read -= read;
                total_bytes_read += read;
            } while (total_bytes_to_read > 0);

            return total_bytes_read;
        });
    }

    /**
     * The length is written before the bytes, but the whole of pBuffer is always written. iLen
     * must therefore equal pBuffer.length.
     */
    void _addStream(long fmContainer, String strType, int iLen, byte[] pBuffer, PluginContext context) {
        context.callback(CodeToParent.addStream, out -> {
            out.writeLong(fmContainer);
            out.writeUTF16String(strType);
            out.writeInt(iLen);
            out.write(pBuffer);
        }, null);
    }

    private void _removeStream(long fmContainer, String type, PluginContext context) {
        context.callback(CodeToParent.removeStream, out -> {
            out.writeLong(fmContainer);
            out.writeUTF16String(type);
        }, null);
    }

    /**
     * Removes all streams from this container and
     * returns it to a state the same as when just
     * instantiated.
     */
    private native void _removeAllStreams(long fmContainer);

    private int _getSize(long fmContainer,int which, PluginContext context){
        return (Integer)context.callback(CodeToParent.getStreamSize, out -> {
            out.writeLong(fmContainer);
            out.writeInt(which);
        }, in -> in.readInt());
    }

    long cToken() {
        return cToken;
    }

    /**
     * Returns the total size of the data for
     * all types available in this binary.
     * @param context
     * @return the total size of all data.
     */
    @Override
    public long getTotalSize(PluginContext context) {
        return _getTotalSize(cToken, context);
    }

    /**
     * Adds image data of various kinds. For width and height, pass 0 if you don't have the dimensions
     * available.
     *
     * @param img A BufferedImage for the data, or null if none is available. if you have data but not
     * an Image, pass null and pass real data.
     * @param data The data that represents the image, other than the width and height
     * @param width The width of the image in pixels
     * @param height The height of the image in pixels
     * @param imageType The type of the image, as an QuadChar. This should be one of:
     * <ul>
     * <li>{@link com.nortetix.fmkit.QuadChar#ImagePng}
     * <li>{@link com.nortetix.fmkit.QuadChar#ImageGIF}
     * <li>{@link com.nortetix.fmkit.QuadChar#ImageJPEG}
     * <li>{@link com.nortetix.fmkit.QuadChar#ImagePattern}
     * <li>{@link com.nortetix.fmkit.QuadChar#ImagePICT}
     * <li>{@link com.nortetix.fmkit.QuadChar#ImageTIFF}
     * <li>{@link com.nortetix.fmkit.QuadChar#ImagePDF}
     * </ul>
     * @param context
     * If an invalid QuadChar is supplied, third-party filemaker plugins may
     * not be able to find the image.
     */
    public void addImageData(BufferedImage img, byte[] data, short width, short height, QuadChar imageType, PluginContext context) throws IOException {
        addDataStream(data, imageType, context);
        // Size data is added only when both dimensions are positive. Callers pass 0 when the
        // dimensions are unknown.
        if(width>0&&height>0)
            _addSizeData(width,height, context);

        // For all non-JPEG types, let's add a JPEG version at the same time, to
        // support third-party plugins that don't know how to read all possible types of
        // data.
        if(imageType!=QuadChar.ImageJPEG&&imageType!=QuadChar.ImageGIF) {
            // if we weren't given an image, scan the data
            if(img==null)
                img=ImageIO.read(new ByteArrayInputStream(data));

            if(img!=null) {
                log.log(Level.FINE, "Adding additional image data by converting from " + imageType + " to JPEG");
                ByteArrayOutputStream baos2 = new ByteArrayOutputStream(8192);
                try {
                    // JPEGs with an alpha channel can cause problems, so we remove the alpha channel
                    BufferedImage jpgVersion = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
                    Graphics graphics = jpgVersion.getGraphics();
                    graphics.setColor(Color.white);
                    graphics.fillRect(0, 0, jpgVersion.getWidth(), jpgVersion.getHeight());
                    graphics.drawImage(img, 0, 0, null); // not scaled
                    graphics.dispose();
                    ImageIO.write(jpgVersion, "jpg", baos2);
                } catch (OutOfMemoryError e) {
                    ImageIO.write(img, "jpg", baos2);
                }
                addImageData(img, baos2.toByteArray(), (short) img.getWidth(), (short) img.getHeight(), QuadChar.ImageJPEG, context);

            } else {
                log.log(Level.WARNING, "Unable to generate JPEG representation of image " + imageType);
            }
        }
    }

    /**
     * Reads data from an InputStream into a byte array. If you know in advance the total byte size of
     * the input stream, put it in if known, otherwise pass 0. The InputStream is closed.
     *
     * @param in An InputStream to read from
     * @param size The size of the data in bytes, or 0 if unknown
     * @return A byte array holding the data
     * @throws IOException
     */
    public static byte[] getInputStreamAsBytes(InputStream in, int size) throws IOException {
        try {
            byte[] result;
            // A size below 1 means unknown, and the buffer grows as data is read. With a known
            // size, reading stops at EOF and leaves the rest of the array zero. Bytes beyond size
            // are not read.
            if(size<1) {
                ByteArrayOutputStream out = new ByteArrayOutputStream(8192);
                byte[] buffer = new byte[8192];
                for(int lastBytesRead = in.read(buffer);lastBytesRead!=-1;lastBytesRead = in.read(buffer)) {
                    out.write(buffer, 0, lastBytesRead);
                }
                out.flush();
                result=out.toByteArray();
            } else {
                result=new byte[size];
                int startindex=0;
                int bytesRead;
                for (; startindex != result.length && (bytesRead = in.read(result, startindex, result.length - startindex)) != -1; startindex += bytesRead)
                    ;
            }
            return result;
        } finally {
            // The caller's stream is always closed, even when reading fails.
            in.close();
        }
    }

    private void _addSizeData(short width, short height, PluginContext context) {
        addSize(cToken, width, height, context);
    }

    @Override
    public short getWidth(PluginContext context) {
        try {
            InputStream stream = getStreamForType(QuadChar.ImageSize, context);
            if (stream==null)
                return -1;
            try {
                byte[] sizeData = new byte[4];
                stream.read(sizeData);
                // The ImageSize stream holds four bytes: width, then height, each big-endian. For
                // example, bytes 0x01 0x2C give 300.
                int result = sizeData[0] << 8;
                result |= sizeData[1] & 0xff;
                return (short) result;
            } finally {
                stream.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public short getHeight(PluginContext context) {
        try {
            InputStream stream = getStreamForType(QuadChar.ImageSize, context);
            if (stream==null)
                return -1;
            try {
                byte[] sizeData = new byte[4];
                stream.read(sizeData);
                int result = sizeData[2] << 8;
                result |= sizeData[3] & 0xff;
                return (short) result;
            } finally {
                stream.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean isReference() {
        return false;
    }

    @Override
    public InputStreamInfo getInputStreamInfo(PluginContext context) {
        FMBinaryInputStream bestInputStream = (FMBinaryInputStream) getBestInputStream(context);
        long streamSize = bestInputStream.getSize();
        String fileName = getFileName(context);
        QuadChar qc = getBestQuadChar(context);
        String mimeType = qc.getMimeType();
        if (fileName==null) {
            // The default name comes from the MIME subtype, for example "image/png" gives
            // "Untitled.png". If building that name throws, the name stays "Untitled.jpg".
            fileName = "Untitled.jpg";
            try {
                fileName = "Untitled." + mimeType.substring(mimeType.indexOf('/') + 1);
                log.log(Level.INFO, "Unknown filename, using "+fileName);
            } catch (Exception e) {
                log.log(Level.WARNING, "Unable to assign name for file, using "+fileName);
            }
        }
        return new InputStreamInfo(bestInputStream, fileName, streamSize, mimeType);
    }

    /**
     * Sets the sound data for this FMBinary. Must
     * be called to have a valid sound FMBinary.
     */
    @Override
    public void setSoundData(byte[] data, PluginContext context) {
        addDataStream(data, QuadChar.Sound, context);
    }

    @Override
    public void addDataStream(byte[] data, QuadChar type, PluginContext context) {
        // Removes any existing stream of this type first, so the container holds at most one
        // stream per type.
        if(getStreamTypes(context).contains(type)) {
            _removeStream(cToken, type.toString(), context);
        }

        _addStream(cToken, type.toString(), data.length, data, context);
        streamTypes = null;
    }

    /**
     * Adds an FNAM (Filename) to the container. "file:" will be
     * prepended to the filename.
     * @param context
     */
    public void addFnam(long cToken, String fileName, PluginContext context) {
        context.callback(CodeToParent.addStreamFnam, out -> {
            out.writeLong(cToken);
            // The name is sent with "file:" prepended, for example "file:photo.png".
            String fnam = "file:" + fileName;
            log.info("FNAM: " + fnam);
            out.writeUTF16String(fnam);
        }, null);
    }

    public void addFnam(long cToken, File file, PluginContext context) {
        context.callback(CodeToParent.addStreamFnam, out -> {
            out.writeLong(cToken);
            String fnam = FMFileUtils.convertToFileMaker(file, true);
            log.info ("FNAM: " + fnam);
            out.writeUTF16String(fnam);
        }, null);
    }

    public void addSize(long cToken, short width, short height, PluginContext context) {
        context.callback(CodeToParent.addStreamSize,(out) -> {
            out.writeLong(cToken);
            out.writeShort(width);
            out.writeShort(height);
        }, null);
    }

    /**
     * Collects writes in an 8192-byte buffer and sends each full or flushed chunk to the host as
     * an append callback. Every append and the close carry both cToken and binaryContext. close
     * must run, or the host never receives the final close callback.
     */
    private final static class FMBinaryOutputStream extends OutputStream {
        private final PluginContext context;

        // The FMBinary that is being written to.
        private final FMBinary fmBinary;

        // The type of the data that is being written.
        private final QuadChar dataType;

        private byte[] buf;

        /**
         * The number of valid bytes in the buffer.
         */
        private int count;

        public FMBinary getFmBinary() {
            return fmBinary;
        }

        public FMBinaryOutputStream(PluginContext context, String fileName, String contentType) {
            this.context = context;

            this.dataType = FMBinary.getQuadChar(fileName, contentType);

            this.buf = new byte[8192];

            // The host replies with a container token and a binary context. Only the private
            // two-long constructor stores both.
            this.fmBinary = this.context.callback(CodeToParent.createFmBinaryWithContext,out -> {
                        out.writeUTF16String(this.dataType.toString());
                        out.writeUTF16String(fileName);
                    }
                    ,in -> {
                        long cToken = in.readLong();
                        long binaryContext = in.readLong();
                        return new FMBinary(cToken, binaryContext);
            });
        }

        /** Flush the internal buffer */
        private void flushBuffer() throws IOException {
            if (this.count > 0) {
                writeBytesToContainer(this.buf, 0, this.count);
            }
            this.count = 0;
        }

        @Override
        public void write(int b) throws IOException {
            if (this.count >= this.buf.length) {
                flushBuffer();
            }
            this.buf[this.count++] = (byte) b;
        }

        @Override
        public void write(@NotNull byte[] b) throws IOException {
            // Delegates through OutputStream to write(b, 0, b.length), so it goes through the same
            // buffering.
            super.write(b);
        }

        @Override
        public synchronized void write(@NotNull final byte[] b,final int off,final int len) throws IOException {
            // A write at least as large as the buffer first flushes what is pending and then goes
            // straight to the host, which keeps the bytes in order.
            if (len >= buf.length) {
                flushBuffer();
                writeBytesToContainer(b, off, len);
                return;
            }
            // When the chunk does not fit in the space left, pending bytes go out first, so the
            // arraycopy below never overruns buf.
            if (len > buf.length - count) {
                flushBuffer();
            }

            System.arraycopy(b, off, buf, count, len);
            count += len;
        }

        private void writeBytesToContainer(@NotNull byte[] b,final int off,final int len) throws IOException {
            context.callback(CodeToParent.appendFmBinaryWithContext, out -> {
                out.writeLong(fmBinary.cToken);
                out.writeLong(fmBinary.binaryContext);
                out.writeInt(len);
                out.write(b, off, len);
            }, null);
        }

        @Override
        public void close() throws IOException {
            // Pending buffered bytes are appended before the close callback. Each call to close
            // sends another close callback.
            flush();
            context.callback(CodeToParent.closeFmBinaryWithContext, out -> {
                out.writeLong(fmBinary.cToken);
                out.writeLong(fmBinary.binaryContext);
            }, null);
        }

        @Override
        public void flush() throws IOException {
            flushBuffer();
        }
    }

    /**
     * Fetches the stream size once at construction and tracks its own position. Reads never ask
     * the host for bytes past size.
     */
    private final class FMBinaryInputStream extends InputStream {
        private final int streamIndex;
        private final PluginContext context;

        public int getSize() {
            return size;
        }

        private final int size;
        private final byte[] oneByte = new byte[1];

        private FMBinaryInputStream(int streamIndex, PluginContext context) {
            this.streamIndex = streamIndex;
            this.context = context;
            this.size = _getSize(cToken, streamIndex, context);
        }

        private int streamPosition = 0;


        @Override
        public int read() throws IOException {
            int readResult = read(oneByte, 0, 1);
            // Passes -1 through at end of stream. Otherwise it returns the byte as an unsigned
            // value in the range 0 to 255.
            return readResult != 1 ? readResult : oneByte[0] & 0xff;
        }

        @Override
        public int read(@NotNull byte[] b) throws IOException {
            return read(b, 0, b.length);
        }

        @Override
        public int read(@NotNull byte[] b, int off, int len) throws IOException {
            int read;
            if (this.available() == 0) {
                read = -1;
            } else {
                // Clamps the request to what remains. For example, with size 10 and position 8, a
                // request for 5 bytes fetches 2.
                len = Math.min(len, this.available());
                _getData(cToken, streamIndex, streamPosition, off, len, b, context);
                read = len;
                streamPosition += read;
            }
            return read;
        }

        @Override
        public synchronized void mark(int readlimit) {

        }

        @Override
        public synchronized void reset() throws IOException {
            throw new IOException("mark/reset not supported");
        }

        @Override
        public boolean markSupported() {
            return false;
        }

        @Override
        public int available() throws IOException {
            return this.size - streamPosition;
        }
    }

    private long _createBinary(PluginContext context) {
        return (Long) context.callback(CodeToParent.createFmBinary, null, DataInputStream::readLong);
    }

    /**
     * Returns true if the type can be converted to this type.
     */
    public static boolean canConvertTo(Class targetClass) {
        return targetClass == FMBinary.class;
    }

    @Override
    public void writeToData(PluginContext context, FMData destination) {
        destination.setFMBinary(this, context);
    }

    protected static void registerConverters() {
        addConverter(new FMBinaryConverter());
    }


    private static class FMBinaryConverter implements Converter {
        @Override
        public boolean canConvertTo(Class targetClass) {
            return FMBinary.class == targetClass || FMBinaryInterface.class == targetClass || FileReference.class == targetClass;
        }

        @Override
        public Object convertData(FMData param, Class targetClass, PluginContext context) {
            // An empty FMData converts to null.
            if (param.isEmpty(context)) return null;
            FMBinaryInterface result = null;
            if (targetClass == FMBinary.class || targetClass == FMBinaryInterface.class) {
                result = param.getFMBinary(context);
            }

            // If this fmdata is just a filename string
            // wrapper, and someone wants this type converted to FileReference,
            // let's do it.
            try {
                // When there is no binary, or it has no streams, and the target allows it,
                // non-empty string data becomes a FileReference. Any failure is logged, and the
                // earlier result is returned.
                if ((result==null || result.getStreamTypes(context).isEmpty()) && (targetClass == FMBinaryInterface.class || targetClass == FileReference.class)) {
                    String stringData = param.getStringData(context);
                    if (stringData != null && stringData.length() > 0) {
                        result = new FileReference(stringData, context);
                    }
                }
            } catch (Exception e) {
                log.log(Level.SEVERE, "Could not extract FileReference", e);
            }

            return result;
        }

    }

    /**
     * Extracts and returns the filename rep from the container data.
     * @return the filename as a string, or null if
     * it could not be extracted.
     * @param context
     */
    @Override
    public String getFileName(PluginContext context) {
        return (String)context.callback(CodeToParent.getStreamFnam, out -> out.writeLong(cToken), in -> in.readUTF16String());
    }

    /**
     * Sets the filename for the FMBinary.
     * @param name
     * @param context
     */
    public void setFileName(String name, PluginContext context) {
        _addfnamdata(cToken, name, context);
    }

    public void setFileName(File file, PluginContext context) {
        _addfnamdata(cToken, file, context);
    }

    private void _addfnamdata(long ctoken, String name, PluginContext context) {
        addFnam(cToken, name, context);
    }

    private void _addfnamdata(long ctoken, File file, PluginContext context) {
        addFnam(cToken, file, context);
    }
}
