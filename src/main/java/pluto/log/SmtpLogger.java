package pluto.log;

import java.util.Properties;

import pluto.util.convert.DelimConvertor;

/**
 * The result log (log.dir/result.log): one line per result, the fields of RESULT_FIELDS in order,
 * separated by DelimConvertor.DELIM. M_ID comes escaped from its writer; the rest is escaped here.
 */
public class SmtpLogger {
	public static final String RESULT_LOG = "result.log";
	public static final String[] RESULT_FIELDS = { "STYPE", "T_TYPE", "T_CODE", "POST_ID", "M_ID", "STEP", "T_DATE",
			"MX_RECORD", "DELAY", "TOKEN_ID", "DOMAIN", "WORKER", "LIST_TABLE", "ETC_LOG", "MGS_SEQ" };

	public static void put(Composer composer) {
		StringBuffer line = new StringBuffer(256);
		for (int i = 0; i < RESULT_FIELDS.length; i++) {
			if (i > 0) {
				line.append(DelimConvertor.DELIM);
			}
			if ("M_ID".equals(RESULT_FIELDS[i])) {
				line.append(composer.getProperty("M_ID"));
			} else {
				DelimConvertor.encodeToBuffer(line, composer.getProperty(RESULT_FIELDS[i]));
			}
		}
		LogFiles.append(RESULT_LOG, line.toString());
	}

	/** The fields of one result line. */
	public static Properties parse(String line) {
		Properties prop = new Properties();
		String[] values = line.split("\\" + DelimConvertor.DELIM, -1);
		for (int i = 0; i < RESULT_FIELDS.length && i < values.length; i++) {
			prop.setProperty(RESULT_FIELDS[i], DelimConvertor.decode(values[i]));
		}
		return prop;
	}
}
