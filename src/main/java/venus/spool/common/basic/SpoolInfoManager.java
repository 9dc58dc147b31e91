package venus.spool.common.basic;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.eMsSystem;

/**
 * The spool infos by post id: registered ones are kept in memory and in their info file, so that a
 * later run finds them again.
 */
public class SpoolInfoManager {
	private static final Logger log = LoggerFactory.getLogger(SpoolInfoManager.class);
	private static final ConcurrentHashMap<String, SpoolInfo> INFOS = new ConcurrentHashMap<String, SpoolInfo>();

	public static void registSpoolInfo(SpoolInfo spoolInfo) throws Exception {
		new File(eMsSystem.getProperty("spool.dir", "spool")).mkdirs();
		try (OutputStream out = new FileOutputStream(spoolInfo.getSpoolInfoPath())) {
			spoolInfo.getProperties().store(out, "spool info");
		}
		INFOS.put(spoolInfo.getID(), spoolInfo);
	}

	/** The spool info of the post, read from its info file when not in memory; null when none. */
	public static SpoolInfo getSpoolInfo(String postId) {
		SpoolInfo spoolInfo = INFOS.get(postId);
		File file = new File(new SpoolInfo(postId, null).getSpoolInfoPath());
		if (spoolInfo == null && file.exists()) {
			Properties prop = new Properties();
			try (InputStream in = new FileInputStream(file)) {
				prop.load(in);
				spoolInfo = new SpoolInfo(prop);
				INFOS.put(postId, spoolInfo);
			} catch (Exception e) {
				log.error(file.getPath(), e);
			}
		}
		return spoolInfo;
	}

	public static boolean checkSpoolInfo(String postId) {
		return getSpoolInfo(postId) != null;
	}
}
