package venus.spool.common.parser;

import pluto.config.eMsSystem;
import pluto.util.Cal;

/**
 * One spool line: the fixed fields below, separated by '|', then the member's mapping columns.
 * SEND_TYPE|POST_ID|MEMBER_ID|MEMBER_NAME|TOKEN|DOMAIN|STEP|LIST_TABLE|LIMIT_DATE|SECURE|P1|P2|P3|P4|MAPPING...
 * TOKEN is the address or phone number, DOMAIN the mail domain, STEP the send try (0 first),
 * LIMIT_DATE the last day (yyyyMMdd) a retry may go out, P1 to P4 named properties as NAME=value.
 * Every writer of a line uses compose().
 */
public class SpoolAnalyzer {
	public static final String DELIM = "|";
	public static final String ENTRY_DELIM = "<*>";
	private static final int SEND_TYPE = 0, POST_ID = 1, MEMBER_ID = 2, MEMBER_NAME = 3, TOKEN = 4, DOMAIN = 5,
			STEP = 6, LIST_TABLE = 7, LIMIT_DATE = 8, SECURE = 9, PROPERTY = 10, FIXED = 14;
	/** The last step that a retry line may take. */
	private static final int MAX_STEP = Integer.parseInt(eMsSystem.getProperty("spool.max.step", "3"));

	private final String[] fields = new String[FIXED];
	private String mapping = "";

	public static SpoolAnalyzer getSpoolAnalyzer() {
		return new SpoolAnalyzer();
	}

	public void parse(String line) {
		String[] values = line.split("\\" + DELIM, -1);
		if (values.length < FIXED) {
			throw new IllegalArgumentException("SPOOL SYNTAX ERROR: " + line);
		}
		System.arraycopy(values, 0, fields, 0, FIXED);
		int idx = 0;
		for (int i = 0; i < FIXED; i++) {
			idx = line.indexOf(DELIM, idx) + 1;
		}
		mapping = values.length == FIXED ? "" : line.substring(idx);
	}

	/** Empties the fields for a new line. */
	public void clear() {
		java.util.Arrays.fill(fields, "");
		fields[STEP] = "0";
		mapping = "";
	}

	public String compose() {
		StringBuilder line = new StringBuilder(256);
		for (int i = 0; i < FIXED; i++) {
			line.append(i > 0 ? DELIM : "").append(fields[i] == null ? "" : fields[i]);
		}
		return mapping.length() > 0 ? line.append(DELIM).append(mapping).toString() : line.toString();
	}

	/** The line to send as one recipient on its own. */
	public String composeSingleRcptSend() {
		return compose();
	}

	/** The domain of a line, or of the first line of a "<*>" entry, without a full parse; null when it has none. */
	public String pickupDomain(String line) {
		int end = line.indexOf(ENTRY_DELIM);
		String[] values = (end < 0 ? line : line.substring(0, end)).split("\\" + DELIM, FIXED + 1);
		return values.length < FIXED || values[DOMAIN].trim().length() == 0 ? null : values[DOMAIN].trim().toLowerCase();
	}

	/** Whether a retry of this line may still go out: its step within spool.max.step and its day not past. */
	public boolean isNextSpoolValid() {
		String limit = fields[LIMIT_DATE];
		return getIntStep() <= MAX_STEP && (limit == null || limit.length() == 0 || Cal.getDayDate().compareTo(limit) <= 0);
	}

	public String getProperty(String name) {
		for (int i = PROPERTY; i < FIXED; i++) {
			if (fields[i] != null && fields[i].startsWith(name + "=")) {
				return fields[i].substring(name.length() + 1);
			}
		}
		return null;
	}

	public void setProperty(String name, String value) {
		for (int i = PROPERTY; i < FIXED; i++) {
			if (fields[i] == null || fields[i].length() == 0 || fields[i].startsWith(name + "=")) {
				fields[i] = name + "=" + value;
				return;
			}
		}
		throw new IllegalStateException("NO ROOM FOR PROPERTY " + name);
	}

	public String getSendType() { return fields[SEND_TYPE]; }
	public String getPostID() { return fields[POST_ID]; }
	public String getMemberID() { return fields[MEMBER_ID]; }
	public String getMemberName() { return fields[MEMBER_NAME]; }
	public String getTokenID() { return fields[TOKEN]; }
	public String getDomain() { return fields[DOMAIN]; }
	public String getStep() { return fields[STEP]; }
	public int getIntStep() { return Integer.parseInt(fields[STEP]); }
	public String getListTable() { return fields[LIST_TABLE]; }
	public String getLimitDate() { return fields[LIMIT_DATE]; }
	public String getSecureFlag() { return fields[SECURE]; }
	public String getMapping() { return mapping; }

	public void setSendType(String v) { fields[SEND_TYPE] = v; }
	public void setPostID(String v) { fields[POST_ID] = v; }
	public void setMemberID(String v) { fields[MEMBER_ID] = v; }
	public void setMemberName(String v) { fields[MEMBER_NAME] = v; }
	/** Sets the token and, for an address, its domain. */
	public void setTokenID(String v) {
		fields[TOKEN] = v;
		fields[DOMAIN] = v.indexOf('@') < 0 ? "" : v.substring(v.indexOf('@') + 1).toLowerCase();
	}
	/** The domain of a line that has no address: the channel ("sms", "push", ...) whose pool takes it. */
	public void setDomain(String v) { fields[DOMAIN] = v; }
	public void setStep(int step) { fields[STEP] = String.valueOf(step); }
	public void setListTable(String v) { fields[LIST_TABLE] = v; }
	public void setLimitDate(Object v) { fields[LIMIT_DATE] = String.valueOf(v); }
	public void setSecureFlag(String v) { fields[SECURE] = v; }
	public void setMapping(String v) { mapping = v; }
}
