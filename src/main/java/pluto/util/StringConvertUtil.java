package pluto.util;

import java.util.Properties;
import java.util.function.Function;

public class StringConvertUtil {

	/**
	 * Appends source to buffer with each start-KEY-end filled from values. A key that values lack
	 * becomes "" with emptyForUnknown, and stays as written without it; with escapeQuote each '
	 * of a value is doubled, as SQL text wants.
	 */
	public static void ConvertString(StringBuffer buffer, String source, Properties values, String start, String end,
			boolean emptyForUnknown, boolean escapeQuote) {
		convert(buffer, source, values::getProperty, start, end, emptyForUnknown, escapeQuote);
	}

	private static void convert(StringBuffer buffer, String source, Function<String, String> values, String start,
			String end, boolean emptyForUnknown, boolean escapeQuote) {
		if (source == null) {
			return;
		}
		int from = 0;
		int idx;
		while ((idx = source.indexOf(start, from)) >= 0) {
			int close = source.indexOf(end, idx + start.length());
			if (close < 0) {
				break;
			}
			buffer.append(source, from, idx);
			String value = values.apply(source.substring(idx + start.length(), close));
			if (value != null) {
				buffer.append(escapeQuote ? value.replace("'", "''") : value);
			} else if (!emptyForUnknown) {
				buffer.append(source, idx, close + end.length());
			}
			from = close + end.length();
		}
		buffer.append(source.substring(from));
	}
}
