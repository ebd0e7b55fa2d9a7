package com.nortetix.database;

import com.nortetix.io.FileType;
import com.nortetix.io.FileTypes;
import com.nortetix.shared.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BlobAndMetaData2 implements Blob
{
    private static final Logger log = Logger.getLogger(BlobAndMetaData2.class.getName());

    /**
     * <p>
     * The wrapped Blob object.
     * </p>
     */
    @NotNull
    private java.sql.Blob delegate;

    /**
     * The filename for the BLOB. If none was given, it is guessed from the
     * contents, falling back to "Untitled".
     */
    private final String filename;

    private String _md5hash;

    /**
     * Creates a new instance.
     *
     * @param blob The underlying BLOB object.
     * @param filename A filename for the BLOB. May be null, in which case
     *           a filename will be guessed based on the contents, defaulting to
     *           "Untitled".
     * @param md5Hash The MD5 hash for this BLOB. May be null.
     */
    public BlobAndMetaData2(@NotNull Blob blob, @Nullable String filename, @Nullable String md5Hash) {
        delegate = blob;
        if (filename == null) {
            // If the BLOB is empty or cannot be read, the name stays "Untitled" with no extension.
            filename = "Untitled";
            try {
                if (blob.length() > 0) {
                    log.info("Received untitled BLOB; will read the first 1K of data to guess its type");
                    InputStream beginningStream;
                    try {
                        // JDBC positions start at 1, so this covers the first 1024 bytes, enough
                        // for guessing the type.
                        beginningStream = blob.getBinaryStream(1, 1024);
                    } catch (SQLException e) {
                        // Fall back to the whole stream if a ranged stream is not available
                        beginningStream = blob.getBinaryStream();
                    }
                    FileType fileType;
                    try {
                        fileType = FileTypes.guessTypeFromContents(beginningStream);
                    } finally {
                        beginningStream.close();
                    }
                    filename = "Untitled." + fileType.getPrimaryExtension();
                    log.info("Guessed file name is " + filename);
                }
            } catch (SQLException e) {
                log.log(Level.WARNING, "Could not get BLOB stream to determine "
                    + "filename", e);
            } catch (IOException e) {
                log.log(Level.WARNING, "Error reading BLOB data to determine "
                    + "filename", e);
            }
        }
        this.filename = filename;
        this._md5hash = md5Hash;
    }

    public String getFilename() {
        return filename;
    }

    public int hashCode() {
        // Derived from the content hash, so the first call may read the whole BLOB.
        return getMd5Hash().hashCode();
    }

    @SuppressWarnings({"ConstantConditions"})
    public synchronized String getMd5Hash() {
        if (_md5hash == null) {
            // If no hash exists, we need to create one.
            if (delegate instanceof UrlBlob) {
                // A hash from the UrlBlob is used when present. If it returns null, the content is
                // read below.
                _md5hash = ((UrlBlob) delegate).getMd5hash();
            }

            if (_md5hash == null) {
                // If still no hash (not a UrlBlob, or getMd5hash has no hash), do a load
                try {
                    if (delegate.length() == 0) {
                        // An empty BLOB is not read. Its hash is "", which toAuditableString
                        // reports as "[Empty]".
                        _md5hash = "";
                    } else {
                        log.log(Level.INFO, "Calculating MD5 for " + this.filename +
                            "; length " + delegate.length());
                        MessageDigest md =
                            java.security.MessageDigest.getInstance("MD5");
                        DigestInputStream dis =
                            new DigestInputStream(delegate.getBinaryStream(), md);
                        try {
                            byte[] buffer = new byte[8192];
                            while (dis.read(buffer) != -1) {
                                // Do nothing; just read the stream
                            }

                            byte[] digest = md.digest();
                            String tmpHash = "";
                            for (byte eachByte : digest) {
                                // Each byte becomes exactly two lowercase hex digits. Adding 0x100
                                // forces a leading digit that substring(1) drops, so 0x0A gives
                                // 266, "10a", then "0a", and -1 gives 511, "1ff", then "ff".
                                tmpHash += Integer.toString((eachByte & 0xff) + 0x100, 16).substring(1);
                            }

                            _md5hash = tmpHash;
                        } finally {
                            dis.close();
                        }
                    }
                } catch (NoSuchAlgorithmException e) {
                    // Every Java platform is required to support MD5, so this is not expected to
                    // happen.
                    throw new RuntimeException(e);
                } catch (SQLException e) {
                    log.log(Level.WARNING, "Could not calculate MD5 hash for " + this, e);
                    // A failed calculation caches "", the same value as an empty BLOB. It is not
                    // retried until a write clears the cache.
                    _md5hash = "";
                } catch (IOException e) {
                    log.log(Level.WARNING, "Could not calculate MD5 hash for " + this, e);
                    _md5hash = "";
                }
            }
        }

        return _md5hash;
    }

    public String toString() {
        return "Binary object '" + filename + "'";
    }

    /**
     * <p>
     * A string that is suitable for auditing. The string is the filename
     * plus the MD5 hash of the file's contents, in upper case and in parentheses. So for
     * example, a text file called <code>informed-consent-form-2005-26-01.txt</code> might be
     * represented as <code>"informed-consent-form-2005-26-01.txt (C4CA4738A41053620FEFC465F8D6C3B7)"</code>.
     * If no MD5 hash is available, <code>"[Empty]"</code> is returned.
     * </p>
     *
     * @return a string suitable for auditing this object.
     */
    public String toAuditableString() {
        String tmpHash = getMd5Hash();
        if (StringUtils.isEmpty(tmpHash)) {
            return "[Empty]";
        } else {
            // The hash is stored in lowercase, so it is upper-cased only for the audit text.
            return filename + " (" + tmpHash.toUpperCase() + ")";
        }
    }

    public long length() throws SQLException {
        return delegate.length();
    }

    public byte[] getBytes(long pos, int l)
            throws SQLException {
        try {
            return delegate.getBytes(pos, l);
        } catch (SQLException e) {
            throw e;
        }
    }

    public InputStream getBinaryStream()
            throws SQLException {
        try {
            return delegate.getBinaryStream();
        } catch (SQLException e) {
            throw e;
        }
    }

    public long position(byte[] bytes, long l)
            throws SQLException {
        return delegate.position(bytes, l);
    }

    public long position(Blob blob, long l)
            throws SQLException {
        return delegate.position(blob, l);
    }

    public int setBytes(long pos, byte[] bytes)
            throws SQLException {
        synchronized (this) {
            // Clears the cached hash before the write, so the next getMd5Hash recomputes it from
            // the changed data. It is done under the same lock getMd5Hash holds.
            this._md5hash = null;
        }
        return delegate.setBytes(pos, bytes);
    }

    public int setBytes(long pos, byte[] bytes, int offset, int len)
            throws SQLException {
        synchronized (this) {
            this._md5hash = null;
        }
        return delegate.setBytes(pos, bytes, offset, len);
    }

    public OutputStream setBinaryStream(long pos)
            throws SQLException {
        synchronized (this) {
            this._md5hash = null;
        }
        return delegate.setBinaryStream(pos);
    }

    public void truncate(long len)
            throws SQLException {
        synchronized (this) {
            this._md5hash = null;
        }
        delegate.truncate(len);
    }

    public void free()
            throws SQLException {
        // Compute the MD5 hash before the underlying data is released.
        try {
            // The hash is computed while the data is still readable. Later getMd5Hash, hashCode
            // and toAuditableString calls can then return the cached value after the delegate is
            // released.
            this.getMd5Hash();
        } catch (Throwable t) {
            // Just log it, since it is non-fatal
            log.log(Level.WARNING, "Could not generate MD5 hash in "
                + "free(). Will continue with the rest of the free() "
                + "implementation. " + this, t);
        } finally {
            // Runs even if hashing failed, so the underlying Blob is always released. After this
            // the wrapper no longer holds a delegate.
            delegate.free();
            delegate = null;
        }
    }

    public InputStream getBinaryStream(long pos, long length)
            throws SQLException {
        return delegate.getBinaryStream(pos, length);
    }
}
