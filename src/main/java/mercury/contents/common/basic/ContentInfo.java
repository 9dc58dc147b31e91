package mercury.contents.common.basic;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker20.template.SimpleHash;
import mercury.contents.common.body.SingleTonMailBody;
import mercury.contents.common.message.Message;
import mercury.contents.common.message.SimpleMessage;
import mercury.contents.common.parser.StringBodyParser;
import pluto.config.eMsSystem;
import pluto.lang.eMsLocale;

/**
 * A post's content: its schedule properties (POST_ID, CHANNEL_TYPE, SEND_STATE, SUBJECT,
 * FROM_NAME, FROM_EMAIL, RETURN_PATH, CONTENT as text or file://path, CONTENT_TYPE 1 text or
 * 2 html, ...), kept in content.dir/POST_ID.content. The member's values fill its ${...} by
 * FreeMarker.
 */
public class ContentInfo {
	private static final Configuration FREEMARKER = new Configuration(Configuration.VERSION_2_3_33);
	static {
		// an unknown ${KEY} becomes empty text, as in the rest of the program
		FREEMARKER.setClassicCompatible(true);
	}

	private final Properties scheduleInfo;
	private Template subject, fromName, content;

	public ContentInfo(Properties scheduleInfo) {
		this.scheduleInfo = scheduleInfo;
	}

	public String getPostID() {
		return scheduleInfo.getProperty("POST_ID");
	}

	public Properties getScheduleInfo() {
		return scheduleInfo;
	}

	/** RETURN_PATH, else the sender: FROM_EMAIL for mail, FROM_NUMBER for the other channels. */
	public String getReturnPath() {
		return scheduleInfo.getProperty("RETURN_PATH", scheduleInfo.getProperty(isMail() ? "FROM_EMAIL" : "FROM_NUMBER"));
	}

	public String getContentInfoPath() {
		return new File(eMsSystem.getProperty("content.dir", "content"), getPostID() + ".content").getPath();
	}

	/** Whether the post goes out by mail rather than to a queue table. */
	public boolean isMail() {
		return "EMAIL".equalsIgnoreCase(scheduleInfo.getProperty("CHANNEL_TYPE", "EMAIL"));
	}

	private synchronized void compile() throws Exception {
		if (content != null) {
			return;
		}
		String text = scheduleInfo.getProperty("CONTENT", "");
		if (text.startsWith("file://")) {
			text = new String(Files.readAllBytes(Paths.get(text.substring(7))), Charset.forName(eMsLocale.FILE_SYSTEM_IN_CHAR_SET));
		}
		subject = new Template("subject", new StringReader(scheduleInfo.getProperty("SUBJECT", "")), FREEMARKER);
		fromName = new Template("from", new StringReader(scheduleInfo.getProperty("FROM_NAME", "")), FREEMARKER);
		content = new Template(getPostID(), new StringReader(text), FREEMARKER);
	}

	private static String fill(Template template, SimpleHash hash) throws Exception {
		StringWriter out = new StringWriter();
		template.process(hash, out);
		return out.toString();
	}

	/**
	 * For mail the whole message, headers and body, to the member of memberHash (to TO_EMAIL or
	 * the return path for a shared body, memberHash null); for the other channels the content.
	 * The defaults fill what the member's values lack.
	 */
	public String getResultMailBody(SimpleHash memberHash, Object defaults, Properties schedule) throws Exception {
		compile();
		SimpleHash hash = memberHash == null ? new SimpleHash() : memberHash;
		if (defaults != null) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) defaults).entrySet()) {
				if (!hash.containsKey(String.valueOf(e.getKey()))) {
					hash.put(String.valueOf(e.getKey()), e.getValue());
				}
			}
		}
		if (!isMail()) {
			return fill(content, hash);
		}
		StringBodyParser parser = new StringBodyParser();
		parser.setContents(fill(content, hash));
		Message message = new SimpleMessage();
		message.setContentType(Short.valueOf(scheduleInfo.getProperty("CONTENT_TYPE", "2")));
		message.setCharSet(eMsLocale.MAIL_MIME_CHAR_SET);
		message.setContentEncoding(eMsLocale.MAIL_ENC_TYPE);
		message.setContent(parser);
		SingleTonMailBody body = new SingleTonMailBody();
		body.setMessage(message);
		body.setEtcHeader(eMsLocale.DEFAULT_HEADER);
		body.setSubject(fill(subject, hash));
		body.setFromName(fill(fromName, hash));
		body.setFromEmail(scheduleInfo.getProperty("FROM_EMAIL"));
		body.setToName(memberHash == null ? "" : hash.getAsString("TMS_M_NAME", ""));
		body.setToEmail(memberHash == null ? scheduleInfo.getProperty("TO_EMAIL", getReturnPath()) : hash.getAsString("TMS_M_TOKEN"));
		return body.getMailBody(new Properties(), null, null);
	}
}
