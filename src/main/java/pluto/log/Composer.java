package pluto.log;

import java.util.Properties;

/**
 * The one shared result record: a sender fills it under getLock() and hands it to SmtpLogger.
 */
public class Composer {
	private static final Composer INSTANCE = new Composer();
	private final Properties record = new Properties();

	public static Composer getComposerInstance() {
		return INSTANCE;
	}

	public Object getLock() {
		return this;
	}

	/** A null value clears the field. */
	public void setProperty(String key, String value) {
		if (value == null) {
			record.remove(key);
		} else {
			record.setProperty(key, value);
		}
	}

	public String getProperty(String key) {
		return record.getProperty(key, "");
	}
}
