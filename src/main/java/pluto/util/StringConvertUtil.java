package pluto.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;
import java.util.function.Function;

import freemarker20.template.SimpleHash;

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

	public static void ConvertString(StringBuffer buffer, String source, SimpleHash values, String start, String end,
			boolean emptyForUnknown, boolean escapeQuote) {
		convert(buffer, source, values::getAsString, start, end, emptyForUnknown, escapeQuote);
	}

	/** A "#P#:NAME=value|NAME=value" mapping into the hash. */
	public static void ConvertStringToSimpleHash(SimpleHash hash, String mapping) {
		for (String pair : mapping.substring(4).split("\\|")) {
			int idx = pair.indexOf('=');
			if (idx > 0) {
				hash.put(pair.substring(0, idx), pair.substring(idx + 1));
			}
		}
	}

	public static String exToString(Throwable thw) {
		StringWriter out = new StringWriter();
		thw.printStackTrace(new PrintWriter(out));
		return out.toString();
	}

	public static String exToString(String name, Throwable thw) {
		return name + " " + exToString(thw);
	}

	/** The same with each key's value from values, null for an unknown key. */
	public static void convert(StringBuffer buffer, String source, Function<String, String> values, String start,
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
