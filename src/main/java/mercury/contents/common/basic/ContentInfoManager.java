package mercury.contents.common.basic;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The contents by post id: registered ones are kept in memory, and saved ones in their content
 * file, where a later run finds them again.
 */
public class ContentInfoManager {
	private static final Logger log = LoggerFactory.getLogger(ContentInfoManager.class);
	private static final ConcurrentHashMap<String, ContentInfo> CONTENTS = new ConcurrentHashMap<String, ContentInfo>();

	public static void registContentInfo(ContentInfo contentInfo) throws Exception {
		putContentInfo(contentInfo, true);
		CONTENTS.put(contentInfo.getPostID(), contentInfo);
	}

	/** Saves the content to its file; an existing file is kept unless overwrite. */
	public static void putContentInfo(ContentInfo contentInfo, boolean overwrite) throws Exception {
		File file = new File(contentInfo.getContentInfoPath());
		if (file.exists() && !overwrite) {
			return;
		}
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			contentInfo.getScheduleInfo().store(out, "content info");
		}
	}

	/** The content of the post, read from its file when not in memory; null when none. */
	public static ContentInfo getContentInfo(String postId) {
		ContentInfo contentInfo = CONTENTS.get(postId);
		Properties prop = new Properties();
		prop.setProperty("POST_ID", postId);
		File file = new File(new ContentInfo(prop).getContentInfoPath());
		if (contentInfo == null && file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				prop.load(in);
				contentInfo = new ContentInfo(prop);
				CONTENTS.put(postId, contentInfo);
			} catch (Exception e) {
				log.error(file.getPath(), e);
			}
		}
		return contentInfo;
	}

	public static boolean checkContentInfo(String postId) {
		return getContentInfo(postId) != null;
	}
}
