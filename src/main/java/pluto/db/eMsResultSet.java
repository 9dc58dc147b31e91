/*
 * Wraps a JDBC result set, giving column access by index or label and copying the current row into
 * Properties. close swallows the SQLException so it can run in cleanup code.
 */
package pluto.db;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Properties;

public class eMsResultSet {
	private final ResultSet rs;

	eMsResultSet(ResultSet rs) {
		this.rs = rs;
	}

	public boolean next() throws SQLException {
		return rs.next();
	}

	public String getString(int index) throws SQLException {
		return rs.getString(index);
	}

	public String getString(String column) throws SQLException {
		return rs.getString(column);
	}

	public String[] getColumnNames() throws SQLException {
		ResultSetMetaData meta = rs.getMetaData();
		String[] names = new String[meta.getColumnCount()];
		for (int i = 0; i < names.length; i++) {
			// JDBC numbers columns from 1, so array slot i holds column i + 1. The label reflects
			// a SQL alias when one is given.
			names[i] = meta.getColumnLabel(i + 1);
		}
		return names;
	}

	/**
	 * Copies the current row into prop under its column labels, a NULL as "". With lowerCaseKey
	 * the labels are lowercased.
	 */
	public void putToMap(Properties prop, boolean lowerCaseKey) throws SQLException {
		ResultSetMetaData meta = rs.getMetaData();
		for (int i = 1; i <= meta.getColumnCount(); i++) {
			String key = meta.getColumnLabel(i);
			String value = rs.getString(i);
			// When two columns share a label, the later one overwrites the earlier in prop.
			prop.setProperty(lowerCaseKey ? key.toLowerCase() : key, value == null ? "" : value);
		}
	}

	public void close() {
		try {
			rs.close();
		} catch (SQLException e) {
		}
	}
}
