package pluto.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.eMsSystem;

/**
 * The log files under the settings' log.dir; each line is appended with the file opened anew, so
 * that a reader may move a file away at any time.
 */
public class LogFiles {
	private static final Logger log = LoggerFactory.getLogger(LogFiles.class);

	public static File get(String name) {
		File dir = new File(eMsSystem.getProperty("log.dir", "logs"));
		dir.mkdirs();
		return new File(dir, name);
	}

	public static synchronized void append(String name, String line) {
		try (OutputStream out = new FileOutputStream(get(name), true)) {
			out.write(line.concat("\n").getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			log.error(name + " " + line, e);
		}
	}
}
