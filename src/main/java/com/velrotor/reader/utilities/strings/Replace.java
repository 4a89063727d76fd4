package com.velrotor.reader.utilities.strings;

import com.velrotor.reader.Application;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills a template whose placeholders are written as {KEY}, e.g. "https://host/{CUSTOMER}/{VERSION}".
 * Every occurrence of a put key is replaced; a null value gives an empty string, and placeholders
 * without a value stay as they are.
 */
public final class Replace {

    /**
     * A key is any run of characters without braces. "{}" and nested braces such as "{{A}}" never
     * match as a whole.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^{}]+)\\}");

    private final String template;

    private final Map<String, String> values = new LinkedHashMap<>();

    private Replace(final String template) {
        this.template = template;
    }

    public static Replace from(final String template) {
        return new Replace(template);
    }

    public static Replace fromResource(final int templateResource) {
        return new Replace(Application.getAppResources().getString(templateResource));
    }

    public Replace put(final String key, final CharSequence value) {
        // Putting the same key again replaces its value. Insertion order is kept, but filling goes
        // by key only.
        values.put(key, value == null ? "" : value.toString());
        return this;
    }

    public Replace put(final String key, final int value) {
        return put(key, String.valueOf(value));
    }

    /**
     * Fills the template in one pass, so a value that itself holds "{KEY}" is not filled again.
     */
    public CharSequence format() {
        // A template that failed to load fills to an empty string rather than throwing.
        if (template == null) {
            return "";
        }
        final Matcher matcher = PLACEHOLDER.matcher(template);
        // appendReplacement takes a StringBuffer on the Android and Java levels without the
        // StringBuilder overload.
        final StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            final String value = values.get(matcher.group(1));
            // quoteReplacement keeps "$" and "\" in values literal. A key with no value is written
            // back as its whole "{KEY}" match.
            matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
