package jupiter;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import jupiter.common.pool.BufferedAgentPool;
import jupiter.mass.log.updator.UpdatorCheckTask;
import pluto.config.SqlManager;
import pluto.config.eMsSystem;
import pluto.schedule.Task;
import pluto.schedule.TaskManager;

/**
 * The start: java jupiter.Main SETTINGS [TASK_FILE ...]. Loads the settings and the queries, runs
 * the init hooks (the agent pools of agent.pool.file among them), then starts one task per task file (its class under TASK_CLASS, the rest its
 * properties) and waits until every task has ended.
 */
public class Main {

	public static void init(String settings) throws Exception {
		eMsSystem.load(settings);
		SqlManager.load(eMsSystem.getProperty("sql.file"));
		UpdatorCheckTask.init(eMsSystem.getProperties());
		BufferedAgentPool.init(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new java.io.File(eMsSystem.getProperty("agent.pool.file"))).getDocumentElement());
	}

	public static void startTask(Properties prop) throws Exception {
		Task task = (Task) Class.forName(prop.getProperty("TASK_CLASS")).getDeclaredConstructor().newInstance();
		task.setTaskProperty(prop);
		TaskManager.executeTask(task);
	}

	public static void main(String[] args) throws Exception {
		init(args[0]);
		for (int i = 1; i < args.length; i++) {
			Properties prop = new Properties();
			try (InputStream in = new FileInputStream(args[i])) {
				prop.load(in);
			}
			startTask(prop);
		}
		TaskManager.waitAll();
		System.exit(0);
	}
}
