package jupiter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import pluto.db.ConnectInfo;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsStatement;
import pluto.schedule.TaskManager;

/**
 * Starts the program once per test run with the sample settings, its databases in memory.
 */
public class TestEnv {
	private static boolean ready = false;

	public static synchronized void init() throws Exception {
		if (ready) {
			return;
		}
		Properties prop = new Properties();
		try (InputStream in = new FileInputStream("conf/backend.properties")) {
			prop.load(in);
		}
		for (String db : new String[] { "db", "push.db", "kakao.db", "sms.db" }) {
			prop.setProperty(db + ".url", "jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1");
		}
		File work = java.nio.file.Files.createTempDirectory("backend").toFile();
		prop.setProperty("log.dir", new File(work, "logs").getPath());
		prop.setProperty("spool.dir", new File(work, "spool").getPath());
		prop.setProperty("content.dir", new File(work, "content").getPath());
		prop.setProperty("smtp.timeout.init", "5000");
		File settings = new File(work, "backend.properties");
		try (OutputStream out = new FileOutputStream(settings)) {
			prop.store(out, null);
		}
		Main.init(settings.getPath());
		ready = true;
	}

	/** Runs a task as the start does and waits until it and the tasks it started end. */
	public static void run(String... keyValues) throws Exception {
		runFile(null, keyValues);
	}

	/** The same with a task file of conf/tasks, some of its properties replaced. */
	public static void runFile(String taskFile, String... keyValues) throws Exception {
		Properties prop = new Properties();
		if (taskFile != null) {
			try (InputStream in = new FileInputStream("conf/tasks/" + taskFile)) {
				prop.load(in);
			}
		}
		for (int i = 0; i < keyValues.length; i += 2) {
			prop.setProperty(keyValues[i], keyValues[i + 1]);
		}
		Main.startTask(prop);
		TaskManager.waitAll();
	}

	public static void sql(String... statements) throws Exception {
		eMsConnection conn = ConnectionPool.getConnection();
		eMsStatement stmt = conn.createStatement();
		for (String s : statements) {
			stmt.executeUpdate(s);
		}
		conn.recycleStatement(stmt);
		conn.recycle();
	}

	/** The rows of a query, each as its columns joined by ',', the rows by ';'. */
	public static String rows(String query) throws Exception {
		return rowsOn("db", query);
	}

	/** The same on the database of the settings prefix.* (db, sms.db, kakao.db). */
	public static String rowsOn(String prefix, String query) throws Exception {
		ConnectInfo info = ConnectInfo.fromSettings(prefix);
		List<String> rows = new ArrayList<String>();
		try (Connection conn = DriverManager.getConnection(info.getDB_URL(), info.getDB_UID(), info.getDB_PASS());
				ResultSet rs = conn.createStatement().executeQuery(query)) {
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					row.append(i > 1 ? "," : "").append(rs.getString(i));
				}
				rows.add(row.toString());
			}
		}
		return String.join(";", rows);
	}
}
