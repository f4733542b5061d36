package com.jalrivel.app043;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the dates found in podcast feeds and tags: RFC 822 (RSS pubDate, with or without the
 * weekday and the seconds, zones such as GMT, EST or +0000), ISO 8601 / Atom ("2003-06-10T04:00:00Z",
 * with or without milliseconds and an offset such as +02:00), a plain date "2003-06-10" and a bare
 * year "2003".
 */
public final class DateParser {
  private static final String[] FORMATS = {
      "EEE, d MMM yyyy HH:mm:ss z",
      "EEE, d MMM yyyy HH:mm z",
      "d MMM yyyy HH:mm:ss z",
      "d MMM yyyy HH:mm z",
      "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
      "yyyy-MM-dd'T'HH:mm:ssZ",
      "yyyy-MM-dd'T'HH:mm:ss",
      "yyyy-MM-dd",
      "yyyy",
  };

  private DateParser() {
  }

  /** The date the text stands for, or null when it is null or matches none of the formats in full. */
  public static Date parse(String text) {
    if (text == null) return null;
    String s = text.trim();
    // ISO 8601 zones ("Z", "+02:00") are rewritten as RFC 822 ones ("+0000", "+0200") for "Z",
    // which every Android version parses (the "X" letter needs API 24).
    if (s.indexOf('T') > 0) {
      if (s.endsWith("Z")) {
        s = s.substring(0, s.length() - 1) + "+0000";
      } else if (s.matches(".*[+-]\\d\\d:\\d\\d$")) {
        s = s.substring(0, s.length() - 3) + s.substring(s.length() - 2);
      }
    }
    for (String format : FORMATS) {
      ParsePosition position = new ParsePosition(0);
      Date date = new SimpleDateFormat(format, Locale.US).parse(s, position);
      // A format that reads only the start of the text (the year of a full date, say) does not count.
      if (date != null && position.getIndex() == s.length()) {
        return date;
      }
    }
    return null;
  }
}
