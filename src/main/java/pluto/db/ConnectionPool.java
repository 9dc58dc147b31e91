package pluto.db;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Pools of open connections, one per database. getConnection() serves the database of the db.*
 * settings; recycle() on a connection gives it back here.
 */
public class ConnectionPool {
	private static final Map<String, LinkedList<eMsConnection>> IDLE = new HashMap<String, LinkedList<eMsConnection>>();

	public static eMsConnection getConnection() throws Exception {
		return getConnection(ConnectInfo.fromSettings("db"));
	}

	public static eMsConnection getConnection(ConnectInfo info) throws Exception {
		String key = info.getDB_URL() + "|" + info.getDB_UID();
		synchronized (IDLE) {
			LinkedList<eMsConnection> idle = IDLE.get(key);
			while (idle != null && !idle.isEmpty()) {
				eMsConnection conn = idle.removeFirst();
				if (conn.isValid()) {
					return conn;
				}
				conn.close();
			}
		}
		return eMsConnection.open(info, key);
	}

	/** Runs each statement of the list on the default database, its ${NAME}s bound from values. */
	public static void executeUpdateList(List queries, Map values) throws Exception {
		eMsConnection conn = getConnection();
		try {
			for (Object query : queries) {
				eMsPreparedStatement pstmt = conn.prepareStatement((String) query, "${", "}");
				try {
					pstmt.executeUpdate(values);
				} finally {
					pstmt.close();
				}
			}
		} finally {
			conn.recycle();
		}
	}

	static void recycle(eMsConnection conn) {
		synchronized (IDLE) {
			IDLE.computeIfAbsent(conn.poolKey, k -> new LinkedList<eMsConnection>()).addLast(conn);
		}
	}
}
