/*
 * Tries a fixed list of patterns in order and returns the first date whose pattern consumes the
 * whole trimmed text.
 */
package com.mivorio.dev459376.app653025;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the dates found in feeds and ID3 tags: RFC 822 (RSS pubDate), ISO 8601 and plain years.
 * Returns null for text it cannot read.
 */
public class DateParser {
	private static final String[] FORMATS = {
		"EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss zzz", "EEE, d MMM yyyy HH:mm Z",
		"d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
		"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy-MM", "yyyy"
	};

	public static Date parse(String text) {
		if(text == null) return null;
		String s = text.trim();
		// ISO zones "Z" and "+01:00" are rewritten to "+0000" and "+0100" for SimpleDateFormat.
		if(s.length() > 10 && s.charAt(10) == 'T') {
			s = s.replaceAll("Z$", "+0000").replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2");
		}
		for(String format : FORMATS) {
			// Built per pattern and per call because SimpleDateFormat keeps mutable state;
			// Locale.US keeps English month and day names readable on any device.
			SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
			parser.setLenient(false);
			try {
				ParsePosition pos = new ParsePosition(0);
				Date date = parser.parse(s, pos);
				// Checking the index rejects prefix matches, so text with trailing characters
				// falls through to later patterns or to null.
				if(date != null && pos.getIndex() == s.length()) return date;
			} catch(IllegalArgumentException e) {
			}
		}
		return null;
	}
}
