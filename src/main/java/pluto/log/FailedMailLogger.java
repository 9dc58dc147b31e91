package pluto.log;

import pluto.util.Cal;

/** Failed SMTP connections and steps, one line each. */
public class FailedMailLogger {
	public static void put(String line) {
		LogFiles.append("failed_mail.log", Cal.getDate() + " " + line);
	}
}
