/*
 * Parses a kiosk catalogue XML stream into Provisional items, each carrying its front pages and,
 * when present, its products. The constructor configures a namespace-aware SAX reader, turning off
 * external entities where the reader allows it. It then feeds the reader the stream as UTF-8 and
 * closes the stream whether parsing succeeds or fails; SAX and configuration errors reach the
 * caller as IOException. KioskContentHandler keeps one builder and one flag per element.
 * startElement raises a flag, characters appends text to the first raised flag's builder, and
 * endElement lowers the flag or, for frontpage, product and item, assembles an object from the
 * builders and resets them. getItems returns the handler's list once the constructor has finished
 * parsing.
 */
package com.velrotor.reader.model.content.parsers;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Product;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.utilities.L;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.Charsets;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class KioskContentParser {

	private static final String tag = KioskContentParser.class.getSimpleName();

	/**
	 * Created in the constructor and read only after parsing, through getItems.
	 */
	private final KioskContentHandler handler;

	public KioskContentParser(InputStream in) throws IOException {

		handler = new KioskContentHandler();

		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// The handler reads localName, which a reader fills only when namespace aware
			factory.setNamespaceAware(true);
			SAXParser parser = factory.newSAXParser();
			XMLReader xmlreader = parser.getXMLReader();
			// If the first setFeature throws, the second is never attempted and parsing goes ahead
			// anyway.
			try {
				xmlreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// the reader does not support these features
			}
			xmlreader.setContentHandler(handler);
			// The charset is UTF-8, and the buffer size comes from an app resource.
			xmlreader.parse(new InputSource(new BufferedReader(new InputStreamReader(in, Charsets.UTF_8.name()), Application.getAppResources().getInteger(R.integer.buffer_size_2k))));
		} catch (SAXException e) {
			L.error(tag, Application.getAppResources().getString(R.string.log_debug_sax_parser_exception), e);
			// The log receives the full exception; the IOException carries only its message.
			throw new IOException(e.getMessage());
		} catch (ParserConfigurationException e) {
			L.error(tag, Application.getAppResources().getString(R.string.log_debug_parser_configuration_caught), e);
			throw new IOException(e.getMessage());
		} finally {
			// Runs on every exit, including a NumberFormatException raised by the handler, which
			// is not caught here and reaches the caller unwrapped.
			if (in != null) {
				in.close();
			}
		}
	}

	/**
	 * Returns the handler's live list, in document order.
	 */
	public List<Provisional> getItems() {
		return handler.getItems();
	}

	private static class KioskContentHandler extends DefaultHandler {

        /**
         * Receives one Provisional per item end, in document order.
         */
        private final List<Provisional> items;
        /**
         * Collects the front pages of the item being read; the list is handed to that item's
         * Provisional and then replaced by a new list, not cleared.
         */
        private List<Provisional.FrontPage> frontPages;

		private StringBuilder catalog;

        private StringBuilder customer;
        private StringBuilder title;
        private StringBuilder detail;
        private StringBuilder published;
        private StringBuilder version;
        private StringBuilder pages;
        private StringBuilder width;
        private StringBuilder height;
        private StringBuilder bytes;
        private StringBuilder folder;
        private StringBuilder frontPageName;
        /**
         * Page number of the frontpage being read; reset to 1 after each frontpage end, although
         * startElement always sets it from the page attribute before any text arrives.
         */
        private int frontPageNumber;
        private StringBuilder edition;
        private StringBuilder archive;

        /**
         * Products of the current item; handed over only if the item had at least one.
         */
        private List<Product> products;
        private StringBuilder productId;
        private StringBuilder productType;

        private boolean inCatalog;
        private boolean inTitle;
        private boolean inCustomer;
        private boolean inDetail;
        private boolean inPublished;
        private boolean inVersion;
        private boolean inWidth;
		private boolean inHeight;
        private boolean inPages;
        private boolean inBytes;
        private boolean inEdition;
        private boolean inImages;
        private boolean inFolder;
        private boolean inFrontPage;
        private boolean inArchive;

        /**
         * inProduct gates inProductId and inProductType in characters, so id and type text is kept
         * only inside a product element.
         */
        private boolean inProduct;
        private boolean inProductId;
        private boolean inProductType;

        public KioskContentHandler() {

            items = new ArrayList<Provisional>();
            frontPages = new ArrayList<Provisional.FrontPage>();

            customer = new StringBuilder();
            title = new StringBuilder();
            detail = new StringBuilder();
            published = new StringBuilder();

            width = new StringBuilder();
            height = new StringBuilder();
            version = new StringBuilder();
            pages = new StringBuilder();
            bytes = new StringBuilder();
            folder = new StringBuilder();
            frontPageName = new StringBuilder();
            frontPageNumber = 1;
            edition = new StringBuilder();
            archive = new StringBuilder();

            products = new ArrayList<Product>();
            productId = new StringBuilder();
            productType = new StringBuilder();

            catalog = new StringBuilder();

            inCatalog = false;
            inTitle = false;
            inCustomer = false;
            inDetail = false;
            inPublished = false;
            inWidth = false;
            inHeight = false;
            inVersion = false;
            inPages = false;
            inBytes = false;
            inEdition = false;
            inImages = false;
            inFolder = false;
            inFrontPage = false;
            inArchive = false;
            inProduct = false;
            inProductId = false;
            inProductType = false;
		}

        /**
         * Returns defaultValue when intStr is empty or not a number, e.g. "" gives 0. Only width
         * and height use it, so only those fields may be missing.
         */
        private int parseIntOrDefault(String intStr, int defaultValue) {
            int value = defaultValue;
            try {
                // A null string also ends at the default, since parseInt(null) throws
                // NumberFormatException; "12a" gives the default in the same way.
                value = Integer.parseInt(intStr);                
            } catch (NumberFormatException e) {
                // return default value
            }
            return value;
        }

        public List<Provisional> getItems() {
            return items;
        }

		@Override
		public final void characters(char[] ch, int start, int length) {

            // Flags are tested in a fixed order and only the first raised one receives the text.
            // There is no check for being inside an item, so text from one of these elements
            // placed before an item is added to that next item's builder.
            if (inCustomer) {
                customer.append(ch, start, length);
            } else if (inTitle) {
                title.append(ch, start, length);
            } else if (inCatalog) {
                catalog.append(ch, start, length);
            } else if (inDetail) {
                detail.append(ch, start, length);
            } else if (inPublished) {
                published.append(ch, start, length);
            } else if (inWidth) {
                width.append(ch, start, length);
            } else if (inHeight) {
                height.append(ch, start, length);
            } else if (inPages) {
                pages.append(ch, start, length);
            } else if (inVersion) {
                version.append(ch, start, length);
            } else if (inBytes) {
                bytes.append(ch, start, length);
            } else if (inFrontPage) {
                frontPageName.append(ch, start, length);
            } else if (inFolder) {
                folder.append(ch, start, length);
            } else if (inEdition) {
                edition.append(ch, start, length);
            } else if (inArchive) {
                archive.append(ch, start, length);
            } else if (inProduct) {
                if (inProductId) {
                    productId.append(ch, start, length);
                } else if (inProductType) {
                    productType.append(ch, start, length);
                }
            }
		}

		@Override
		public final void endElement(String namespaceURI, String localName, String qName) {
            if ("item".equals(localName)) {
                // Only the exact text "true" counts; "True" or " true" give false.
                boolean isArchive = "true".equals(archive.toString());
                // catalog, pages, version and bytes go through Integer.parseInt, so an empty or
                // non-numeric value throws NumberFormatException and ends the whole parse, while
                // width and height fall back to 0.
                Provisional p =
                        new Provisional(customer.toString(), title.toString(), detail.toString(), published.toString(), Integer.parseInt(catalog.toString()),
                                Integer.parseInt(pages.toString()), Integer.parseInt(version.toString()), parseIntOrDefault(width.toString(), 0), parseIntOrDefault(height.toString(), 0), Integer.parseInt(bytes.toString()), folder.toString(), isArchive, edition.toString(), frontPages);
                items.add(p);
                // An item without product elements leaves setProducts uncalled. Otherwise the list
                // is handed over and a new one is started, so the next item does not share it.
                if (products.size() > 0) {
                    p.setProducts(products);
                    products = new ArrayList<Product>();
                }
                // Edition is empty afterwards either way; the check only avoids allocating a new
                // builder when it already is.
                if (edition.length() > 0) {
                    edition = new StringBuilder();
                }

                catalog = new StringBuilder();
                pages = new StringBuilder();
                version = new StringBuilder();
                height = new StringBuilder();
                bytes = new StringBuilder();
                folder = new StringBuilder();
                archive = new StringBuilder();

                customer = new StringBuilder();
                title = new StringBuilder();
                detail = new StringBuilder();
                published = new StringBuilder();
                width = new StringBuilder();

                // A new list is started for the next item's front pages; the previous list object
                // was passed to the Provisional constructor above.
                frontPages = new ArrayList<Provisional.FrontPage>();
            } else if ("customer".equals(localName)) {
                inCustomer = false;
            } else if ("title".equals(localName)) {
                inTitle = false;
            } else if ("detail".equals(localName)) {
                inDetail = false;
            } else if ("catalog".equals(localName)) {
                inCatalog = false;
            } else if ("published".equals(localName)) {
                inPublished = false;
            } else if ("width".equals(localName)) {
                inWidth = false;
            } else if ("height".equals(localName)) {
                inHeight = false;
            } else if ("pages".equals(localName)) {
                inPages = false;
            } else if ("version".equals(localName)) {
                inVersion = false;
            } else if ("bytes".equals(localName)) {
                inBytes = false;
            } else if ("frontpage".equals(localName)) {
                // Built at the close tag, once the name text is complete; for example, <frontpage
                // page="3">a.jpg</frontpage> gives number 3 and name "a.jpg".
                Provisional.FrontPage f = new Provisional.FrontPage(frontPageNumber, frontPageName.toString());
                frontPages.add(f);
                frontPageName = new StringBuilder();
                frontPageNumber = 1;
                inFrontPage = false;
            } else if ("images".equals(localName)) {
                inImages = false;
            } else if ("folder".equals(localName)) {
                inFolder = false;
            } else if ("edition".equals(localName)) {
                inEdition = false;
            } else if ("archive".equals(localName)) {
                inArchive = false;
            } else if ("products".equals(localName)) {
                // container element, nothing to collect
            } else if ("product".equals(localName)) {
                // Each product end adds one Product to the current item's list and starts empty id
                // and type builders for the next product.
                Product product = new Product(productId.toString(), productType.toString());
                products.add(product);
                productId = new StringBuilder();
                productType = new StringBuilder();
                inProduct = false;
            } else if ("product_id".equals(localName)) {
                inProductId = false;
            } else if ("type".equals(localName)) {
                inProductType = false;
            }
		}

		@Override
		public final void startElement(String namespaceURI, String localName, String qName, Attributes atts) {

			if ("customer".equals(localName)) {
				inCustomer = true;
			} else if ("title".equals(localName)) {
				inTitle = true;
			} else if ("detail".equals(localName)) {
				inDetail = true;
			} else if ("catalog".equals(localName)) {
				inCatalog = true;
			} else if ("published".equals(localName)) {
				inPublished = true;
			} else if ("width".equals(localName)) {
				inWidth = true;
			} else if ("height".equals(localName)) {
				inHeight = true;
			} else if ("pages".equals(localName)) {
				inPages = true;
			} else if ("version".equals(localName)) {
				inVersion = true;
			} else if ("bytes".equals(localName)) {
				inBytes = true;
			} else if ("frontpage".equals(localName)) {
                // A frontpage without a page attribute makes getValue return null, and
                // parseInt(null) throws NumberFormatException out of the parse.
                frontPageNumber = Integer.parseInt(atts.getValue("page"));
				inFrontPage = true;
			} else if ("folder".equals(localName)) {
				inFolder = true;
            } else if ("edition".equals(localName)) {
                inEdition = true;
            } else if ("archive".equals(localName)) {
                inArchive = true;
            } else if ("product".equals(localName)) {
                inProduct = true;
            } else if ("product_id".equals(localName)) {
                inProductId = true;
            } else if ("type".equals(localName)) {
                inProductType = true;
            }
        }
	}

}
