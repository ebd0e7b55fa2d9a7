/*
 * A four-character type code kept with its UTF-16LE bytes and a MIME type, with shared constants
 * for image formats, file names, file data, resource forks and sound. forFilename picks a constant
 * from a file name's suffix, and forMimeType reuses it by turning a MIME type's slash into a dot.
 * Two codes are equal and hash alike when their four characters match, but isImage tests identity
 * against the constants.
 */
package com.nortetix.fmkit;

import com.nortetix.Platform;

import java.io.UnsupportedEncodingException;

import org.jetbrains.annotations.NotNull;

public final class  QuadChar {

    public final static QuadChar FileName = new QuadChar('F','N','A','M');
    public final static QuadChar ImageJPEG = new QuadChar('J','P','E','G',"image/jpg");
    public final static QuadChar ImageTIFF = new QuadChar('T','I','F','F');
    public final static QuadChar ImageGIF = new QuadChar('G','I','F','f',"image/gif");
    public final static QuadChar ImagePng = new QuadChar('P','N','G','f',"image/png");
    public final static QuadChar ImageEPS = new QuadChar('E','P','S',' ',"image/eps");
    public final static QuadChar ImagePICT = new QuadChar('P','I','C','T', "image/pict");
    public final static QuadChar ImageMETA = new QuadChar('M','E','T','A', "image/meta");
    public final static QuadChar ImageBMP = new QuadChar('B','M','P',' ', "image/bmp");
    public final static QuadChar ImagePDF = new QuadChar('P','D','F',' ', "application/pdf");

    public final static QuadChar ImageSize = new QuadChar('S','I','Z','E');
    public final static QuadChar FileData = new QuadChar('F','I','L','E');
    public final static QuadChar ResourceFork = new QuadChar('F','O','R','K');

    public static final QuadChar Sound = new QuadChar('s','n','d',' ');

    public QuadChar(char one, char two, char three, char four) {
        this(one,two,three,four, null);
    }

    public QuadChar(char one, char two, char three, char four, String fileType) {
        // Each of the four chars becomes two bytes, low byte first, so the array holds eight
        // bytes.
        typeString = new String(new char[]{one,two,three,four});
        try {
            quadCharBytes = typeString.getBytes("UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            // UTF-16LE is a charset every Java platform must support, so this wrap is not expected
            // to run.
            throw new RuntimeException(e);
        }
        // Codes built without a type, such as FileName or FileData, report application/unknown.
        if (fileType == null) {
            fileType = "application/unknown";
        }
        mimeType = fileType;
    }

    public QuadChar(String typeString) {
        // Only this constructor can be given a length other than four, so it checks here; a null
        // string fails with NullPointerException on this call.
        if (typeString.length() != 4) {
            throw new IllegalArgumentException("You tried to create a QuadChar with a string of length: " + typeString.length());
        }
        this.typeString = typeString;
        try {
            quadCharBytes = typeString.getBytes("UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public String toString() {
        return typeString;
    }

    private final String typeString;
    private final byte[] quadCharBytes;

    @NotNull
    public byte[] getQuadCharBytesUTF16LE() {
        return quadCharBytes;
    }

    /**
     * Both hashCode and equals use the four-character string, so separately built codes with the
     * same characters match in hash-based collections.
     */
    public int hashCode() {
        return typeString.hashCode();
    }

    public boolean equals(Object obj) {
        return this.typeString.equals(((QuadChar)obj).typeString);
    }

    /**
     * Uses ==, so only the shared constants qualify, never an equal code built with new; EPS
     * counts only on a Mac, and TIFF, PDF and META never do.
     */
    public boolean isImage() {
        return this == ImageJPEG
                || this == ImageGIF
                || this == ImagePng
                || this == ImagePICT
                || (this == ImageEPS && Platform.isMac())
                || this == ImageBMP
                ;
    }

    /**
     * Lower-cases the name and checks suffixes in this order, with no dot required: "Photo.JPG"
     * gives ImageJPEG, "scan.eps" ends in ps and gives ImageEPS, and "notes.txt" falls through to
     * FileData.
     */
    public static QuadChar forFilename(String filename) {
        if (filename == null) throw new IllegalArgumentException("filename must not be null.");
        filename = filename.toLowerCase();
        if (filename.endsWith("jpg") || filename.endsWith("jpeg")) return ImageJPEG;
        if (filename.endsWith("gif")) return ImageGIF;
        if (filename.endsWith("pdf")) return ImagePDF;
        if (filename.endsWith("png")) return ImagePng;
        if (filename.endsWith("bmp")) return ImageBMP;
        if (filename.endsWith("pict")) return ImagePICT;
        if (filename.endsWith("ps")) return ImageEPS;
        return FileData;
    }
    private String mimeType;

    public String getMimeType() {
        return mimeType;
    }

    /**
     * "image/png" becomes "image.png" and so ImagePng; "text/plain" becomes "text.plain" and
     * yields FileData; a null or slash-free string returns null.
     */
    public static QuadChar forMimeType(String mimeType) {
        if (mimeType == null) return null;
        int typeDelimiter = mimeType.indexOf('/');
        if (typeDelimiter != -1) {
            String fileName = mimeType.replace('/', '.');
            return forFilename(fileName);
        }
        return null;
    }

}
