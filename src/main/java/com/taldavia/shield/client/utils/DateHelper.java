package com.taldavia.shield.client.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date formats of the server and of the history screen. The shared formats are not thread-safe;
 * they are used on the main thread, and getISO8601Time builds its own.
 */
public class DateHelper {

    /**
     * The single quotes make T and Z literal text. Z is not parsed as an offset, so the format's
     * zone must be set to UTC separately.
     */
    private static final String GMT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * The server's timestamps (last seen, created, updated), in UTC.
     */
    public static final DateFormat PARSE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * ISO-8601 in UTC, the form getISO8601Time writes; the fallback when PARSE_FORMAT fails.
     */
    public static final DateFormat PARSE_GMT_FORMAT = new SimpleDateFormat(GMT_PATTERN, Locale.US);

    /**
     * Time and day of a history point in local time, for example "14:05, 03 Mar".
     */
    public static final DateFormat DAY_FORMAT = new SimpleDateFormat("HH:mm, dd MMM", Locale.getDefault());

    static {
        // Without this, the phone's zone would apply and shift server times by its offset, e.g.
        // two hours under UTC+2. DAY_FORMAT stays local on purpose.
        PARSE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
        PARSE_GMT_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * The instant as ISO-8601 in UTC, for example "2016-03-01T12:00:00Z". Safe on any thread.
     */
    public static String getISO8601Time(long millis) {
        SimpleDateFormat format = new SimpleDateFormat(GMT_PATTERN, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
