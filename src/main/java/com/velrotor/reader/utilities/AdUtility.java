/*
 * Downloads the ad list of the kiosk's region and replaces the stored ads with it. getAdSource
 * builds the url from the start edition's name. download fetches it and parses the whole reply
 * with AdParser while the response is open, and only then rewrites the database, so a failed
 * request or parse leaves the stored ads as they were. AdParser is a SAX handler that collects ads
 * and their image sources into two lists, which download then inserts.
 */
package com.velrotor.reader.utilities;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Ad;
import com.velrotor.reader.model.content.AdSource;
import com.velrotor.reader.model.content.AdTypes;
import com.velrotor.reader.model.content.parsers.AbstractParser;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.image.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

/**
 * Fetches the ad list of the current region from the content server and stores it in the ads and
 * adsource tables, where DatabaseHelper.getAds reads it.
 */
public class AdUtility {

    private static final String TAG = AdUtility.class.getSimpleName();

    /**
     * The url of the ad list for the region the kiosk shows.
     */
    public static String getAdSource() {
        // The start edition's name fills the format argument of R.string.url_ads.
        return Application.getAppResources().getString(R.string.url_ads, StringHelper.getStartEditionName());
    }

    /**
     * Replaces the stored ads by the list at the url, each ad with its sources.
     */
    public static void download(final String url) throws IOException {
        Response response = null;
        final AdParser parser;
        // Parsing happens inside the AdParser constructor, so the stream has been fully read
        // before finally closes the response.
        try {
            response = URLHelper.executeUrl(url);
            parser = new AdParser(response.body().byteStream());
        } finally {
            Utils.closeQuietly(response);
        }

        final DatabaseHelper database = DatabaseHelper.getInstance();
        // Removes the ads that getAds returns with all its filters null, so stored ads missing
        // from the new list do not survive.
        for (Ad stored : database.getAds(null, null, null, null, null, null, true)) {
            database.deleteAd(stored);
        }
        for (Ad ad : parser.ads) {
            database.deleteAd(ad);
            database.insertContainer(ad);
        }
        // Sources are inserted after their ads, and each one carries the id of its ad.
        for (AdSource source : parser.sources) {
            database.insertContainer(source);
        }
        L.debug(TAG, "Stored " + parser.ads.size() + " ads from " + url);
    }

    /**
     * Reads {@code <ad>} elements, whose attributes are the ad's columns, each with its
     * {@code <source>} images. Catalogs and pages are comma separated lists, stored with a comma
     * at each end so that getAds can match one entry.
     */
    private static class AdParser extends AbstractParser {

        /**
         * Both lists fill in document order while the constructor parses.
         */
        private final List<Ad> ads = new ArrayList<>();
        private final List<AdSource> sources = new ArrayList<>();

        AdParser(final InputStream in) throws IOException {
            handler = new DefaultHandler() {
                // State of the ad being read: its attributes, its id and its sources, kept until
                // its closing tag.
                private Attributes ad;
                private int adId;
                private List<AdSource> adSources;
                private AdSource source;
                private final StringBuilder text = new StringBuilder();

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) {
                    if ("ad".equals(localName)) {
                        // SAX guarantees the attributes only during this call, so they are copied
                        // for use at the closing tag.
                        ad = new AttributesImpl(attributes);
                        adId = parseInt(new StringBuilder(attributes.getValue("id")));
                        adSources = new ArrayList<>();
                    } else if ("source".equals(localName)) {
                        source = new AdSource();
                        // A source takes the id of the ad that encloses it.
                        source.setId(adId);
                        source.setType(attributes.getValue("type"));
                        source.setResolution(attributes.getValue("resolution"));
                        source.setOrientation(attributes.getValue("orientation"));
                        source.setWidth(attributes.getValue("width"));
                        source.setHeight(attributes.getValue("height"));
                        // Clearing the buffer here means the source's url is built only from text
                        // read after its opening tag.
                        text.setLength(0);
                    }
                }

                @Override
                public void characters(char[] ch, int start, int length) {
                    // SAX may deliver one text node in several pieces, so the pieces are appended.
                    text.append(ch, start, length);
                }

                @Override
                public void endElement(String uri, String localName, String qName) {
                    if ("source".equals(localName)) {
                        // The trim drops the whitespace around the url in the element's text.
                        source.setSource(text.toString().trim());
                        adSources.add(source);
                        sources.add(source);
                    } else if ("ad".equals(localName)) {
                        // Optional attributes that are missing become empty strings through value,
                        // while url and type are passed as read.
                        ads.add(new Ad(adId, AdTypes.fromValue(ad.getValue("type")), value("name"), value("customer"),
                                ad.getValue("url"), 0, value("tracking"), value("folder"), list("catalogs"), list("pages"),
                                value("from"), value("to"), adSources));
                    }
                }

                private String value(final String name) {
                    final String value = ad.getValue(name);
                    return value == null ? "" : value;
                }

                private String list(final String name) {
                    // For example, catalogs="12,34" is stored as ",12,34,", so a search for an
                    // entry with a comma on each side matches only whole entries; an absent or
                    // empty attribute stays empty.
                    return value(name).isEmpty() ? "" : "," + value(name) + ",";
                }
            };
            parse(in);
        }
    }
}
