package com.altalin.contentdownloadplugin.utils;

import com.altalin.contentdownloadplugin.models.within.Content;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Release and expiry dates of content, written like "2020-05-01T12:00:00+0000".
 */
public class ContentDateUtil {

    public static SimpleDateFormat getContentDateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Null for a null or unreadable date.
     */
    public static Date getDateFormatted(String date) {
        if (date == null) {
            return null;
        }
        try {
            return getContentDateFormat().parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Whole days from the date until now.
     */
    public static long getDateDifference(Date date) {
        return TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - date.getTime());
    }

    /**
     * Content without a readable release date counts as released.
     */
    public static boolean isReleased(Content content) {
        return getMillisRemaining(content) == 0;
    }

    public static long getMillisRemaining(Content content) {
        Date release = getDateFormatted(content.getReleaseDate());
        return release == null ? 0 : Math.max(0, release.getTime() - System.currentTimeMillis());
    }

    /**
     * True once the expiration date has passed; content without one never expires.
     */
    public static boolean isExpired(Content content) {
        Date expiry = getDateFormatted(content.getExpirationDate());
        return expiry != null && expiry.getTime() <= System.currentTimeMillis();
    }
}
