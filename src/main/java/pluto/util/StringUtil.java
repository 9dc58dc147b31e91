package pluto.util;

public class StringUtil {

	/** The lowercased domain of an address, null without '@'. */
	public static String getDomain(String address) {
		int idx = address == null ? -1 : address.lastIndexOf('@');
		return idx < 0 ? null : address.substring(idx + 1).trim().toLowerCase();
	}

	public static boolean isNull(String value) {
		return value == null || value.trim().length() == 0;
	}

	public static String trimNull(StringBuffer value) {
		return value == null ? "" : value.toString().trim();
	}

	/** Splits at each delim, keeping empty pieces. */
	public static String[] split(String value, String delim) {
		return value.split(java.util.regex.Pattern.quote(delim), -1);
	}
}
