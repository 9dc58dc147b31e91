package jupiter.common.actor;

import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import venus.spool.common.task.SpoolControlTask;

/**
 * Makes a post's target list from the query of its task (KEY_OF_TEST_SEND_QUERY_STRING, else
 * KEY_OF_MAIN_QUERY_STRING; ${NAME}s bound from the task's properties): the rows, '|'-separated,
 * in the post's list file, and their column names as the mapping header.
 */
public class QueryListMaker implements ListMaker {
	private String id = null;
	private String mappingHeader = null;
	private File listFile = null;

	public void process(Properties prop) throws Exception {
		id = prop.getProperty("POST_ID");
		String query = prop.getProperty(KEY_OF_TEST_SEND_QUERY_STRING, prop.getProperty(KEY_OF_MAIN_QUERY_STRING));
		listFile = SpoolControlTask.getListFile(id);
		eMsConnection conn = ConnectionPool.getConnection();
		eMsStatement stmt = null;
		try (PrintWriter out = new PrintWriter(listFile, StandardCharsets.UTF_8)) {
			stmt = conn.createStatement();
			eMsResultSet rs = stmt.executeQuery(query, prop, "${", "}");
			String[] names = rs.getColumnNames();
			mappingHeader = String.join("|", names);
			String[] values = new String[names.length];
			while (rs.next()) {
				for (int i = 0; i < values.length; i++) {
					values[i] = rs.getString(i + 1) == null ? "" : rs.getString(i + 1);
				}
				out.println(String.join("|", values));
			}
			rs.close();
		} finally {
			conn.recycleStatement(stmt);
			conn.recycle();
		}
	}

	public Object getTargetList() {
		return listFile.getPath();
	}

	public void destroy() {
	}

	public String getID() {
		return id;
	}

	public String getMAPPING_HEADER() {
		return mappingHeader;
	}
}
