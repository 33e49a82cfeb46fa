package com.altaro.quranpak;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates feeds give: RFC 822 (with or without the day name and seconds) and ISO 8601.
 */
public final class DateParser {
    private static final String[] FORMATS = {
        "EEE, d MMM yyyy HH:mm:ss Z",
        "EEE, d MMM yyyy HH:mm:ss zzz",
        "d MMM yyyy HH:mm:ss zzz",
        "EEE, d MMM yyyy HH:mm zzz",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd",
    };

    /**
     * @return The date, or null when the text is in none of the formats.
     */
    public static Date parse(String text) {
        if (text != null) {
            for (String format : FORMATS) {
                try {
                    return new SimpleDateFormat(format, Locale.US).parse(text.trim());
                } catch (ParseException ex) {
                    // Try the next format.
                }
            }
        }
        return null;
    }
}
