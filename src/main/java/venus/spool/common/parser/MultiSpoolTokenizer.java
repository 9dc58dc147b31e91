package venus.spool.common.parser;

/**
 * The spool lines of one entry, joined by the entry delimiter ("<*>"), all of one domain.
 */
public class MultiSpoolTokenizer {
	private final String delim;
	private String[] tokens = new String[0];
	private int next = 0;
	private String domain = null;

	public MultiSpoolTokenizer(String delim) {
		this.delim = delim;
	}

	public void parse(String entry) {
		tokens = entry.split(java.util.regex.Pattern.quote(delim));
		next = 0;
		domain = SpoolAnalyzer.getSpoolAnalyzer().pickupDomain(entry);
	}

	public boolean hasMoreTokens() {
		return next < tokens.length;
	}

	public String nextToken() {
		return tokens[next++];
	}

	/** The domain of the entry's first line. */
	public String getDomain() {
		return domain;
	}
}
