package venus.spool.common.task;

import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import pluto.config.SqlManager;
import pluto.config.eMsSystem;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.util.Cal;
import venus.spool.common.basic.SpoolInfo;
import venus.spool.common.basic.SpoolInfoManager;
import venus.spool.common.basic.SpoolingManager;
import venus.spool.common.parser.SpoolAnalyzer;

/**
 * Writes a post's spool file and registers its SpoolInfo. With MAPPINGHEADER set (a retry) the
 * spool is the post's retry queue as it stands; else one line per member, from TARGET_LIST_FILE,
 * else from the list file that a list maker made for the post, both under the mapping header that
 * MAPPING_HEADER_INFO holds for the post and deleted once spooled, else from the rows of the post
 * in its LIST_TABLE. A member's M_ID (with M_ID_SEQ), M_NAME, M_TOKEN (or M_EMAIL, M_PHONE) and
 * TOKEN_ENCRYPT columns fill the line; all its columns are its mapping.
 */
public class SpoolControlTask {
	private Properties TASK_PROPERTY = null;
	private Properties MAPPING_HEADER_INFO = null;
	private SpoolInfo spoolInfo = null;

	/** The list file of a post, spool.dir/list/POST_ID.list. */
	public static File getListFile(String postId) {
		File dir = new File(eMsSystem.getProperty("spool.dir", "spool"), "list");
		dir.mkdirs();
		return new File(dir, postId + ".list");
	}

	public void setTaskProperty(Properties prop) {
		TASK_PROPERTY = prop;
	}

	public void setMAPPING_HEADER_INFO(Properties info) {
		MAPPING_HEADER_INFO = info;
	}

	public SpoolInfo getSpoolInfo() {
		return spoolInfo;
	}

	public void internal_execute() throws Exception {
		String postId = TASK_PROPERTY.getProperty("POST_ID");
		String name = postId + "_" + Cal.getSerialDate() + ".spool";
		File spool = new File(eMsSystem.getProperty("spool.dir", "spool"), name);
		spool.getParentFile().mkdirs();
		String header = TASK_PROPERTY.getProperty("MAPPINGHEADER");
		if (header != null) {
			File queue = SpoolingManager.getQueueFile(postId);
			synchronized (SpoolingManager.class) {
				queue.renameTo(spool);
			}
		} else {
			File list = new File(TASK_PROPERTY.getProperty("TARGET_LIST_FILE", getListFile(postId).getPath()));
			try (PrintWriter out = new PrintWriter(spool, StandardCharsets.UTF_8)) {
				if (list.exists()) {
					header = MAPPING_HEADER_INFO == null ? null : MAPPING_HEADER_INFO.getProperty(postId);
					String[] names = header.split("\\|", -1);
					for (String row : Files.readAllLines(list.toPath(), StandardCharsets.UTF_8)) {
						out.println(compose(names, row.split("\\|", -1)));
					}
					list.delete();
				} else {
					header = spoolListTable(out);
				}
			}
		}
		spoolInfo = new SpoolInfo(postId, header);
		if (spool.exists() && spool.length() > 0) {
			spoolInfo.addSpoolFile(name);
		} else {
			spool.delete();
		}
		SpoolInfoManager.registSpoolInfo(spoolInfo);
	}

	/** A line for each row of the post in its LIST_TABLE; the column names are the header. */
	private String spoolListTable(PrintWriter out) throws Exception {
		eMsConnection conn = ConnectionPool.getConnection();
		eMsStatement stmt = conn.createStatement();
		try {
			eMsResultSet rs = stmt.executeQuery(SqlManager.getQuery("COMMON", "QUERY_SELECT_LIST_TABLE_TARGET"), TASK_PROPERTY, "${", "}");
			String[] names = rs.getColumnNames();
			String[] values = new String[names.length];
			while (rs.next()) {
				for (int i = 0; i < values.length; i++) {
					values[i] = rs.getString(i + 1) == null ? "" : rs.getString(i + 1);
				}
				out.println(compose(names, values));
			}
			rs.close();
			return String.join("|", names);
		} finally {
			conn.recycleStatement(stmt);
			conn.recycle();
		}
	}

	private String compose(String[] names, String[] values) {
		Map<String, String> column = new HashMap<String, String>();
		for (int i = 0; i < names.length && i < values.length; i++) {
			column.put(names[i].toUpperCase(), values[i]);
		}
		SpoolAnalyzer line = SpoolAnalyzer.getSpoolAnalyzer();
		line.clear();
		line.setSendType(property("SEND_TYPE", "CAMP"));
		line.setPostID(TASK_PROPERTY.getProperty("POST_ID"));
		String seq = column.getOrDefault("M_ID_SEQ", "");
		line.setMemberID(column.get("M_ID") + (seq.length() > 0 ? "_" + seq : ""));
		line.setMemberName(column.getOrDefault("M_NAME", ""));
		line.setTokenID(column.getOrDefault("M_TOKEN", column.getOrDefault("M_EMAIL", column.getOrDefault("M_PHONE", ""))));
		String channel = property("CHANNEL_TYPE", "EMAIL");
		if (!"EMAIL".equalsIgnoreCase(channel)) {
			line.setDomain(channel.toLowerCase());
		}
		if (column.containsKey("TOKEN_ENCRYPT")) {
			line.setProperty("TOKEN_ENCRYPT", column.get("TOKEN_ENCRYPT"));
		}
		line.setListTable(property("LIST_TABLE", ""));
		line.setLimitDate(property("LIMIT_DATE", ""));
		line.setMapping(String.join("|", values));
		return line.compose();
	}

	/** A task property, def when it is missing or empty (as a work row's NULL comes). */
	private String property(String key, String def) {
		String value = TASK_PROPERTY.getProperty(key, "");
		return value.length() == 0 ? def : value;
	}
}
