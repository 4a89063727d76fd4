/*
 * Runs an archive search request off the main thread and turns the XML reply into an
 * ArchiveSearchResultSet. fetchResults hands a pull parser over the response stream to
 * readResults, which walks the root results element. Each info child goes to readInfo, which
 * stores offset, rows and total count in fields, and each result child goes to readResult, which
 * builds one ArchiveSearchResult. Those fields are converted to ints only after parsing, with 0
 * for anything missing or malformed. An IOException or XmlPullParserException makes fetchResults
 * return null.
 */
package com.velrotor.reader.ui.parser;

import okhttp3.Response;

import android.os.AsyncTask;
import android.util.Xml;

import com.velrotor.reader.model.content.search.ArchiveSearchResult;
import com.velrotor.reader.model.content.search.ArchiveSearchResultSet;
import com.velrotor.reader.model.content.search.ArchiveSearchResultSnippet;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.image.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.commons.io.Charsets;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

// Fetches an archive search response and parses its XML into an ArchiveSearchResultSet
public class ArchiveSearchXMLParser extends AsyncTask<Void, Void, ArchiveSearchResultSet> {
    private static final String logTag = ArchiveSearchXMLParser.class.getSimpleName();

    /**
     * A null namespace makes require accept any namespace; namespace processing is also turned off
     * in fetchResults.
     */
    private static final String namespace = null;
    /**
     * Filled by readInfo during parsing; they start empty, so a reply without an info element
     * converts to 0.
     */
    private String offset = "";
    private String rows = "";
    private String totalResults = "";
    private String searchUrl = "";

    public ArchiveSearchXMLParser(String url) {
        searchUrl = url;
    }

    /**
     * Any string Integer.parseInt rejects gives defaultVal and a log line: "" or "12a" gives
     * defaultVal, while "42" gives 42.
     */
    protected int parseIntOrDefault(String intStr, int defaultVal) {
        int intValue;
        try {
            intValue = Integer.parseInt(intStr);
        } catch (NumberFormatException e) {
            intValue = defaultVal;
            L.error(logTag, "no value found or invalid integer, use default value:" + intValue);
        }
        return intValue;
    }

    // Takes an URL, and passes the input stream to the parser.
    protected ArchiveSearchResultSet fetchResults(Void... params) {
        // readResults must finish before the info fields are converted, since readInfo fills them
        // during the walk. nextTag moves past the prolog to the root start tag, which readResults
        // requires to be "results". The stream and the response are closed in finally whether or
        // not parsing succeeded.
        Response response = null;
        InputStream mainStream = null;
        try {
            response = URLHelper.executeUrl(searchUrl);
            mainStream = response.body().byteStream();

            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(mainStream, Charsets.UTF_8.name());
            parser.nextTag();
            final ArrayList<ArchiveSearchResult> results = readResults(parser);
            return new ArchiveSearchResultSet(parseIntOrDefault(offset, 0), parseIntOrDefault(totalResults, 0), parseIntOrDefault(rows, 0), results);
        } catch (XmlPullParserException | IOException e) {
            L.logException(logTag, e.getMessage(), e);
        } finally {
            Utils.closeQuietly(mainStream);
            Utils.closeQuietly(response);
        }
        return null;
    }

    @Override
    protected ArchiveSearchResultSet doInBackground(Void... params) {
        return fetchResults(params);
    }

    /**
     * The children's readers each consume their own end tag, so this loop's END_TAG test only ends
     * at the root. A results element nested inside info is the total count and is handled by
     * readInfo. Results keep document order.
     */
    private ArrayList<ArchiveSearchResult> readResults(XmlPullParser parser) throws IOException, XmlPullParserException {
        ArrayList<ArchiveSearchResult> results = new ArrayList<ArchiveSearchResult>();

        parser.require(XmlPullParser.START_TAG, namespace, "results");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Looks for the info and result tags
            switch (name) {
                case "info":
                    readInfo(parser);
                    break;
                case "result":
                    results.add(readResult(parser));
                    break;
                default:
                    skipElement(parser);// Skip tags we're not interested in
                    break;
            }
        }
        return results;
    }

    /**
     * For an empty element the first next() already lands on the end tag, and "" is returned.
     */
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * An element that holds child elements instead of plain text fails the second require with
     * XmlPullParserException.
     */
    private String readTextElement(XmlPullParser parser, String tagToRead) throws IOException, XmlPullParserException {
        // Expects the current tag to match the requested tag, then returns the text inside the tag.
        parser.require(XmlPullParser.START_TAG, namespace, tagToRead);
        String result = readText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, tagToRead);
        return result;
    }

    /**
     * Absent tags leave the strings empty, and page and catalog become 0 when absent or not
     * integers; if a tag repeats, the last value wins.
     */
    private ArchiveSearchResult readResult(XmlPullParser parser) throws IOException, XmlPullParserException {
        String title = "", snippetStr = "", snippetUrl = "", published = "", customer = "", edition = "", thumb = "", url = "", page = "", catalog = "";

        parser.require(XmlPullParser.START_TAG, namespace, "result");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Go through the certain tags and extract the text from them
            switch (name) {
                case "title":
                    title = readTextElement(parser, "title");
                    break;
                case "snippet":
                    snippetStr = readTextElement(parser, "snippet");
                    break;
                case "snippet_url":
                    snippetUrl = readTextElement(parser, "snippet_url");
                    break;
                case "published":
                    published = readTextElement(parser, "published");
                    break;
                case "customer":
                    customer = readTextElement(parser, "customer");
                    break;
                case "edition":
                    edition = readTextElement(parser, "edition");
                    break;
                case "thumb":
                    thumb = readTextElement(parser, "thumb");
                    break;
                case "url":
                    url = readTextElement(parser, "url");
                    break;
                case "page":
                    page = readTextElement(parser, "page");
                    break;
                case "catalog":
                    catalog = readTextElement(parser, "catalog");
                    break;
                default:
                    skipElement(parser);
                    break;
            }
        }

        // Once we've read a complete result item (row), store that information in an object
        ArchiveSearchResultSnippet snippet = new ArchiveSearchResultSnippet(snippetStr, snippetUrl);
        return new ArchiveSearchResult(parseIntOrDefault(page, 0), published, title, customer, edition, parseIntOrDefault(catalog, 0), thumb, url, snippet);
    }

    /**
     * Writes into the instance fields instead of returning values, so a later info element
     * overwrites earlier ones.
     */
    public void readInfo(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "info");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Go through the certain tags and extract the text from them
            switch (name) {
                case "offset":
                    offset = readTextElement(parser, "offset");
                    break;
                case "results":
                    totalResults = readTextElement(parser, "results");
                    break;
                case "rows":
                    rows = readTextElement(parser, "rows");
                    break;
                default:
                    skipElement(parser);// Skip tags we're not interested in
                    break;
            }
        }
    }

    /**
     * Counts nesting depth from 1 and stops on the element's own end tag, which the caller's loop
     * then steps past. For example, in <a><b/></a> started at a, the start of b gives 2, the end
     * of b gives 1 and the end of a gives 0.
     */
    private void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
