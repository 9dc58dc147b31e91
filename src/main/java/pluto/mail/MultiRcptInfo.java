package pluto.mail;

/**
 * The spool lines of one domain waiting to be sent together.
 */
public class MultiRcptInfo {
	public static final String ENTRY_DELIM = "<*>";

	private String domain = null;

	private StringBuilder lines = new StringBuilder();

	private int count = 0;

	MultiRcptInfo(String domain) {
		this.domain = domain;
	}

	public String getDomain() {
		return domain;
	}

	/** Adds a line and returns how many are waiting. */
	synchronized int add(String spool) {
		if (count > 0) {
			lines.append(ENTRY_DELIM);
		}
		lines.append(spool);
		return ++count;
	}

	/** The waiting lines joined by "<*>", which are then cleared; null when none wait. */
	public synchronized String getResult() {
		if (count == 0) {
			return null;
		}
		String result = lines.toString();
		lines.setLength(0);
		count = 0;
		return result;
	}
}
