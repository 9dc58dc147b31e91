package pluto.lang;

import pluto.config.eMsSystem;

/**
 * The send settings, read from the settings once, when this class is first used.
 */
public class eMsLocale {
	public static int TIMEOUT_CONNECT = intValue("smtp.timeout.connect", 10000);
	public static int TIMEOUT_INIT = intValue("smtp.timeout.init", 30000);
	public static int TIMEOUT_HELO = intValue("smtp.timeout.helo", 30000);
	public static int TIMEOUT_MAILFROM = intValue("smtp.timeout.mailfrom", 30000);
	public static int TIMEOUT_RCPT = intValue("smtp.timeout.rcpt", 30000);
	public static int TIMEOUT_DATAINIT = intValue("smtp.timeout.datainit", 30000);
	public static int TIMEOUT_DATABLOCK = intValue("smtp.timeout.datablock", 60000);
	public static int TIMEOUT_RSET = intValue("smtp.timeout.rset", 30000);

	/** HELO names; the first is used. */
	public static String[] SMTP_LOCAL_HOST = eMsSystem.getProperty("smtp.local.host", "localhost").split(",");
	/** Connect and greeting failures tried past the first, per session. */
	public static int SMTP_CONNECT_TRY_LIMIT = intValue("smtp.connect.try.limit", 2);
	public static int SMTP_INIT_TRY_LIMIT = intValue("smtp.init.try.limit", 2);
	/** Messages sent over one connection with RSET before a new connection. */
	public static int SMTP_REST_LIMIT = intValue("smtp.rset.limit", 10);
	/** Domains that get HELO again after RSET, led by a space so that the callers' indexOf(domain) > 0 finds the first too. */
	public static String RSET_HELO_RESEND_DOMAIN = " " + eMsSystem.getProperty("smtp.rset.helo.resend.domain", "");

	/** The charset of the SMTP dialogue's bytes, of the MIME parts, of local files. */
	public static String MAIL_BASE_CHAR_SET = eMsSystem.getProperty("mail.base.charset", "UTF-8");
	public static String MAIL_MIME_CHAR_SET = eMsSystem.getProperty("mail.mime.charset", "UTF-8");
	public static String FILE_SYSTEM_IN_CHAR_SET = eMsSystem.getProperty("file.charset", "UTF-8");
	/** Content-Transfer-Encoding of the body: 1 base64, 2 quoted-printable, any other 8bit. */
	public static short MAIL_ENC_TYPE = (short) intValue("mail.enc.type", 1);
	/** Header lines added to every message, separated by new lines. */
	public static String DEFAULT_HEADER = eMsSystem.getProperty("mail.default.header", "");

	/** Relay mode: every session goes to the relay host at MGS_PORT, which reaches the target. */
	public static boolean MGS_FLAG = Boolean.parseBoolean(eMsSystem.getProperty("mgs.flag", "false"));
	public static String MGS_PORT = eMsSystem.getProperty("mgs.port", "2525");
	public static String MGS_SEQ_HEADER = eMsSystem.getProperty("mgs.seq.header", "X-MGS-SEQ: ");

	public static long OUT_OF_MEMORY_ERROR_INTERVAL = intValue("oom.interval", 1000);
	public static ThreadGroup EMS_ROOT_THREAD_GROUP = new ThreadGroup("EMS_ROOT");

	private static int intValue(String key, int def) {
		return Integer.parseInt(eMsSystem.getProperty(key, String.valueOf(def)).trim());
	}
}
