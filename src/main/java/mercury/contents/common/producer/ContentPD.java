package mercury.contents.common.producer;

import java.util.Properties;

import mercury.contents.common.basic.ContentInfo;
import mercury.contents.common.basic.ContentInfoManager;

/**
 * Makes a post's content from a task's properties (SUBJECT, FROM_NAME, FROM_EMAIL, RETURN_PATH,
 * CONTENT as text or file://path, CONTENT_TYPE, CHANNEL_TYPE, SEND_STATE, ...) and saves it.
 */
public class ContentPD {
	private ContentInfo contentInfo = null;

	public void process(Properties prop) throws Exception {
		Properties schedule = new Properties();
		schedule.putAll(prop);
		contentInfo = new ContentInfo(schedule);
		ContentInfoManager.putContentInfo(contentInfo, true);
	}

	public ContentInfo getContentInfo() {
		return contentInfo;
	}
}
