package pluto.mail.mx;

import java.net.Inet4Address;
import java.net.InetAddress;

/**
 * IPv4 addresses as int, first octet in the high byte: 127.0.0.1 is 0x7F000001.
 */
public class LookupUtil {
	public static String getIntIPToString(int ip) {
		return ((ip >>> 24) & 0xFF) + "." + ((ip >>> 16) & 0xFF) + "." + ((ip >>> 8) & 0xFF) + "." + (ip & 0xFF);
	}

	/** The int of an IPv4 address; -1 for any other address. */
	public static int getIPToInt(InetAddress addr) {
		if (!(addr instanceof Inet4Address)) {
			return -1;
		}
		byte[] b = addr.getAddress();
		return ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
	}

	/** The int of a dotted IPv4 text such as "127.0.0.1"; NumberFormatException for other text. */
	public static int getStringToIntIP(String ip) {
		String[] part = ip.trim().split("\\.", -1);
		if (part.length != 4) {
			throw new NumberFormatException("not an IPv4 address: " + ip);
		}
		int value = 0;
		for (String p : part) {
			int octet = Integer.parseInt(p);
			if (octet < 0 || octet > 255) {
				throw new NumberFormatException("not an IPv4 address: " + ip);
			}
			value = (value << 8) | octet;
		}
		return value;
	}
}
