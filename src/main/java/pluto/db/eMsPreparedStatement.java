package pluto.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A statement whose start-NAME-end markers, e.g. ${POST_ID}, are JDBC parameters bound by name
 * from the map given to each execution; a name missing from the map binds NULL.
 */
public class eMsPreparedStatement {
	private final PreparedStatement pstmt;
	private final List<String> names = new ArrayList<String>();

	eMsPreparedStatement(Connection conn, String sql, String start, String end) throws SQLException {
		StringBuilder jdbc = new StringBuilder(sql.length());
		int from = 0;
		int idx;
		while ((idx = sql.indexOf(start, from)) >= 0) {
			int close = sql.indexOf(end, idx + start.length());
			if (close < 0) {
				break;
			}
			jdbc.append(sql, from, idx).append('?');
			names.add(sql.substring(idx + start.length(), close).trim());
			from = close + end.length();
		}
		jdbc.append(sql.substring(from));
		pstmt = conn.prepareStatement(jdbc.toString());
	}

	private void bind(Map values) throws SQLException {
		for (int i = 0; i < names.size(); i++) {
			pstmt.setObject(i + 1, values == null ? null : values.get(names.get(i)));
		}
	}

	public int executeUpdate(Map values) throws SQLException {
		bind(values);
		return pstmt.executeUpdate();
	}

	public eMsResultSet executeQuery(Map values) throws SQLException {
		bind(values);
		return new eMsResultSet(pstmt.executeQuery());
	}

	public void close() {
		try {
			pstmt.close();
		} catch (SQLException e) {
		}
	}
}
