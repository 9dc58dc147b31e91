/*
 * Holds the program's settings as one shared Properties read from a file. load builds a fresh set
 * and only then swaps it in, so a failed read leaves the previous settings in place.
 */
package pluto.config;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * The program's settings, read once from the settings file that the start names.
 */
public class eMsSystem {
	private static Properties SYSTEM_PROPERTY = new Properties();

	public static synchronized void load(String file) throws Exception {
		Properties prop = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			prop.load(in);
		}
		SYSTEM_PROPERTY = prop;
	}

	/**
	 * Returns the shared object itself, so any change made through it is seen by every later
	 * getProperty until the next load.
	 */
	public static Properties getProperties() {
		return SYSTEM_PROPERTY;
	}

	public static String getProperty(String key) {
		return SYSTEM_PROPERTY.getProperty(key);
	}

	public static String getProperty(String key, String def) {
		return SYSTEM_PROPERTY.getProperty(key, def);
	}
}
