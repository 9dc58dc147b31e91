package pluto.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pluto.util.StringConvertUtil;

/**
 * A statement whose start-NAME-end markers, e.g. ${POST_ID}, are JDBC parameters bound by name
 * from the map given to each execution; a name missing from the map binds NULL.
 */
public class eMsPreparedStatement {
	private final PreparedStatement pstmt;
	private final List<String> names = new ArrayList<String>();

	eMsPreparedStatement(Connection conn, String sql, String start, String end) throws SQLException {
		StringBuffer jdbc = new StringBuffer(sql.length());
		StringConvertUtil.convert(jdbc, sql, name -> {
			names.add(name.trim());
			return "?";
		}, start, end, false, false);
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
