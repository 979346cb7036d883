/*
 * Stands in for the maker's common module (api.common.amfscp): strict date parsing and formatting.
 */
package api.common.amfscp.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateUtil {

	public static Date parseDate(String date, String pattern) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setLenient(false);
		ParsePosition position = new ParsePosition(0);
		Date parsed = date == null ? null : format.parse(date, position);
		if (parsed == null || position.getIndex() != date.length()) {
			throw new ParseException("Unparseable date: \"" + date + "\"", position.getErrorIndex());
		}
		return parsed;
	}

	public static String formatDate(Date date, String pattern, TimeZone timeZone) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		if (timeZone != null) {
			format.setTimeZone(timeZone);
		}
		return format.format(date);
	}
}
