package pluto.util.convert;

/**
 * Escapes the result log's field delimiter, line ends and its own escape character inside a
 * value, so that each result stays one line of DELIM-separated fields.
 */
public class DelimConvertor {
	public static final char DELIM = '|';

	public static void encodeToBuffer(StringBuffer buffer, String value) {
		if (value == null) {
			return;
		}
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '\\': buffer.append("\\\\"); break;
				case DELIM: buffer.append("\\d"); break;
				case '\n': buffer.append("\\n"); break;
				case '\r': buffer.append("\\r"); break;
				default: buffer.append(c);
			}
		}
	}

	public static String decode(String value) {
		StringBuilder out = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c != '\\' || i + 1 == value.length()) {
				out.append(c);
				continue;
			}
			char next = value.charAt(++i);
			out.append(next == 'd' ? DELIM : next == 'n' ? '\n' : next == 'r' ? '\r' : next);
		}
		return out.toString();
	}
}
