/*
 * Scheduled task that reads one ID range row (TO_CNT, MIN_ID, MAX_ID) from a configured query,
 * splits MIN_ID..MAX_ID into slices and starts one worker task per slice through TaskManager. The
 * query text and an alternate connection setting are loaded once at class load, and
 * init(Properties) then sets slice size, slice cap, worker class and database choice for every
 * instance. Each run goes through execute_initiate (connection and statement), then execute
 * (query, split, launch), then release_Resource (return both). The use.other.db flag picks the
 * alternate or default pool and is copied into each slice's properties.
 */
package jupiter.mass.log.updator;

import com.humuson.tms.constrants.ChannelType;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.config.eMsSystem;
import pluto.db.ConnectInfo;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.schedule.Task;
import pluto.schedule.TaskManager;
import pluto.util.Cal;

public class UpdatorCheckTask extends Task {
	private static final Logger log = LoggerFactory.getLogger(UpdatorCheckTask.class);
	/**
	 * Property key read in init and also written into every slice's properties, so the created
	 * tasks see the same database choice.
	 */
	private static final String _USE_OTHER_DB_ = "use.other.db";

	/**
	 * Kept as strings and parsed in getThreadInfo; these defaults hold until init replaces them.
	 */
	private static String MAX_THREAD_SIZE = "10";
	private static String ONE_THREAD_CNT = "1000";
	private static String channelType;

	/**
	 * Fully qualified name of the worker class, created reflectively once per slice; it must be a
	 * Task with a public no-argument constructor.
	 */
	private static String UPDATE_CLASS_NAME;

	/**
	 * The query is expected to return a row with TO_CNT, MIN_ID and MAX_ID columns, and only its
	 * first row is used.
	 */
	public static String QUERY_SELECT_TARGET_RANGE = null;

	protected eMsConnection EMS_CONNECTION = null;
	protected eMsStatement __SELECT_SEARCH_STATEMENT__ = null;

	private static boolean isUseOtherDb = false;
	/**
	 * Filled from the kakao.db.* system properties at class load and used only when use.other.db
	 * is true.
	 */
	private static ConnectInfo moduleConnectionInformation = new ConnectInfo();
	
	static {
		// Any failure while loading the query or properties stops the JVM with status 1.
		try {
			QUERY_SELECT_TARGET_RANGE = SqlManager.getQuery("COMMON_UPDATE", "QUERY_SELECT_TARGET_RANGE");

			moduleConnectionInformation.setDRIVER(eMsSystem.getProperty("kakao.db.driver"));
			moduleConnectionInformation.setDB_URL(eMsSystem.getProperty("kakao.db.url"));
			moduleConnectionInformation.setDB_UID(eMsSystem.getProperty("kakao.db.id"));
			moduleConnectionInformation.setDB_PASS(eMsSystem.getProperty("kakao.db.pass"));
			
			moduleConnectionInformation.setDB_INIT_QUERY(eMsSystem.getProperty("kakao.db.init"));
			moduleConnectionInformation.setDB_BASE_CHARSET(eMsSystem.getProperty("kakao.db.base.charset"));
			moduleConnectionInformation.setDB_OUT_CHARSET(eMsSystem.getProperty("kakao.db.out.charset"));
			moduleConnectionInformation.setDB_IN_CHARSET(eMsSystem.getProperty("kakao.db.in.charset"));
		} catch (Exception e) {
			e.printStackTrace();
			log.error("ERROR static variable setting.", e);
			System.exit(1);
		}
	}

	public UpdatorCheckTask() {
		super((short) 2);
		// The name carries the serial date at construction, and execute_initiate refreshes it on
		// every run.
		this.setName("UpdatorCheckTask_at_".concat(Cal.getSerialDate()));
		this.setTaskID("UpdatorCheckTask");
	}

	/**
	 * The argument must be a Properties, or the cast throws ClassCastException; the values are
	 * static, so they apply to every instance.
	 */
	public static void init(Object tmp) throws Exception {
		Properties prop = (Properties) tmp;

		ONE_THREAD_CNT = prop.getProperty("one.thread.cnt", "1000");
		MAX_THREAD_SIZE = prop.getProperty("max.thread.size", "10");
		channelType = prop.getProperty("channel.type", ChannelType.KAKAO.getCode());
		UPDATE_CLASS_NAME = prop.getProperty("update.class.name", "");

		// Any value other than "true" (case ignored) gives false.
		isUseOtherDb = Boolean.parseBoolean(prop.getProperty(_USE_OTHER_DB_, "false"));
	}

	public void execute_initiate() throws Exception {
		setName("UpdatorCheckTask_at_".concat(Cal.getSerialDate()));
		log.info("UpdatorCheckTask_START");

		if (isUseOtherDb) {
			EMS_CONNECTION = ConnectionPool.getConnection(moduleConnectionInformation);
		} else {
			EMS_CONNECTION = ConnectionPool.getConnection();
		}

		// If createStatement fails, the connection is recycled and the retry uses
		// ConnectionPool.getConnection() with no arguments; a second failure propagates to the
		// caller.
		try {
			this.__SELECT_SEARCH_STATEMENT__ = EMS_CONNECTION.createStatement();
		} catch (Exception e) {
			EMS_CONNECTION.recycle();
			EMS_CONNECTION = ConnectionPool.getConnection();
			this.__SELECT_SEARCH_STATEMENT__ = EMS_CONNECTION.createStatement();
		}
	}

	public void execute_initiateError(Throwable thw) {
		log.error(this.getName(), " Request Connection Error");
		log.error(this.getName(), thw);
	}

	public void release_Resource() {
		// The null check covers a run where execute_initiate failed before a connection was taken.
		if (EMS_CONNECTION != null) {
			EMS_CONNECTION.recycleStatement(this.__SELECT_SEARCH_STATEMENT__);
			EMS_CONNECTION.recycle();
		}
	}

	public void execute() throws Exception {
		eMsResultSet __RESULT_OF_TARGET_RANGE = null;

		Properties TARGET_RANGE_INFO = new Properties();

		try {
			__RESULT_OF_TARGET_RANGE = this.__SELECT_SEARCH_STATEMENT__.executeQuery(QUERY_SELECT_TARGET_RANGE);
			// With no row the map stays empty and the run is skipped; a missing or non-numeric
			// TO_CNT throws, and the exception is logged and rethrown.
			if (__RESULT_OF_TARGET_RANGE.next()) {
				__RESULT_OF_TARGET_RANGE.putToMap(TARGET_RANGE_INFO, false);
			}

			if (TARGET_RANGE_INFO.size() > 0) {
				int toCnt = Integer.parseInt(TARGET_RANGE_INFO.getProperty("TO_CNT"));

				if (toCnt > 0) {
					Map<String, Properties> info = getThreadInfo(TARGET_RANGE_INFO.getProperty("MIN_ID"),
						TARGET_RANGE_INFO.getProperty("MAX_ID"));

					if (info == null) {
						log.info("{} execute data is null.", getName());
					} else {
						// HashMap iteration order is unspecified, so slices may be launched in any
						// order.
						for (Map.Entry<String, Properties> entry : info.entrySet()) {
							String key = entry.getKey();
							Properties value = entry.getValue();
							value.setProperty(_USE_OTHER_DB_, String.valueOf(isUseOtherDb));

							log.debug("{} execute_createTask... KEY: {}, VALUE: {}",
								new Object[] {getName(), key, value});
							try {
								// A failure here affects only this slice, and the loop goes on
								// with the rest.
								execute_createTask(value);
							} catch (Exception e) {
								log.error("[ERROR] execute_createTask...", e);
							}
						}
					}
				}
			} else {
				log.info("{} execute no data skip .....[OK]", getName());
			}

		} catch (Exception e) {
			e.printStackTrace();
			log.error(this.getName(), e);
			throw e;
		} finally {
			// The result set is closed whether the query succeeded or not, and errors from close
			// are ignored.
			try {
				if (__RESULT_OF_TARGET_RANGE != null) {
					__RESULT_OF_TARGET_RANGE.close();
				}
			} catch (Exception ex) {
			}
		}
		log.info(this.getName() + "START is execute execute_createTask method...[OK]");
	}

	/**
	 * Synchronized together with the 500 ms sleep, so launches are spaced at least half a second
	 * apart; creation or start failures are logged here and not rethrown.
	 */
	private synchronized void execute_createTask(Properties info) throws Exception {
		try {
			Task task = (Task) getInstance(UPDATE_CLASS_NAME);

			task.setTaskProperty(info);
			TaskManager.executeTask(task);
			try {
				Thread.sleep(500);
			} catch (Exception ex) {
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error(this.getName(), e);
		}
	}

	private Object getInstance(String className) throws Exception {
		return Class.forName(className).newInstance();
	}

	/**
	 * Example with ONE_THREAD_CNT 1000 and MAX_THREAD_SIZE 10, min 1000, max 3500: the range is
	 * 2500, giving 3 slices keyed "0".."2": 3500-2500, 2500-1500 and 1500-1000, so neighbouring
	 * slices share a boundary ID.
	 */
	private Map<String, Properties> getThreadInfo(String min, String max) throws Exception {
		int processCountPerThread = Integer.parseInt(ONE_THREAD_CNT);
		int processThreadCount = 0;
		int maxProcessThreadCount = Integer.parseInt(MAX_THREAD_SIZE);
		long maxSeq = Long.parseLong(max);
		long minSeq = Long.parseLong(min);

		// Assumes MAX_ID - MIN_ID fits in an int.
		int range = (int) (maxSeq - minSeq);
		Map<String, Properties> selectInfo = new HashMap<String, Properties>();

		int remain = range;
		processThreadCount = divideCeil(remain, processCountPerThread);
		// When the slice count exceeds the cap, the slice size is widened instead; for example, a
		// range of 25000 gives 25 slices, capped to 10 of 2500 each.
		if (processThreadCount > maxProcessThreadCount) {
			processThreadCount = maxProcessThreadCount;
			processCountPerThread = divideCeil(remain, processThreadCount);
		}

		log.debug("{}... processCountPerThread: {}", getName(), Integer.valueOf(processCountPerThread));
		log.debug("{}... processThreadCount: {}", getName(), Integer.valueOf(processThreadCount));

		// A zero range (divideCeil gives 0) or a single slice yields one entry keyed "1" with
		// THREAD_ID "1", while the multi-slice branch numbers from "0".
		if ((processThreadCount == 1) || (maxSeq == minSeq)) {
			Properties processInfo = new Properties();
			processInfo.setProperty("MAX_ID", Long.toString(maxSeq));
			processInfo.setProperty("MIN_ID", Long.toString(minSeq));
			processInfo.setProperty("THREAD_ID", "1");
			selectInfo.put("1", processInfo);
		} else {
			long maxVal = 0L;
			long minVal = 0L;
			for (int i = 0; i < processThreadCount; i++) {
				Properties processInfo = new Properties();

				maxVal = maxSeq - processCountPerThread * i;

				// The last slice is pinned to minSeq, so rounding up in divideCeil cannot push it
				// below the range start; it may be narrower than the others.
				if (i + 1 == processThreadCount) {
					minVal = minSeq;
				} else {
					minVal = maxVal - processCountPerThread;
				}

				System.out.println("[maxVal " + i + "] = " + maxVal);
				System.out.println("[minVal " + i + "] = " + minVal);

				log.debug("{}... Min Value: {}", getName(), Long.valueOf(minVal));
				log.debug("{}... Max Value: {}", getName(), Long.valueOf(maxVal));

				processInfo.setProperty("MAX_ID", Long.toString(maxVal));
				processInfo.setProperty("MIN_ID", Long.toString(minVal));
				processInfo.setProperty("THREAD_ID", Integer.toString(i));
				selectInfo.put(Integer.toString(i), processInfo);
			}
		}
		return selectInfo;
	}

	/**
	 * Ceiling division: 2500 by 1000 leaves 500, giving 3, while 2000 by 1000 gives 2; a zero
	 * divisor throws ArithmeticException, which is caught and returns 0.
	 */
	private int divideCeil(int remain, int processCount) {
		int val = 0;
		try {
			float leaves = remain % processCount;

			if (leaves > 0.0F) {
				val = remain / processCount + 1;
			} else {
				val = remain / processCount;
			}
			return val;
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * The sample range spans 2359 IDs, which with the defaults gives 3 slices; creating the
	 * instance first runs the static block.
	 */
	public static void main(String[] args) throws Exception {
		UpdatorCheckTask test = new UpdatorCheckTask();
		System.out.println(test.getThreadInfo("1899999999997641", "1900000000000000"));
	}
}
