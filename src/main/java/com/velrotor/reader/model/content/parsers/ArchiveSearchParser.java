/*
 * Parses an archive search XML reply into an ArchiveSearchResultSet, all during construction.
 * SearchHandler keeps one boolean flag per element it cares about, set in startElement and cleared
 * in endElement, and characters appends text to the builder of whichever flag wins a fixed
 * priority order. Each closing result element turns the per-result builders into an
 * ArchiveSearchResult and starts fresh builders. The closing outer results element builds the set
 * from offset, hit count, row count and the collected list. Query and time text go into fields of
 * the outer class rather than the handler.
 */
package com.velrotor.reader.model.content.parsers;

import android.content.Context;

import com.velrotor.reader.model.content.search.ArchiveSearchResult;
import com.velrotor.reader.model.content.search.ArchiveSearchResultSet;
import com.velrotor.reader.model.content.search.ArchiveSearchResultSnippet;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ext.DefaultHandler2;

public class ArchiveSearchParser extends AbstractParser {
    private static final String TAG = ArchiveSearchParser.class.getSimpleName();
    /**
     * Filled with the text of query elements; it lives outside the handler and is never reset, so
     * text from several query elements would be joined together.
     */
    private final StringBuilder queryBuilder;
    private final StringBuilder timeBuilder;
    private ArchiveSearchResultSet resultSet;

    /**
     * The handler is assigned before parse because parse passes it to the reader; since parsing
     * finishes inside the constructor, getResultSet can be read as soon as the object exists.
     */
    public ArchiveSearchParser(InputStream inputStream, Context context) throws IOException {
        queryBuilder = new StringBuilder();
        timeBuilder = new StringBuilder();

        handler = new SearchHandler();
        parse(inputStream);
    }

    /**
     * Position is tracked with plain booleans rather than a stack, so when a nested element with
     * the same name as an open one closes, the shared flag is cleared.
     */
    private class SearchHandler extends DefaultHandler2 {
        // states
        private boolean inQuery = false;
        private boolean inTime = false;
        private boolean inInfo = false;
        private boolean inOffset = false;
        private boolean inResults = false;
        private boolean inRows = false;
        private boolean inResult = false;
        private boolean inSnippet = false;
        private boolean inPage = false;
        private boolean inEdition = false;
        private boolean inPublished = false;
        private boolean inTitle = false;
        private boolean inCustomer = false;
        private boolean inCatalog = false;
        private boolean inSnippetUrl = false;
        private boolean inUrl = false;
        private boolean inThumb = false;
        
        // string builders
        private StringBuilder offsetText = new StringBuilder();
        private StringBuilder hitCountText = new StringBuilder();
        private StringBuilder rowCountText = new StringBuilder();
        private StringBuilder snippetText = new StringBuilder();
        private StringBuilder editionText = new StringBuilder();
        private StringBuilder pageText = new StringBuilder();
        private StringBuilder publishedText = new StringBuilder();
        private StringBuilder titleText = new StringBuilder();
        private StringBuilder customerText = new StringBuilder();
        private StringBuilder catalogText = new StringBuilder();
        private StringBuilder snippetUrlText = new StringBuilder();
        private StringBuilder urlText = new StringBuilder();
        private StringBuilder thumbText = new StringBuilder();
        
        /**
         * Handed to the ArchiveSearchResultSet constructor when the outer results element closes.
         */
        private final List<ArchiveSearchResult> results = new ArrayList<ArchiveSearchResult>();
        
        /**
         * Runs only after the result set has been built at the end of the outer results element;
         * after it the handler expects no further field text.
         */
        private void clearBuilders() {
        		// to clear memory.
        		offsetText = null;
        		hitCountText = null;
        		rowCountText = null;
        		snippetText = null;
        		pageText = null;
        		editionText = null;
        		publishedText = null;
        		titleText = null;
        		customerText = null;
        		catalogText = null;
        		thumbText = null;
        		snippetUrlText = null;
        		urlText = null;
        }
        
        /**
         * Page and catalog go through parseInt, so missing or non-numeric text becomes 0; catalog
         * text "abc", for example, gives 0 plus a logged error. All other fields are taken as raw
         * text, empty if the element was absent.
         */
        private void addResult() {
            final ArchiveSearchResultSnippet snippet = new ArchiveSearchResultSnippet(
                snippetText.toString(),
                snippetUrlText.toString());
                
            final ArchiveSearchResult result = new ArchiveSearchResult(
                parseInt(pageText),
                publishedText.toString(),
                titleText.toString(),
                customerText.toString(),
                editionText.toString(),
                parseInt(catalogText),
                thumbText.toString(),
                urlText.toString(), 
                snippet);
                
            results.add(result);
        }
        
        /**
         * Fresh builders for every result keep one result's text from leaking into the next.
         */
        private void resetBuilders() {
            snippetText = new StringBuilder();
            pageText = new StringBuilder();
            publishedText = new StringBuilder();
            titleText = new StringBuilder();
            customerText = new StringBuilder();
            catalogText = new StringBuilder();
            editionText = new StringBuilder();
            thumbText = new StringBuilder();
            snippetUrlText = new StringBuilder();
            urlText = new StringBuilder();
        }

        @Override
        public final void characters(char[] ch, int start, int length) {
            if (inQuery) {
                queryBuilder.append(ch, start, length);
            } else if (inTime) {
                timeBuilder.append(ch, start, length);
            } else if (inOffset) {
                offsetText.append(ch, start, length);
            } else if (inRows) {
                rowCountText.append(ch, start, length);
            } else if (inInfo && inResults) {
                hitCountText.append(ch, start, length);
            } else if (inSnippet) {
                snippetText.append(ch, start, length);
            } else if (inPage) {
                pageText.append(ch, start, length);
            } else if (inPublished) {
            	publishedText.append(ch, start, length);
            } else if (inTitle) {
            	titleText.append(ch, start, length);
            } else if (inEdition) {
            	editionText.append(ch, start, length);
            } else if (inCustomer) {
            	customerText.append(ch, start, length);
            } else if (inCatalog) {
            	catalogText.append(ch, start, length);
            } else if (inUrl) {
            	urlText.append(ch, start, length);
            } else if (inSnippetUrl) {
            	snippetUrlText.append(ch, start, length);
            } else if (inThumb) {
            	thumbText.append(ch, start, length);
            }
        }

        @Override
        public final void endElement(String uri, String localName, String name) {
            if ("query".equals(localName)) {
                inQuery = false;
            } else if ("time".equals(localName)) {
                inTime = false;
            } else if ("info".equals(localName)) {
                inInfo = false;
            } else if ("offset".equals(localName)) {
                inOffset = false;
            } else if ("results".equals(localName)) {
                inResults = false;
                // Ignore nested <results>
                if (!inInfo) {
                    // Offset, hit count and row count each fall back to 0 if their elements were
                    // missing or held non-numeric text.
                    resultSet = new ArchiveSearchResultSet(parseInt(offsetText), parseInt(hitCountText), parseInt(rowCountText), results);
                    clearBuilders();
                }
            } else if ("rows".equals(localName)) {
                inRows = false;
            } else if ("result".equals(localName)) {
                inResult = false;
                // Runs before resetBuilders so the finished result is built from its own text.
                addResult();
                resetBuilders();
            } else if (inResult && "snippet".equals(localName)) {
                inSnippet = false;
            } else if (inResult && "page".equals(localName)) {
                inPage = false;
            } else if (inResult && "published".equals(localName)) {
                inPublished = false;
            } else if (inResult && "title".equals(localName)) {
                inTitle = false;
            } else if (inResult && "edition".equals(localName)) {
                inEdition = false;
            } else if (inResult && "customer".equals(localName)) {
                inCustomer = false;
            } else if (inResult && "catalog".equals(localName)) {
                inCatalog = false;
            } else if (inResult && "thumb".equals(localName)) {
                inThumb = false;
            } else if (inResult && "snippet_url".equals(localName)) {
                inSnippetUrl = false;
            } else if (inResult && "url".equals(localName)) {
                inUrl = false;
            }
        }
        
        @Override
        public final void startElement(String uri, String localName, String name, Attributes attributes) {
            if ("query".equals(localName)) {
                inQuery = true;
            } else if ("time".equals(localName)) {
                inTime = true;
            } else if ("info".equals(localName)) {
                inInfo = true;
            } else if ("results".equals(localName)) {
                // The root is also "results", so its flag is already set inside info and the
                // whitespace before this element went into the hit count; only this text counts.
                if (inInfo) {
                    hitCountText.setLength(0);
                }
                inResults = true;
            } else if ("offset".equals(localName)) {
                inOffset = true;
            } else if ("rows".equals(localName)) {
                inRows = true;
            } else if ("result".equals(localName)){
                inResult = true;
            } else if (inResult && "snippet".equals(localName)) {
                inSnippet = true;
            } else if (inResult && "page".equals(localName)) {
                inPage = true;
            } else if (inResult && "published".equals(localName)) {
                inPublished = true;
            } else if (inResult && "title".equals(localName)) {
                inTitle = true;
            } else if (inResult && "edition".equals(localName)) {
                inEdition = true;
            } else if (inResult && "customer".equals(localName)) {
                inCustomer = true;
            } else if (inResult && "catalog".equals(localName)) {
                inCatalog = true;
            } else if (inResult && "thumb".equals(localName)) {
                inThumb = true;
            } else if (inResult && "snippet_url".equals(localName)) {
                inSnippetUrl = true;
            } else if (inResult && "url".equals(localName)) {
                inUrl = true;
            }
        } 
    }
    
    /**
     * Stays null if the stream was null or if no results element closed outside info.
     */
    public ArchiveSearchResultSet getResultSet() {
        return resultSet;
    }
}
