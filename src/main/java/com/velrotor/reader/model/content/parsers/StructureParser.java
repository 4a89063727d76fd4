/*
 * Downloads a structure XML document and parses it into a tree of Edition objects. fetchEdition
 * builds the URL with buildStructureUrl and requests it through the shared OkHttp client, using
 * cache limits taken from an app resource. It passes the body to a StructureParser, and on any
 * IOException it empties the client cache and rethrows. The constructor runs a namespace-aware SAX
 * parse over the stream as UTF-8 and closes the stream in every case. StructureHandler keeps a
 * stack of open folder elements: each folder start creates a child Edition under the current one
 * and makes it current, each folder end restores the parent, and other known elements write their
 * text onto whichever Edition is current when they close.
 */
package com.velrotor.reader.model.content.parsers;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.content.res.Resources;
import android.text.TextUtils;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Edition;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.image.Utils;
import com.velrotor.reader.utilities.network.OkHttpClientFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.Charsets;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class StructureParser {

    private static final String tag = StructureParser.class.getSimpleName();

    /**
     * Read once, when the class is initialised; 0 means the structure URL gets no version
     * parameter.
     */
    private static final int customVersion = Application.getAppResources().getInteger(R.integer.structure_custom_version);

    private final Resources resources;
    private final StructureHandler handler;

    /**
     * SAX and configuration errors are logged and rethrown as IOException carrying only the
     * message; the stream is closed whether or not parsing succeeds.
     */
    public StructureParser(InputStream in) throws IOException {

        this.resources = Application.getAppResources();
        this.handler = new StructureHandler();

        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // The handler reads localName, which a reader fills only when namespace aware
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();

            XMLReader xmlreader = parser.getXMLReader();
            try {
                xmlreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
                // the reader does not support these features
            }
            xmlreader.setContentHandler(handler);
            xmlreader.parse(new InputSource(new BufferedReader(new InputStreamReader(in, Charsets.UTF_8.name()), resources.getInteger(R.integer.buffer_size_2k))));
        } catch (SAXException e) {
            L.error(tag, resources.getString(R.string.log_debug_sax_parser_exception), e);
            throw new IOException(e.getMessage());
        } catch (ParserConfigurationException e) {
            L.error(tag, resources.getString(R.string.log_debug_parser_configuration_caught), e);
            throw new IOException(e.getMessage());
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Used by fetchEdition; the constructor closes the stream, so the caller does not need to.
     */
    private static Edition parseEdition(InputStream in) throws IOException {
        StructureParser parser = new StructureParser(in);
        return parser.getEdition();
    }

    /**
     * Example: customer "abc" on a high-dpi screen with custom version 3 fills the URL template
     * with "abc", "high" and "&version=3"; with version 0 the third argument is an empty string,
     * and a null or empty customer falls back to the main_prefix string.
     */
    public static String buildStructureUrl(String customerName) {
        final Resources res = Application.getAppResources();
        final String screenDensity = Screen.isHighDpi() ? "high" : "low";
        final String customVersionParameter = customVersion != 0 ? String.format("&version=%d", customVersion) : "";
        String prefix = (TextUtils.isEmpty(customerName) ? // If customerName is not passed in we fallback to the default value in strings
					  res.getString(R.string.main_prefix) :
					  customerName);
	return res.getString(R.string.url_structure_xml_source, prefix, screenDensity, customVersionParameter);
    }

    /**
     * synchronized on the class, so concurrent fetches run one at a time.
     */
    public static synchronized Edition fetchEdition(final String customerName) throws IOException {
	final Resources res = Application.getAppResources();
	// The resource holds milliseconds, which integer division turns into whole seconds for both
	// max-age and max-stale; for example, 90500 gives 90, and anything under 1000 gives 0.
	int periodMillis = res.getInteger(R.integer.structure_xml_redownload_period);
	final String url = buildStructureUrl(customerName);
	L.debug(tag, "Structure: " + url);
	final Request request = new Request.Builder()
	    .cacheControl(new CacheControl.Builder()
	       .maxAge(periodMillis / 1000, TimeUnit.SECONDS)
	       .maxStale(periodMillis / 1000, TimeUnit.SECONDS)
	       .build())
	    .url(url)
	    .build();
	final OkHttpClient client = OkHttpClientFactory.getClient();
	Response response = null;
	try {
	    response = client.newCall(request).execute();
	    // Any status outside 200 to 299 ends up in the catch block below, so it also empties the
	    // cache.
	    if (!response.isSuccessful()) {
	    	throw new IOException("Unexpected code " + response);
	    }
	    // The StructureParser constructor closes the body stream; the response itself is closed in
	    // finally.
	    return parseEdition(response.body().byteStream());
	} catch (IOException e) {
	    // Only IOExceptions reach this block; a runtime exception from parsing, such as a
	    // malformed folder structure, skips the cache eviction.
	    L.error(tag, e.getMessage(), e);
	    try {
		// After any IOException, the client's cache is emptied before rethrowing; any failure
		// here is ignored so the original error still reaches the caller.
		client.cache().evictAll();
	    } catch (Exception ex)
		{ /* ignored */ }
	    throw e;
	} finally {
	    Utils.closeQuietly(response);
	}
    }

    /**
     * Returns the root, whose id is empty; top-level folders are its children.
     */
    public Edition getEdition() {
        return handler.getRootEdition();
    }

    private static class StructureHandler extends DefaultHandler {

        /**
         * Holds the ancestors of currentEdition; its size equals the number of folder elements
         * currently open.
         */
        private final Stack<Edition> editionStack;

        private final Edition rootEdition;
        /**
         * The Edition that closing elements write to: the innermost open folder, or the root when
         * no folder is open.
         */
        private Edition currentEdition;

        private StringBuilder customer;
        private StringBuilder name;
        private StringBuilder image;
        private StringBuilder url;
        private StringBuilder catalog;
        private StringBuilder version;
        private StringBuilder maxDate;

        private boolean inCustomer;
        private boolean inName;
        private boolean inImage;
        private boolean inUrl;
        private boolean inCatalog;
        private boolean inVersion;
        private boolean inMaxDate;

        public StructureHandler() {
            editionStack = new Stack<Edition>();

            customer = new StringBuilder();
            name = new StringBuilder();
            image = new StringBuilder();
            url = new StringBuilder();
            catalog = new StringBuilder();
            version = new StringBuilder();
            maxDate = new StringBuilder();

            inCustomer = false;
            inName = false;
            inImage = false;
            inUrl = false;
            inCatalog = false;
            inVersion = false;
            inMaxDate = false;

            rootEdition = new Edition("");
            currentEdition = rootEdition;
        }

        /**
         * Order matters: the old current Edition is saved before it changes, and the child is
         * linked to it in both directions before becoming current.
         */
        private void pushEdition(Edition e) {
            editionStack.add(currentEdition);
            currentEdition.addEdition(e);
            e.setParent(currentEdition);
            currentEdition = e;
        }

        /**
         * Restores the parent saved by pushEdition; in well-formed XML every folder end follows
         * its start, so the stack is not empty here.
         */
        private void popEdition() {
            currentEdition = editionStack.pop();
        }

        public Edition getRootEdition() {
            return rootEdition;
        }

        @Override
        public final void characters(char[] ch, int start, int length) {
            // Only the first raised flag receives the text, and image is tested last.
            if (inCustomer) {
                customer.append(ch, start, length);
            } else if (inName) {
                name.append(ch, start, length);
            } else if (inUrl) {
                url.append(ch, start, length);
            } else if (inCatalog) {
                catalog.append(ch, start, length);
            } else if (inVersion) {
                version.append(ch, start, length);
            } else if (inMaxDate) {
                maxDate.append(ch, start, length);
            } else if (inImage) {
                image.append(ch, start, length);
            }
        }

        @Override
        public final void endElement(String namespaceURI, String localName, String qName) {
            if ("folder".equals(localName)) {
                popEdition();
            } else if ("customer".equals(localName)) {
                // Values are applied at the close tag, when the builder holds the complete text,
                // and go to the innermost open folder; a customer outside any folder labels the
                // root.
                currentEdition.setLabel(customer.toString());
                customer = new StringBuilder();
                inCustomer = false;
            } else if ("name".equals(localName)) {
                currentEdition.setName(name.toString());
                name = new StringBuilder();
                inName = false;
            } else if ("url".equals(localName)) {
                currentEdition.setDate(url.toString());
                url = new StringBuilder();
                inUrl = false;
            } else if ("catalog".equals(localName)) {
                currentEdition.setIssueDate(catalog.toString());
                catalog = new StringBuilder();
                inCatalog = false;
            } else if ("version".equals(localName)) {
                currentEdition.setSubtitle(version.toString());
                version = new StringBuilder();
                inVersion = false;
            } else if ("max_date".equals(localName)) {
                currentEdition.setCoverUrl(maxDate.toString());
                maxDate = new StringBuilder();
                inMaxDate = false;
            } else if ("image".equals(localName)) {
                // Empty image text leaves the date alone; for example, <url>a</url><image/> keeps
                // "a", while a later <image>b</image> replaces it with "b".
                if (image.length() > 0) {
                    currentEdition.setDate(image.toString());
                    image = new StringBuilder();
                }
                inImage = false;
            }
        }

        @Override
        public final void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
            if ("folder".equals(localName)) {
                // The id attribute becomes the new Edition's id; a folder without one passes null.
                Edition e = new Edition(atts.getValue("id"));
                pushEdition(e);
            } else if ("customer".equals(localName)) {
                inCustomer = true;
            } else if ("name".equals(localName)) {
                inName = true;
            } else if ("image".equals(localName)) {
                inImage = true;
                // The type is set at the start tag, so it applies even when the image text turns
                // out to be empty.
                currentEdition.setType(atts.getValue("type"));
            } else if ("url".equals(localName)) {
                inUrl = true;
            } else if ("catalog".equals(localName)) {
                inCatalog = true;
            } else if ("version".equals(localName)) {
                inVersion = true;
            } else if ("max_date".equals(localName)) {
                inMaxDate = true;
            }
        }
    }

}
