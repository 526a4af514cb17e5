package com.mivorio.dev476632.app473538;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the date forms feeds use: RFC 822 (with or without the weekday and seconds, zone as an
 * offset or a name) and ISO 8601. Returns null for anything else.
 */
public final class DateParser {
    private static final String[] FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss zzz", "EEE, d MMM yyyy HH:mm Z",
            "EEE, d MMM yyyy HH:mm zzz", "d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss zzz",
            "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"
    };

    public static Date parse(String text) {
        if (text == null) return null;
        String trimmed = text.trim();
        for (String format : FORMATS) {
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            parser.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = parser.parse(trimmed, position);
            if (date != null && position.getIndex() == trimmed.length()) return date;
        }
        return null;
    }
}
