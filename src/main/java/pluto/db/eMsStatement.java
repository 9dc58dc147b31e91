/*
 * Runs SQL on one connection and keeps every statement its queries open in a list, so their result
 * sets stay readable until close. eMsConnection.recycleStatement calls close to release them all.
 */
package pluto.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import pluto.util.StringConvertUtil;

/**
 * Runs SQL text. executeQuery with a Properties binds each start-NAME-end in it as a parameter
 * and fills each @{NAME}, a table name, as text.
 */
public class eMsStatement {
	private final Connection conn;
	private final List<AutoCloseable> open = new ArrayList<AutoCloseable>();

	eMsStatement(Connection conn) {
		this.conn = conn;
	}

	public eMsResultSet executeQuery(String sql) throws SQLException {
		Statement stmt = conn.createStatement();
		open.add(stmt);
		return new eMsResultSet(stmt.executeQuery(sql));
	}

	public eMsResultSet executeQuery(String sql, Properties values, String start, String end) throws SQLException {
		StringBuffer text = new StringBuffer(sql.length());
		// Each @{NAME} is replaced by its value as text before preparing, since JDBC cannot bind a
		// table name. The remaining start-NAME-end markers become ? parameters.
		StringConvertUtil.ConvertString(text, sql, values, "@{", "}", false, false);
		eMsPreparedStatement pstmt = new eMsPreparedStatement(conn, text.toString(), start, end);
		open.add(pstmt::close);
		return pstmt.executeQuery(values);
	}

	/**
	 * The statement is closed at once because an update returns only a count.
	 */
	public int executeUpdate(String sql) throws SQLException {
		try (Statement stmt = conn.createStatement()) {
			return stmt.executeUpdate(sql);
		}
	}

	void close() {
		for (AutoCloseable c : open) {
			try {
				c.close();
			} catch (Exception e) {
			}
		}
		open.clear();
	}
}
