package com.nortetix.fm;

import java.io.IOException;
import java.io.StringReader;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;
import org.xml.sax.helpers.DefaultHandler;

public class FMClipUtils
{
    private static final Logger log = Logger.getLogger(FMClipUtils.class.getName());

    /**
     * Get a clipboard type from a string of clipboard data.  The first
     * element following an <code>&lt;fmxmlsnippet&gt;</code> element
     * names the clipboard type.
     * 
     * @param xmlData the snippet
     * @return the clipboard type of the thing
     * @throws org.xml.sax.SAXException if the specified data is malformed XML
     */
    public ClipboardType getTypeForData(String xmlData) throws SAXException
    {
        // This is a one-element array because the anonymous handler below can only capture final
        // locals, yet must report a result.
        final ClipboardType[] result = new ClipboardType[1];

        try
        {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // External entities and external DTDs are switched off, so parsing the snippet never
            // reads other files or URLs; a parser that does not recognise one of these features
            // fails with a SAXException.
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            SAXParser saxParser = spf.newSAXParser();
            InputSource input = new InputSource(new StringReader(xmlData));

            DefaultHandler handler = new DefaultHandler2()
            {
                boolean foundHeader = false;

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes)
                        throws SAXException
                {
                    // foundHeader is never reset, so the first element of any kind after the
                    // header decides the type.
                    if ("fmxmlsnippet".equals(qName))
                        foundHeader = true;
                    else
                    {
                        if (foundHeader)
                        {
                            // The name must match a constant exactly, case included, or valueOf
                            // throws IllegalArgumentException.
                            result[0] = ClipboardType.valueOf(qName);
                            // Throwing ends the parse at once; the rest of the snippet is never
                            // read.
                            throw new StopParsing();
                        }
                        else
                            log.info("Found unexpected element: " + qName);
                    }
                }
            };

            saxParser.parse(input, handler);
        }
        catch (ParserConfigurationException e)
        {
            throw new RuntimeException(e);  // my programming error
        }
        catch (IOException e)
        {
            // should never happen - reading from a String above
            throw new RuntimeException(e);  // my programming error
        }
        catch (StopParsing stopParsing)
        {
            // the type was found
            return result[0];
        }

        // Reached when parsing completes without any element following fmxmlsnippet.
        throw new IllegalArgumentException("The provided xmlData does not contain an fmxmlsnippet element with a type attribute.");
    }

    /** Ends the parse once the type is known. */
    private static class StopParsing extends SAXException
    {
    }
}
