package venus.spool.common.parser;

import java.util.Map;
import java.util.regex.Pattern;

import freemarker20.template.SimpleHash;

/**
 * Puts a member's mapping columns into the member hash under the names of the mapping header.
 */
public class SpoolHashParser {
	private String delim;

	public SpoolHashParser(String delim) {
		this.delim = delim;
	}

	public void setDelim(Object delim) {
		this.delim = String.valueOf(delim);
	}

	/** The defaults first, then each column under its header key. */
	public void parse(SimpleHash hash, String mapping, Object headerKeys, Object defaults) {
		if (defaults != null) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) defaults).entrySet()) {
				hash.put(String.valueOf(e.getKey()), e.getValue());
			}
		}
		String[] keys = (String[]) headerKeys;
		String[] values = mapping.split(Pattern.quote(delim), -1);
		for (int i = 0; i < keys.length && i < values.length; i++) {
			hash.put(keys[i], values[i]);
		}
	}

	/** A SERIAL_MAPPING value, NAME=value pairs separated by the serial delimiter. */
	public void parseSerialMapping(SimpleHash hash, String serial, Object serialDelim) {
		for (String pair : serial.split(Pattern.quote(String.valueOf(serialDelim)))) {
			int idx = pair.indexOf('=');
			if (idx > 0) {
				hash.put(pair.substring(0, idx), pair.substring(idx + 1));
			}
		}
	}
}
