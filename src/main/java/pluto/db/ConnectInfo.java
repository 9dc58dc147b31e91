/*
 * Carries one database's connection settings. fromSettings fills it from eMsSystem keys under a
 * prefix, and eMsConnection.open reads the driver, URL, user, password and init query from it.
 */
package pluto.db;

/**
 * Where and how to connect to one database. DB_INIT_QUERY runs on every new connection.
 */
public class ConnectInfo {
	private String DRIVER;
	private String DB_URL;
	private String DB_UID;
	private String DB_PASS;
	private String DB_INIT_QUERY;
	private String DB_BASE_CHARSET;
	private String DB_OUT_CHARSET;
	private String DB_IN_CHARSET;

	public void setDRIVER(String v) { DRIVER = v; }
	public void setDB_URL(String v) { DB_URL = v; }
	public void setDB_UID(String v) { DB_UID = v; }
	public void setDB_PASS(String v) { DB_PASS = v; }
	public void setDB_INIT_QUERY(String v) { DB_INIT_QUERY = v; }
	public void setDB_BASE_CHARSET(String v) { DB_BASE_CHARSET = v; }
	public void setDB_OUT_CHARSET(String v) { DB_OUT_CHARSET = v; }
	public void setDB_IN_CHARSET(String v) { DB_IN_CHARSET = v; }

	public String getDRIVER() { return DRIVER; }
	/**
	 * ConnectionPool keys its idle connections by this URL joined with the user id, so two infos
	 * with the same URL and user share one pool.
	 */
	public String getDB_URL() { return DB_URL; }
	public String getDB_UID() { return DB_UID; }
	public String getDB_PASS() { return DB_PASS; }
	public String getDB_INIT_QUERY() { return DB_INIT_QUERY; }

	/**
	 * The settings of one database from the keys prefix.driver, prefix.url, prefix.id,
	 * prefix.pass, prefix.init and the charsets.
	 */
	public static ConnectInfo fromSettings(String prefix) {
		// Each key missing from the settings leaves its field null. A null driver makes open skip
		// loading a driver class, and a null or blank init query skips the init statement.
		ConnectInfo info = new ConnectInfo();
		info.setDRIVER(pluto.config.eMsSystem.getProperty(prefix + ".driver"));
		info.setDB_URL(pluto.config.eMsSystem.getProperty(prefix + ".url"));
		info.setDB_UID(pluto.config.eMsSystem.getProperty(prefix + ".id"));
		info.setDB_PASS(pluto.config.eMsSystem.getProperty(prefix + ".pass"));
		info.setDB_INIT_QUERY(pluto.config.eMsSystem.getProperty(prefix + ".init"));
		return info;
	}
}
