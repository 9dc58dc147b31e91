/*
 * Reads the spool files given to init, in list order, as one stream of UTF-8 lines that next hands
 * out until it returns null. init only checks that each file exists; next opens each file lazily,
 * takes it off the list, and closes it once it is exhausted.
 */
package venus.spool.common.popper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Reads a post's spool files, under the spool directory, one line after another.
 */
public class Popper {
	private final List<File> files = new ArrayList<File>();
	private BufferedReader reader = null;
	private Properties taskProp = null;

	public static Popper getInstance() {
		return new Popper();
	}

	public void setTaskProp(Properties prop) {
		taskProp = prop;
	}

	public void init(Object directory, List names) throws NoSpoolFileException {
		files.clear();
		for (Object name : names) {
			File file = new File(String.valueOf(directory), String.valueOf(name));
			if (!file.exists()) {
				throw new NoSpoolFileException("NO SPOOL FILE " + file.getPath());
			}
			files.add(file);
		}
		// An empty names list fails too; the message shows POST_ID only when setTaskProp ran
		// before.
		if (files.isEmpty()) {
			throw new NoSpoolFileException("NO SPOOL FILE FOR " + (taskProp == null ? "" : taskProp.getProperty("POST_ID")));
		}
	}

	/** The next line, null after the last line of the last file. */
	public Object next() throws IOException {
		while (true) {
			if (reader == null) {
				if (files.isEmpty()) {
					return null;
				}
				reader = Files.newBufferedReader(files.remove(0).toPath(), StandardCharsets.UTF_8);
			}
			String line = reader.readLine();
			if (line != null) {
				return line;
			}
			// An empty file gives no line, so the loop goes on to the next file.
			reader.close();
			reader = null;
		}
	}
}
