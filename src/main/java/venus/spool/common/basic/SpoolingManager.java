package venus.spool.common.basic;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import pluto.config.eMsSystem;
import venus.spool.common.parser.SpoolAnalyzer;

/**
 * The retry queue: spool lines to send again, one file per post id, spool.dir/queue/POST_ID.que,
 * which the queue retry sends read back.
 */
public class SpoolingManager {

	public static File getQueueFile(String postId) {
		File dir = new File(eMsSystem.getProperty("spool.dir", "spool"), "queue");
		dir.mkdirs();
		return new File(dir, postId + ".que");
	}

	public static synchronized void registSpool(String line) throws Exception {
		SpoolAnalyzer analyzer = SpoolAnalyzer.getSpoolAnalyzer();
		analyzer.parse(line);
		try (OutputStream out = new FileOutputStream(getQueueFile(analyzer.getPostID()), true)) {
			out.write(line.concat("\n").getBytes(StandardCharsets.UTF_8));
		}
	}
}
