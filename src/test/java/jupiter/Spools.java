package jupiter;

import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

import jupiter.common.pool.BufferedAgentPool;
import mercury.contents.common.basic.ContentInfo;
import mercury.contents.common.basic.ContentInfoManager;
import pluto.log.LogFiles;
import pluto.log.SmtpLogger;
import venus.spool.common.basic.SpoolInfo;
import venus.spool.common.basic.SpoolInfoManager;
import venus.spool.common.parser.SpoolAnalyzer;

/**
 * Posts, spool lines and pools for the actor tests, made as the send tasks make them.
 */
public class Spools {

	/** Registers a post's content (schedule keys and values) and its spool info. */
	public static void post(String postId, String mappingHeader, String... schedule) throws Exception {
		Properties prop = new Properties();
		prop.setProperty("POST_ID", postId);
		for (int i = 0; i < schedule.length; i += 2) {
			prop.setProperty(schedule[i], schedule[i + 1]);
		}
		ContentInfoManager.registContentInfo(new ContentInfo(prop));
		SpoolInfoManager.registSpoolInfo(new SpoolInfo(postId, mappingHeader));
	}

	public static String line(String sendType, String postId, String member, String token, String mapping) {
		return analyzer(sendType, postId, member, token, mapping).compose();
	}

	/** A line not yet composed, for a channel's domain or named properties. */
	public static SpoolAnalyzer analyzer(String sendType, String postId, String member, String token, String mapping) {
		SpoolAnalyzer spool = SpoolAnalyzer.getSpoolAnalyzer();
		spool.clear();
		spool.setSendType(sendType);
		spool.setPostID(postId);
		spool.setMemberID(member);
		spool.setMemberName("Name " + member);
		spool.setTokenID(token);
		spool.setListTable("TMS_CAMP_SEND_LIST_03");
		spool.setMapping(mapping);
		return spool;
	}

	/** Hands the lines to the "single" pools of their domains and flushes them. */
	public static void send(String... lines) throws Exception {
		for (String line : lines) {
			String domain = SpoolAnalyzer.getSpoolAnalyzer().pickupDomain(line);
			BufferedAgentPool.getBufferedObjectPool("single", domain).registSpool(domain, line);
		}
		BufferedAgentPool.flushAll();
	}

	/** Adds pools to those of the sample pool XML. */
	public static void pools(String zonesXml) throws Exception {
		BufferedAgentPool.init(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader("<pools>" + zonesXml + "</pools>"))).getDocumentElement());
	}

	/** A zone of one worker of the actor class. */
	public static String zone(String name, String poolClass, String actorClass) {
		return "<zone name='" + name + "' domain='default'><class name='jupiter.common.pool." + poolClass + "'/>"
				+ "<LOGGER ID='" + name + "'/><subclass value='" + actorClass + "'/><size value='1'/>"
				+ "<resetsize value='5'/><buffersize value='100'/><wait value='false'/><delay value='0'/></zone>";
	}

	/** The result log lines of a post: T_TYPE, T_CODE and M_ID of each. */
	public static List<String> results(String postId) throws Exception {
		List<String> found = new ArrayList<String>();
		if (!LogFiles.get(SmtpLogger.RESULT_LOG).exists()) {
			return found;
		}
		for (String line : Files.readAllLines(LogFiles.get(SmtpLogger.RESULT_LOG).toPath())) {
			Properties result = SmtpLogger.parse(line);
			if (postId.equals(result.getProperty("POST_ID"))) {
				found.add(result.getProperty("T_TYPE") + "/" + result.getProperty("T_CODE") + "/" + result.getProperty("M_ID"));
			}
		}
		return found;
	}
}
