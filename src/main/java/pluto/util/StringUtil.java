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
}
