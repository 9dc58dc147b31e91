package pluto.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * One database connection. A pooled one goes back to ConnectionPool with recycle(); close() ends
 * it.
 */
public class eMsConnection {
	private final Connection conn;
	final String poolKey;

	private eMsConnection(Connection conn, String poolKey) {
		this.conn = conn;
		this.poolKey = poolKey;
	}

	/**
	 * A new connection; poolKey is null for one that no pool takes back.
	 */
	public static eMsConnection open(ConnectInfo info, String poolKey) throws Exception {
		if (info.getDRIVER() != null) {
			Class.forName(info.getDRIVER());
		}
		Connection conn = DriverManager.getConnection(info.getDB_URL(), info.getDB_UID(), info.getDB_PASS());
		if (info.getDB_INIT_QUERY() != null && info.getDB_INIT_QUERY().trim().length() > 0) {
			// one init at a time: the same CREATE ... IF NOT EXISTS run by two connections at once
			// can clash
			synchronized (eMsConnection.class) {
				try (Statement stmt = conn.createStatement()) {
					stmt.execute(info.getDB_INIT_QUERY());
				}
			}
		}
		return new eMsConnection(conn, poolKey);
	}

	boolean isValid() {
		try {
			return conn.isValid(2);
		} catch (SQLException e) {
			return false;
		}
	}

	public eMsStatement createStatement() throws SQLException {
		return new eMsStatement(conn);
	}

	public eMsPreparedStatement prepareStatement(String sql, String start, String end) throws SQLException {
		return new eMsPreparedStatement(conn, sql, start, end);
	}

	public void recycleStatement(eMsStatement stmt) {
		if (stmt != null) {
			stmt.close();
		}
	}

	public void setAutoCommit(boolean autoCommit) throws SQLException {
		conn.setAutoCommit(autoCommit);
	}

	public void commit() throws SQLException {
		conn.commit();
	}

	public void rollback() throws SQLException {
		conn.rollback();
	}

	public void recycle() {
		if (poolKey == null) {
			close();
			return;
		}
		try {
			if (!conn.getAutoCommit()) {
				conn.rollback();
				conn.setAutoCommit(true);
			}
			ConnectionPool.recycle(this);
		} catch (SQLException e) {
			close();
		}
	}

	public void destroy() {
		close();
	}

	public void close() {
		try {
			conn.close();
		} catch (SQLException e) {
		}
	}
}
