package com.nortetix.fm;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.logging.Logger;

/**
 * Helper methods for coping with OS-specific quirks.
 *
 */
@SuppressWarnings({"StringConcatenation"})
public class FMFileUtils
{
    private static String bootVolumeName = null;
    private static final Logger log = Logger.getLogger(FMFileUtils.class.getName());
    private static final String VOLUMES = "/Volumes";

    // for code clarity - used in a few places
    public static final boolean isMac = System.getProperty("os.name").toLowerCase().startsWith("mac");

    /**
     * Convert the specified file name to a fully qualified
     * FileMaker file path.
     *
     * @param file the file
     * @return the fully qualified
     * FileMaker file path
     */
    public static String convertToFileMaker(String file)
    {
        return convertToFileMaker(new File(file));
    }

    /**
     * Convert the specified file name to a fully qualified
     * FileMaker file path.
     *
     * @param file the file
     * @return the fully qualified
     * FileMaker file path
     */
    public static String convertToFileMaker(File file)
    {
        StringBuffer result = new StringBuffer();

        if (isMac)
        {
            // Paths under /Volumes already start with a volume name, so only the prefix is
            // removed: "/Volumes/Data/x" becomes "/Data/x".
            if (file.getAbsolutePath().startsWith(VOLUMES))
                result.append(file.getAbsolutePath().
                        substring(VOLUMES.length()));
            else
            {
                // Other paths are on the boot volume and gain its name: with a boot volume named
                // "Boot", "/Users/a" becomes "/Boot/Users/a".
                result.append("/" + getBootVolumeName());
                result.append(file.getAbsolutePath());
            }
        }
        else
        {
            // Windows keeps the drive letter: "C:\dir\f" becomes "/C:/dir/f".
            result.append("/" + file.getAbsolutePath().replace('\\', '/'));
        }

        return result.toString();
    }

    /**
     * Convert the specified file to a FileMaker file path, with the platform's path prefix
     * ("filemac:", "filewin:" or "filelinux:") in front when withPrefix is true.
     */
    public static String convertToFileMaker(File file, boolean withPrefix)
    {
        String prefix = isMac ? "filemac:" : File.separatorChar == '\\' ? "filewin:" : "filelinux:";
        return (withPrefix ? prefix : "") + convertToFileMaker(file);
    }

    /**
     * Get the boot volume name (from /Volumes/)
     * @return the boot volume name
     */
    public static String getBootVolumeName()
    {
        try
        {
            // The name is cached after the first successful lookup, so ls runs at most once per
            // class load.
            if (bootVolumeName == null)
            {
                if (System.getProperty("os.name").toLowerCase().startsWith("mac"))
                {
                    // there must be an easier way!
                    String[] cmd = new String[]{"/bin/ls", "-l", "/Volumes"};

                    Process p = Runtime.getRuntime().exec(cmd);
                    // The exit status is checked before any output is read; a nonzero status
                    // aborts the lookup.
                    if (p.waitFor() != 0)
                        throw new RuntimeException("ls command exited with status "
                                + p.exitValue());
                    InputStream stream = p.getInputStream();
                    try
                    {
                        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(stream));
                        String eachLine;
                        while ((eachLine = reader.readLine()) != null)
                        {
                            // the boot volume is the symlink to "/"
                            if (eachLine.endsWith(" -> /"))
                            {
                                // skip the first eight columns of the listing, then strip
                                // the leading separator and the trailing " -> /"
                                StringTokenizer st = new StringTokenizer(eachLine);
                                for (int n = 0; n < 8; n++)
                                    st.nextToken();
                                // nextToken("") returns the rest of the line, including its
                                // leading separator: for example " Boot -> /", which is 10
                                // characters.
                                String temp = st.nextToken("");
                                // Removing the first character and the 5-character " -> /" leaves
                                // "Boot", i.e. substring(1, 5).
                                bootVolumeName = temp.
                                        substring(1, temp.length() - 5);
                                break;
                            }
                        }

                        if (bootVolumeName == null)
                            throw new RuntimeException("Couldn't determine boot volume name from ls output");
                    }
                    finally
                    {
                        stream.close();
                    }
                }
                else
                {
                    // Every non-Mac platform reports "C:" without any check.
                    bootVolumeName = "C:";
                }
            }

            return bootVolumeName;
        }
        catch (Exception e)
        {
            // Every failure, including a missing symlink or a nonzero ls exit, ends up as this one
            // exception.
            throw new RuntimeException("Couldn't get boot volume name");
        }
    }
}
