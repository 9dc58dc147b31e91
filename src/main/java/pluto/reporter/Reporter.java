package pluto.reporter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.log.LogFiles;
import pluto.util.Cal;

/**
 * Error reports of the tasks: to the program's log and, one line each, to log.dir/report.log.
 */
public class Reporter {
	private static final Logger log = LoggerFactory.getLogger(Reporter.class);

	public static void report(String id, String name, String key, Throwable thw) {
		log.error("REPORT " + key + " [" + id + "] " + name, thw);
		LogFiles.append("report.log", Cal.getDate() + " " + key + " [" + id + "] " + name + " " + thw);
	}
}
