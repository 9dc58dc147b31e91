/*
 * Cleanup task for the push send logs; a subclass supplies the connection and the way it is given
 * back. If no select query is set, the delete runs once as plain SQL. Otherwise every selected
 * post id is read first, and then the delete runs as a prepared statement once per id, with the
 * count logged each time.
 */
package jupiter.mass.log.updator;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.schedule.Task;

/**
 * Deletes the push log rows of finished sends. With SELECT_PUSH_SENDED_LOG_POST_ID set, the
 * finished post ids are selected first and DELETE_PUSH_SENDED_LOG runs once per ${POST_ID}.
 */
public abstract class PushFinishedDelete extends Task {
	private static final Logger log = LoggerFactory.getLogger(PushFinishedDelete.class);

	String DELETE_PUSH_SENDED_LOG = null;
	String SELECT_PUSH_SENDED_LOG_POST_ID = null;

	PushFinishedDelete(String taskID, String name) {
		setTaskID(taskID);
		setName(name);
	}

	/**
	 * Subclasses decide where the connection comes from, and close decides how it is returned.
	 */
	abstract eMsConnection getConnection() throws Exception;

	abstract void close(eMsConnection conn);

	protected void execute() throws Exception {
		eMsConnection conn = getConnection();
		eMsStatement stmt = null;
		try {
			stmt = conn.createStatement();
			// With no select query, the delete runs unprepared, so it gets no ${...} binding.
			if (SELECT_PUSH_SENDED_LOG_POST_ID == null) {
				log.info("{} deleted {}", getName(), stmt.executeUpdate(DELETE_PUSH_SENDED_LOG));
				return;
			}
			// Every id is read and the result set closed before the first delete runs.
			List<String> postIds = new ArrayList<String>();
			eMsResultSet rs = stmt.executeQuery(SELECT_PUSH_SENDED_LOG_POST_ID);
			while (rs.next()) {
				postIds.add(rs.getString(1));
			}
			rs.close();
			eMsPreparedStatement delete = conn.prepareStatement(DELETE_PUSH_SENDED_LOG, "${", "}");
			// One Properties object is reused; each pass of the loop overwrites POST_ID.
			Properties value = new Properties();
			for (String postId : postIds) {
				value.setProperty("POST_ID", postId);
				log.info("{} deleted {} of {}", getName(), delete.executeUpdate(value), postId);
			}
			delete.close();
		} finally {
			// Runs on the early return, on success and on failure alike.
			conn.recycleStatement(stmt);
			close(conn);
		}
	}
}
