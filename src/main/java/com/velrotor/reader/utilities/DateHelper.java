package com.velrotor.reader.utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DateHelper {

    private static final String TAG = DateHelper.class.getSimpleName();

    private DateHelper() {
    }

    /**
     * Get the current date in ISO format. Example: "2013-06-19".
     *
     * @return the date
     */
    public static String getToday() {
        // Today is taken in the device's default time zone, unlike the parsing methods below,
        // which use Europe/Copenhagen.
        Calendar calendar = Calendar.getInstance();
        Date curr_date = calendar.getTime();
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return fmt.format(curr_date);
    }

    /**
     * Format date according to the pattern.
     * @param dateToFormat date string in format coming from the backend. Example "2013-06-19"
     * @param format pattern like "dd/mm"
     * @return string with the formatted date
     */
    public static String formatDate(String dateToFormat, String format) {

        return formatDateWithLocale(dateToFormat, format, Locale.getDefault());

    }

    /**
     * Converts the given dateTime string from the given format to the requested output format.
     */
    public static String convertDateFormat(String dateTimeStr, String sourceDateFormat, String outputDateFormat) {

        // If parsing fails, the input string is returned unchanged rather than null.
        String formattedDate = dateTimeStr;

        try {

            SimpleDateFormat sdf = new SimpleDateFormat(sourceDateFormat, Locale.getDefault());

            // The source and output time zones are the same, so the parsed instant prints as the
            // same wall-clock time in the new format.
            sdf.setTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));

            Date date = sdf.parse(dateTimeStr);

            SimpleDateFormat formatter = new SimpleDateFormat(outputDateFormat, Locale.getDefault());

            formatter.setTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));

            formattedDate = formatter.format(date);

        } catch (ParseException e) {
            L.error(TAG, e.getMessage(), e);
        }

        return formattedDate;

    }

    /**
     * Returns date in requested format according to given Locale.
     * @param dateToFormat date string in format "yyyy-MM-dd"
     * @param format pattern like "dd/mm"
     * @param locale java Locale
     * @return formatted date
     */
    public static String formatDateWithLocale(String dateToFormat, String format, Locale locale) {

        // This throws a RuntimeException if dateToFormat is not in yyyy-MM-dd form.
        Calendar cal = DateHelper.parseCalendar(dateToFormat);

        SimpleDateFormat sdf = new SimpleDateFormat(format, locale);

        //Always to be shown in European / Danish time
        sdf.setTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));

        return sdf.format(cal.getTime());

    }

    /**
     * Format date according to the pattern.
     *
     * @param dateToFormat date string in format coming from the backend. Example "2013-06-19"
     * @return Calendar representation of the date
     */
    public static Calendar parseCalendar(String dateToFormat) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        //Always to be shown in European / Danish time
        sdf.setTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));

        Date releaseDate;

        try {

            // Parsing "2013-06-19" in Copenhagen gives that day's local midnight. Formatting it
            // with a formatter in another time zone could show the previous day.
            releaseDate = sdf.parse(dateToFormat);

        } catch (ParseException e) {
            L.error(TAG, e.getMessage(), e);
            // The parse error is logged and then rethrown unchecked, so callers get no null result
            // and must be given valid input.
            throw new RuntimeException(e);
        }

        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));
        cal.setTime(releaseDate);

        return cal;

    }

    /**
     * Get yesterday date in ISO format. Example: "2013-06-18".
     *
     * @return the date
     */
    public static String getYesterday() {

        Calendar calendar = Calendar.getInstance();

        // Subtracting one day on a Calendar handles month and year rollover, so 2013-03-01 becomes
        // 2013-02-28.
        calendar.add(Calendar.DATE, -1);

        Date curr_date = calendar.getTime();

        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        return fmt.format(curr_date);

    }

    /**
     * Parses incoming date and pattern in German and outputs it in the default locale.
     * @param convertFrom date string to format
     * @param format pattern string (eg. dd/mm)
     * @return String with formatted date
     */
    public static String parseGermanDate(String convertFrom, String format) {

        String result = null;

        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.GERMAN);

        sdf.setTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));

        try {

            Date date = sdf.parse(convertFrom);

            // Formatted in Copenhagen as well, so the parsed day is kept in any device zone.
            sdf = new SimpleDateFormat(format, Locale.getDefault());

            sdf.setTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));

            result = sdf.format(date);

        } catch (ParseException e) {
            L.error(TAG, e.getMessage(), e);
        }

        // Returns null when the input cannot be parsed.
        return result;

    }

    /**
     * This method take a locale string and parse the localeString to a java locale and format the date according to that locale.
     * @param convertedFrom String of the sc-api format eg:("2016-10-22")
     * @param format String with the date format eg:("EEEE dd/mm")
     * @param localeString Name of the java locale
     * @return String the formatted date according to the given local.
     */

    public static String formatDateForLocale(String convertedFrom, final String format, final String localeString) {
        Locale locale = null;
        if (localeString != null && localeString.length() > 0) {
            Locale[] locales = Locale.getAvailableLocales();
            for (Locale l : locales) {
                String localeStr = l.toString();
                // The match is exact against Locale.toString(), so "da_DK" matches but "da-DK"
                // does not.
                if (localeStr.equals(localeString)) {
                    locale = l;
                    break;
                }
            }
            if (locale == null) {
                // Lists every available locale to help diagnose a localeString that did not match.
                L.warn(TAG, "Available locales: " + Arrays.toString(Locale.getAvailableLocales()));
            }
        }
        if (locale == null) {
            // A null, empty or unmatched localeString falls back to the device locale.
            locale = Locale.getDefault();
        }
        return formatDateWithLocale(convertedFrom, format, locale);
    }

    /**
     * Get tommorrow date in ISO format. Example: "2013-06-20".
     *
     * @return the date
     */
    public static String getTomorrow() {

        Calendar calendar = Calendar.getInstance();

        calendar.add(Calendar.DATE, 1);

        Date curr_date = calendar.getTime();

        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        return fmt.format(curr_date);

    }

    /**
     * Returns a string representation of a date far in the future.
     * @return string representation of a date far in the future.
     */
    public static String getFarFutureDate() {
        // A fixed sentinel date in the same yyyy-MM-dd form, so it sorts after any real date when
        // dates are compared as strings.
        return "9999-12-31";
    }

}
