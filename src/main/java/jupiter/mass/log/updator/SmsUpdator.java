/*
 * Scheduled task that reads SMS send results for one list table, pushes them into the campaign and
 * automatic send records, and then updates per-post summary counts. execute opens a pooled source
 * connection and its statements, runs execute_main, and releases them in finally. execute_main
 * takes the SMS_LIST_TABLE task property and hands it to update_process. That method queries
 * result rows using MIN_ID and MAX_ID from the task properties and routes each row by CHANNEL_TYPE
 * to an SmsAutoUpdator or an SmsCampUpdator. It also tallies counts per POST_ID in two maps, and
 * schdSummary turns those into one summary update per POST_ID and empties the map.
 */
package jupiter.mass.log.updator;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.schedule.Task;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;

public class SmsUpdator extends Task {

	private static final Logger log = LoggerFactory.getLogger(SmsUpdator.class);
	private eMsConnection SOURCE_CONNECTION = null;

	private eMsStatement TMS_SMS_SELECT_STMT = null;
	private eMsStatement MODULE_SMS_SELECT_STMT = null;
	private eMsStatement MODULE_SMS_UPDATE_STMT = null;

	private String QUERY_SELECT_TARGET_SMS_LIST_TABLE = null;
	private String QUERY_TARGET_SMS_RESULT_QUERY = null;
	private String QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY = null;
	private String QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY_AUTO = null;

	private String THREAD_ID = null;

	/**
	 * Per-POST_ID ScheduleTblBean tallies for campaign and automatic rows; they are cleared in
	 * execute_init and again by schdSummary once written.
	 */
	private Hashtable CAMP_SCHEDULE_PPT = new Hashtable();
	private Hashtable AUTO_SCHEDULE_PPT = new Hashtable();

	private Hashtable PPS_LIST = new Hashtable();

	public SmsUpdator() {

		QUERY_SELECT_TARGET_SMS_LIST_TABLE = SqlManager.getQuery("COMMON_UPDATE", "QUERY_SELECT_TARGET_SMS_LIST_TABLE");
		QUERY_TARGET_SMS_RESULT_QUERY = SqlManager.getQuery("COMMON_UPDATE","QUERY_TARGET_SMS_RESULT_QUERY");
		QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY = SqlManager.getQuery("MASS_UPDATE","QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY");
		QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY_AUTO = SqlManager.getQuery("AUTO_UPDATE", "QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY_AUTO");

	}	

	@Override
	public void setTaskProperty(Properties prop) {
		TASK_PROPERTY = prop;
		setName("SmsUpdator");
		setTaskID("SmsUpdator");
		THREAD_ID = TASK_PROPERTY.getProperty("THREAD_ID");
	}

	/**
	 * Throwables from either step are logged and swallowed, so a failure does not propagate out of
	 * execute; releaseResource runs in every case.
	 */
	public void execute() {
		if (log.isDebugEnabled())
			log.debug("CALL SmsUpdator===> execute()");

		try {
			execute_init();
			execute_main();
		} catch (Throwable thw) {
			log.error("SmsUpdator", "CALL execute() ERROR", thw);
			thw.printStackTrace();
		} finally {
			releaseResource();
		}
	}
	protected String getMonthListTableName(String month, String type) {
		// Pads one-digit months: "3" becomes "03", which gives TMS_CAMP_SEND_LIST_03 for any type
		// other than AUTO.
		month = month.length() == 1 ? "0" + month : month;
		if(type.equals("AUTO")){
			return "TMS_AUTO_SEND_LIST_" + month;
		}else{
			return "TMS_CAMP_SEND_LIST_" + month;
		}
	}

	protected void execute_init() throws Throwable {

		if (log.isDebugEnabled())
			log.debug("CALL SmsUpdator===> execute_init()");

		SOURCE_CONNECTION = ConnectionPool.getConnection();

		log.debug("QUERY_SELECT_TARGET_SMS_LIST_TABLE ==>" + QUERY_SELECT_TARGET_SMS_LIST_TABLE);

		// Clears tallies left on this instance by a previous run.
		CAMP_SCHEDULE_PPT.clear();
		AUTO_SCHEDULE_PPT.clear();
		
		TMS_SMS_SELECT_STMT = SOURCE_CONNECTION.createStatement();
		MODULE_SMS_SELECT_STMT = SOURCE_CONNECTION.createStatement();
		MODULE_SMS_UPDATE_STMT = SOURCE_CONNECTION.createStatement();

	}

	protected void releaseResource() {
		if (log.isDebugEnabled())
			log.debug("CALL SMSUpdator===> releaseResource()");

		// The statements are returned before the connection itself is recycled.
		if (SOURCE_CONNECTION != null) {
			SOURCE_CONNECTION.recycleStatement(TMS_SMS_SELECT_STMT);
			SOURCE_CONNECTION.recycleStatement(MODULE_SMS_SELECT_STMT);
			SOURCE_CONNECTION.recycleStatement(MODULE_SMS_UPDATE_STMT);
			SOURCE_CONNECTION.recycle();
		}
	}

	protected void execute_main() throws Throwable {

		if (log.isDebugEnabled())
			log.debug("CALL SMSUpdator===> execute_main()");

		eMsResultSet smsListTableResult = null;

		Properties tValue = new Properties();
		
		try {

			// Properties.setProperty rejects a null value, so a missing SMS_LIST_TABLE throws here
			// and is logged by the catch below. An empty value is skipped by the loop.
			tValue.setProperty("SMS_LIST_TABLE", TASK_PROPERTY.getProperty("SMS_LIST_TABLE"));
			
			// The Properties holds at most this one entry, so update_process runs at most once per
			// execution.
			Iterator iter = tValue.values().iterator();
			while(iter.hasNext()){
				String smsListTable = iter.next().toString();
				if(smsListTable.equals("") || smsListTable.equals(null)){
					log.debug("TARGET TABLE null ", QUERY_SELECT_TARGET_SMS_LIST_TABLE);
					continue;
				}else{
					update_process(smsListTable);
				}
			}
			
		} catch (Exception e) {
			log.error("SmsUpdator", "execute_main", e);
		} finally {
			if (smsListTableResult != null) {
				smsListTableResult.close();
			}
		}			
	}

	public void update_process(String list_table) throws Exception {
		
		eMsResultSet moduleSmsResult = null;

		Properties smsSendResultValue = new Properties();
		ScheduleTblBean stBean = null;
		ScheduleTblBean autoStBean = null;
				
		String postId = "";
		
		int posPostid = 0;
		String workDay = "";
		String seqNo = "";

		String maxId = "";
		String minId = "";
		
		
		SmsAutoUpdator autoUpt = new SmsAutoUpdator();
		SmsCampUpdator campUpt = new SmsCampUpdator();
		
		try {
			
			maxId = TASK_PROPERTY.getProperty("MAX_ID");
			minId = TASK_PROPERTY.getProperty("MIN_ID");

			// These three values fill the ${...} markers of the result query.
			smsSendResultValue.setProperty("SMS_LIST_TABLE", list_table);
			smsSendResultValue.setProperty("MAX_ID", maxId);
			smsSendResultValue.setProperty("MIN_ID", minId);
			
			moduleSmsResult = MODULE_SMS_SELECT_STMT.executeQuery(QUERY_TARGET_SMS_RESULT_QUERY, smsSendResultValue, "${", "}");

			// Both updators are opened before the loop so every row reuses their prepared
			// statements. The finally block releases them even when the query or a row fails.
			campUpt.init_con(list_table);
			autoUpt.init_con(list_table);
			
			while (moduleSmsResult.next()) {
				// The map is refilled for each row, so no column from an earlier row carries into
				// the next update.
				smsSendResultValue.clear();
				smsSendResultValue.setProperty("SMS_LIST_TABLE",  list_table);
				moduleSmsResult.putToMap(smsSendResultValue, false);

				postId = smsSendResultValue.getProperty("POST_ID").trim();
				
				// Only the exact value AUTO goes to the automatic updator; any other CHANNEL_TYPE
				// falls through to the campaign path.
				if(smsSendResultValue.getProperty("CHANNEL_TYPE").equals("AUTO")){
					
					// POST_ID has the form WORKDAY_SEQNO
					posPostid = postId.indexOf("_");
					// Splits at the first underscore: "A_7" gives WORKDAY "A" and SEQNO "7".
					workDay = postId.substring(0, posPostid);
					seqNo = postId.substring((posPostid+1));
					
					smsSendResultValue.setProperty("WORKDAY", workDay);
					smsSendResultValue.setProperty("SEQNO", seqNo);
					
					try{
						// A row whose update throws is left out of the statistics.
						autoUpt.update(smsSendResultValue, list_table);
					}catch(Exception e){
						continue;
					}
					
					//====================[STATISTICS LOGIC START]=====================
					autoStBean = (ScheduleTblBean) AUTO_SCHEDULE_PPT.get(postId);
					if (autoStBean == null) {
						autoStBean = new ScheduleTblBean(postId);
						AUTO_SCHEDULE_PPT.put(postId, autoStBean);
					}

					// FAIL_CNT must parse as an integer, or the whole pass ends in the outer
					// catch. A positive value counts the row once as failed, together with its
					// ERROR_CODE, and every row reaching here counts once as sent.
					if (Integer.parseInt(smsSendResultValue.getProperty("FAIL_CNT")) > 0) {
						autoStBean.addFailCnt();
						autoStBean.addErrorCnt(smsSendResultValue.getProperty("ERROR_CODE"));
					}
					autoStBean.addSendCnt();
					
					continue;
					
				}

				try{
					campUpt.update(smsSendResultValue, list_table);
				}catch(Exception e){
					continue;
				}
				
				//====================[STATISTICS LOGIC START]=====================
				stBean = (ScheduleTblBean) CAMP_SCHEDULE_PPT.get(postId);
				if (stBean == null) {
					stBean = new ScheduleTblBean(postId);
					CAMP_SCHEDULE_PPT.put(postId, stBean);
				}

				if (Integer.parseInt(smsSendResultValue.getProperty("FAIL_CNT")) > 0) {
					stBean.addFailCnt();
					stBean.addErrorCnt(smsSendResultValue.getProperty("ERROR_CODE"));
				}
				stBean.addSendCnt();
			}
			
			//====================[STATISTICS LOGIC END]=====================
			if (CAMP_SCHEDULE_PPT.size() > 0) schdSummary(CAMP_SCHEDULE_PPT, "MASS");
			if (AUTO_SCHEDULE_PPT.size() > 0) schdSummary(AUTO_SCHEDULE_PPT, "AUTO");
			
		} catch (Exception e) {
			log.error("SmsUpdator", "execute_main", e);
		} finally {
			
			if (moduleSmsResult != null)
				moduleSmsResult.close();
			
			campUpt.release();
			autoUpt.release();
			
		}
	}

	//JUPITER 통계정보 처리부
	public void schdSummary(Hashtable schdMap, String type) {
		// Builds each bean's update by replacing the ${...} markers in the AUTO or MASS summary
		// query with the bean's values for that type, then runs it on MODULE_SMS_UPDATE_STMT. A
		// zero row count is only logged at debug. The map is cleared in finally, so each list
		// table's tallies are written at most once.
		ScheduleTblBean stBean = null;
		StringBuffer buff = new StringBuffer(512);
		int result = 0;

		try {
			Enumeration e = schdMap.elements();
			while (e.hasMoreElements()) {
				result = 0;
				stBean = (ScheduleTblBean) e.nextElement();
				// The buffer is reused, so it is reset and each bean's SQL starts empty.
				buff.setLength(0);
				if (log.isDebugEnabled()) {
					log.debug("[stBean content]\n\t" + stBean.toString());
				}
				if(type.equals("AUTO")){
					StringConvertUtil.ConvertString(buff, QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY_AUTO, stBean.getElement(type), "${", "}", true, false);
				}else{
					StringConvertUtil.ConvertString(buff, QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY, stBean.getElement(type), "${", "}", true, false);
				}
				// A failed update is logged and the remaining beans are still written.
				try {
					result = MODULE_SMS_UPDATE_STMT.executeUpdate(buff.toString());
				} catch (Exception ex) {
					log.error("[SCHEDULE SUMMARY FAIL]:" + stBean.getPostId(), ex);
					continue;
				}
				if (result < 1) {
					log.debug("[SCHEDULE SUMMARY FAIL]:" + stBean.getPostId());
				}
			}

		} catch (Exception e) {
		} finally {
			buff.setLength(0);
			buff = null;
			schdMap.clear();
		}
	}

	/**
	 * Replaces every start+mapping+end marker with value: mapping LIST_TABLE with "@{" and "}"
	 * turns @{LIST_TABLE} into the given table name. A null source or mapping returns source
	 * unchanged, and a null value gives null through replace_target.
	 */
	protected String ppsParseSQL(String source, String mapping, String value, String start, String end) {
		if (mapping == null || source == null) {
			return source;
		}

		return replace_target(source, start + mapping + end, value);
	}

	public static String replace_target(String target, String from, String to) {
		if (target == null || from == null || to == null) {
			return null;
		}
		int idx1 = 0, idx2 = 0;

		// The search resumes after the inserted text, so a replacement that contains the marker is
		// not rescanned: "x@{T}y@{T}" with to "Z" becomes "xZyZ".
		while ((idx2 = target.indexOf(from, idx1)) != -1) {
			target = target.substring(0, idx2) + to + target.substring(idx2 + from.length());
			idx1 = idx2 + to.length();
		}

		return target;
	}

	public void release_Resource() {

	}

	@Override
	public void execute_initiate() throws Exception {
		setName("SmsUpdator_at_".concat(Cal.getSerialDate()));
	}

	public void execute_initiateError(Throwable thw) {
		log.error("SmsUpdator", "init error", thw);
	}
}
