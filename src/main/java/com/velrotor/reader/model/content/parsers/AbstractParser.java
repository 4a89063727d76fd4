/*
 * Base for SAX parsers: a subclass puts a DefaultHandler into the handler field and then calls
 * parse, which feeds the stream as UTF-8 text through a namespace-aware reader whose callbacks
 * fill the subclass's own state. External entity features are switched off on the reader before
 * the handler is attached. parseInt turns collected element text into numbers, with a fallback
 * value.
 */
package com.velrotor.reader.model.content.parsers;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.image.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.Charsets;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class AbstractParser {
    private static final String TAG = AbstractParser.class.getSimpleName();

    private static final String[] EXTERNAL_ENTITY_FEATURES = {
            "http://xml.org/sax/features/external-general-entities",
            "http://xml.org/sax/features/external-parameter-entities"
    };

    /**
     * Must be assigned before parse is called, since parse hands it to the reader as the content
     * handler.
     */
    protected DefaultHandler handler;

    protected int parseInt(StringBuilder str) {
        return parseInt(str, 0);
    }
    
    /**
     * Any text Integer.parseInt rejects, including an empty builder or one with surrounding
     * whitespace such as " 7", is logged and replaced by defaultValue; an empty page element
     * therefore gives the default instead of an exception.
     */
    protected int parseInt(StringBuilder str, int defaultValue) {
        int returnValue;
        try {
            returnValue = Integer.parseInt(str.toString());
        } catch (NumberFormatException e) {
            // Either a missing tag or no text in tag
            L.error(TAG, "no value found or invalid integer, use default value:" + str.toString());
            returnValue = defaultValue;
        }
        return returnValue;
    }

    /**
     * A null stream makes this a no-op. Configuration and SAX errors are rethrown as IOException
     * with the resource message prefixed, while I/O errors from reading pass through unchanged; in
     * each case the stream is closed in finally.
     */
    protected void parse(InputStream inputStream) throws IOException {
        if (inputStream != null) {
            try {
                SAXParserFactory spf = SAXParserFactory.newInstance();
                // The handlers read localName, which a reader fills only when namespace aware
                spf.setNamespaceAware(true);
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                disableExternalEntities(xr);
                xr.setContentHandler(handler);
                // The character set is UTF-8 and the buffer size comes from the buffer_size_2k
                // resource.
                xr.parse(new InputSource(new BufferedReader(new InputStreamReader(inputStream, Charsets.UTF_8.name()), Application.getAppResources().getInteger(R.integer.buffer_size_2k))));
            } catch (ParserConfigurationException e) {
                throw new IOException(Application.getAppResources().getString(R.string.log_error_xml_exception) + ", Exception caught " + e.getMessage(), e);
            } catch (SAXException e) {
                throw new IOException(Application.getAppResources().getString(R.string.log_error_xml_exception) + ", Exception caught " + e.getMessage(), e);
            } finally {
                Utils.closeQuietly(inputStream);
            }
        }
    }

    // Keeps the parsed document from pulling in external resources through entities
    private static void disableExternalEntities(XMLReader reader) {
        // Failures from setFeature come as SAXException subclasses, so a reader that lacks one
        // feature still gets the other one turned off.
        for (String feature : EXTERNAL_ENTITY_FEATURES) {
            try {
                reader.setFeature(feature, false);
            } catch (SAXException e) {
                // The reader doesn't know this feature; parse as before
            }
        }
    }

}
