package pluto.common.log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.db.ConnectionPool;
import pluto.log.LogFiles;
import pluto.log.SmtpLogger;
import pluto.schedule.Task;
import pluto.util.Cal;

/**
 * A task that takes the result log that SmtpLogger wrote, moving it aside so that new results go
 * to a new file, and hands each of its lines to update() as a Properties of the result fields.
 */
public abstract class LogUpdatorImpl extends Task {
	private static final Logger log = LoggerFactory.getLogger(LogUpdatorImpl.class);

	protected LogUpdatorImpl() {
	}

	public abstract String update(Object record) throws Exception;

	/** Runs each statement of the list with the record's values as its ${NAME} parameters. */
	protected void executeUpdateList(List queries, Object record) throws Exception {
		ConnectionPool.executeUpdateList(queries, (Map) record);
	}

	protected void execute() throws Exception {
		File current = LogFiles.get(SmtpLogger.RESULT_LOG);
		if (current.exists()) {
			current.renameTo(LogFiles.get(SmtpLogger.RESULT_LOG + "." + Cal.getSerialDate()));
		}
		File[] taken = current.getParentFile().listFiles((dir, name) -> name.startsWith(SmtpLogger.RESULT_LOG + "."));
		java.util.Arrays.sort(taken);
		for (File file : taken) {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				if (line.length() == 0) {
					continue;
				}
				try {
					log.debug("{} {} => {}", getName(), line, update(SmtpLogger.parse(line)));
				} catch (Exception e) {
					log.error(getName() + " " + line, e);
				}
			}
			file.delete();
		}
	}
}
