package pluto.log;

import pluto.util.Cal;

/** Spool lines that could not be sent, with the reason. */
public class ErrorSpoolLogger {
	public static void put(String line) {
		LogFiles.append("error_spool.log", Cal.getDate() + " " + line);
	}
}
