/*
 * Reads an RSS-style XML stream into a list of FullRSS items, then reorders the list so larger
 * getPubDate values come first. The constructor installs a FullRSSHandler as the inherited
 * handler, passes the stream to the inherited parse, and sorts the collected items; getItems then
 * returns that same list. The handler is a set of SAX callbacks. startElement raises one flag per
 * known element, characters appends text to the builder of the first raised flag, and endElement
 * lowers the flag or, at an item's end, turns the builders into a FullRSS and starts fresh ones. A
 * type element's text also sets the outer limited field, which the handler can write because it is
 * a non-static inner class.
 */
package com.velrotor.reader.model.content.parsers;

import com.velrotor.reader.model.content.FullRSS;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class FullRSSParser extends AbstractParser {

	private static final String tag = FullRSSParser.class.getSimpleName();

    /**
     * True only when the last closed type element held exactly the text "limited"; each type end
     * overwrites it, so a later type element wins.
     */
    private boolean limited = false;

	/**
	 * The handler is set before parse and the sort runs after it, so by the time the constructor
	 * returns, the list behind getItems is already complete and reordered.
	 */
	public FullRSSParser(InputStream in) throws IOException {
		handler = new FullRSSHandler();
		parse(in);
		((FullRSSHandler) handler).sortByPublished();
	}

	/**
	 * Returns the handler's own list, not a copy, so changes made by the caller show up in later
	 * calls.
	 */
	public List<FullRSS> getItems() {
        return ((FullRSSHandler) handler).getItems();
	}

    private class FullRSSHandler extends DefaultHandler {

        /**
         * Filled in document order by endElement and reordered once by sortByPublished.
         */
        private List<FullRSS> items;

        /**
         * One builder per collected element; the eight item fields are replaced at each item end,
         * while type is replaced at each type end.
         */
        private StringBuilder guid;
        private StringBuilder title;
        private StringBuilder category;
        private StringBuilder source;
        private StringBuilder url;
        private StringBuilder published;
        private StringBuilder type;
        private StringBuilder description;
        private StringBuilder image;

        /**
         * Raised by startElement and lowered by the matching endElement; the item end does not
         * lower the field flags, so each field element is expected to close before its item does.
         */
        private boolean inGuid;
        private boolean inTitle;
        private boolean inCategory;
        private boolean inSource;
        private boolean inUrl;
        private boolean inPublished;
        private boolean inType;
        private boolean inDescription;
        private boolean inImage;
        private boolean inItem;

        public FullRSSHandler() {
            items = new ArrayList<FullRSS>();

            guid = new StringBuilder();
            title = new StringBuilder();
            category = new StringBuilder();
            source = new StringBuilder();
            url = new StringBuilder();
            published = new StringBuilder();
            type = new StringBuilder();
            description = new StringBuilder();
            image = new StringBuilder();

            inGuid = false;
            inTitle = false;
            inCategory = false;
            inSource = false;
            inUrl = false;
            inPublished = false;
            inType = false;
            inDescription = false;
            inImage = false;
            inItem = false;
        }

        public List<FullRSS> getItems() {
            return items;
        }

        /**
         * Collections.sort is stable, so items whose dates compare equal keep their document
         * order.
         */
        public void sortByPublished() {
            Collections.sort(items, new PublishedComparator());
        }

        /**
         * SAX may split one text node over several calls, so text is appended rather than
         * assigned. Only the first set flag in this chain receives the text, so nested known
         * elements would go to the outer field. Outside an item only the type is collected, so
         * the feed's own title, description or image never reach the first item.
         */
        @Override
        public final void characters(char[] ch, int start, int length) {
            if (!inItem && !inType) {
                return;
            }
            if (inGuid) {
                guid.append(ch, start, length);
            } else if (inTitle) {
                title.append(ch, start, length);
            } else if (inCategory) {
                category.append(ch, start, length);
            } else if (inSource) {
                source.append(ch, start, length);
            } else if (inUrl) {
                url.append(ch, start, length);
            } else if (inPublished) {
                published.append(ch, start, length);
            } else if (inType) {
                type.append(ch, start, length);
            } else if (inDescription) {
                description.append(ch, start, length);
            } else if (inImage) {
                image.append(ch, start, length);
            }
        }

        @Override
        public final void endElement(String namespaceURI, String localName, String qName) {
            // The type text is not passed to FullRSS; it only feeds the limited field.
            if ("item".equals(localName)) {
                FullRSS item =
                    new FullRSS(guid.toString(), title.toString(), category.toString(), source.toString(), url.toString(), published.toString(), description.toString(), image.toString());
                items.add(item);
                // Fresh builders are needed because append would otherwise run the next item's
                // text onto this item's values.
                guid = new StringBuilder();
                title = new StringBuilder();
                category = new StringBuilder();
                source = new StringBuilder();
                url = new StringBuilder();
                published = new StringBuilder();
                description = new StringBuilder();
                image = new StringBuilder();
                inItem = false;
            } else if ("guid".equals(localName)) {
                inGuid = false;
            } else if ("title".equals(localName)) {
                inTitle = false;
            } else if ("category".equals(localName)) {
                inCategory = false;
            } else if ("source".equals(localName)) {
                inSource = false;
            } else if ("url".equals(localName)) {
                inUrl = false;
            } else if ("published".equals(localName)) {
                inPublished = false;
            } else if ("description".equals(localName)) {
                inDescription = false;
            } else if ("image".equals(localName)) {
                inImage = false;
            } else if ("type".equals(localName)) {
                // Exact, case-sensitive match: "Limited" or " limited" with a leading space gives
                // false.
                limited = "limited".equals(type.toString());
                // Reset here rather than at the item end, because a type element may sit outside
                // any item.
                type = new StringBuilder();
                inType = false;
            }
        }

        @Override
        public final void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
            if ("item".equals(localName)) {
                inItem = true;
            } else if ("guid".equals(localName)) {
                inGuid = true;
            } else if ("title".equals(localName)) {
                inTitle = true;
            } else if ("category".equals(localName)) {
                inCategory = true;
            } else if ("source".equals(localName)) {
                inSource = true;
            } else if ("url".equals(localName)) {
                inUrl = true;
            } else if ("published".equals(localName)) {
                inPublished = true;
            } else if ("type".equals(localName)) {
                inType = true;
            } else if ("description".equals(localName)) {
                inDescription = true;
            } else if ("image".equals(localName)) {
                inImage = true;
            }
        }

        /**
         * Raw Comparator, so compare receives Objects and casts them; an element that is not a
         * FullRSS would throw ClassCastException.
         */
        public class PublishedComparator implements Comparator {
            public int comparePublished(FullRSS item1, FullRSS item2) {
                    // The arguments are swapped relative to natural order, so for dates A < B, B
                    // sorts before A.
                    return item2.getPubDate().compareTo(item1.getPubDate());
            }

            @Override
            public int compare(Object o1, Object o2) {
                return comparePublished((FullRSS) o1, (FullRSS) o2);
            }
        }

    }

}
