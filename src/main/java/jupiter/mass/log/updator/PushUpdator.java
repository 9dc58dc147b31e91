/*
 * Reads push result rows from list tables, hands each row to a campaign or auto updater, and
 * tallies sends, failures, opens and clicks per POST_ID before writing schedule summaries. execute
 * runs execute_init, then execute_main, and always ends in releaseResource. execute_init opens one
 * pooled connection and the three statements that the rest of the class shares. execute_main finds
 * the list table names and calls update_process for each. update_process fills CAMP_SCHEDULE_PPT
 * and AUTO_SCHEDULE_PPT, and schdSummary writes those maps out and then empties them.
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

/**
 * Runs as a scheduled Task, so setTaskProperty must supply TASK_PROPERTY before execute is called.
 */
public class PushUpdator  extends Task {
	private static final Logger log = LoggerFactory.getLogger(PushUpdator .class);

	/* the connection to source database. */
	private eMsConnection SOURCE_CONNECTION   = null;

	/**
	 * TMS_PUSH_SELECT_STMT reads the list table names and MODULE_PUSH_SELECT_STMT reads the result
	 * rows; both are created in execute_init and recycled in releaseResource.
	 */
	private eMsStatement  TMS_PUSH_SELECT_STMT    = null;
	private eMsStatement  MODULE_PUSH_SELECT_STMT    = null;
	
	/**
	 * Used only by schdSummary, for one summary update per schedule bean.
	 */
	private eMsStatement  MODULE_PUSH_UPDATE_STMT   = null;

	/* Query string for summary*/
	private String QUERY_SELECT_TARGET_PUSH_LIST_TABLE = null;
	/**
	 * The query texts are loaded once per instance and hold ${...} placeholders that are filled at
	 * run time.
	 */
	private String QUERY_TARGET_PUSH_RESULT_QUERY = null;
	private String QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY = null;
	/**
	 * Used instead of the MASS summary query when schdSummary is called with type "AUTO".
	 */
	private String QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY_AUTO = null;
	private String THREAD_ID = null;

	/* pattern for merge schedule log        */
	private Hashtable CAMP_SCHEDULE_PPT = new Hashtable();
	/**
	 * Maps the trimmed POST_ID of rows whose REQ_UID starts with "A" to their ScheduleTblBean;
	 * CAMP_SCHEDULE_PPT does the same for all other rows.
	 */
	private Hashtable AUTO_SCHEDULE_PPT = new Hashtable();
	private Hashtable PPS_LIST = new Hashtable();
	/**
	 * RTN_TYPE values compared in update_process; "S" marks a send.
	 */
	public static final String OPEN_TYPE = "R";
	public static final String CLICK_TYPE = "C";
	/*-------------------------------------------------------------
	 *Contructor Area
	 *-------------------------------------------------------------*/
	public PushUpdator () {
		QUERY_SELECT_TARGET_PUSH_LIST_TABLE = SqlManager.getQuery("COMMON_UPDATE","QUERY_SELECT_TARGET_PUSH_LIST_TABLE");
		QUERY_TARGET_PUSH_RESULT_QUERY = SqlManager.getQuery("COMMON_UPDATE","QUERY_TARGET_PUSH_RESULT_QUERY");
		QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY = SqlManager.getQuery("MASS_UPDATE","QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY");
		QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY_AUTO = SqlManager.getQuery("AUTO_UPDATE","QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY_AUTO");
	}

	/*----------------------------------------------------------------------------------------------
	 * Process Area
	 *----------------------------------------------------------------------------------------------*/
	@Override
	public void setTaskProperty(Properties prop){
		// update_process later reads MAX_ID and MIN_ID from TASK_PROPERTY, so these properties
		// must already be set here.
		TASK_PROPERTY=prop;
		setName("PushUpdator");
		setTaskID("PushUpdator");
		THREAD_ID = TASK_PROPERTY.getProperty("THREAD_ID");
	}

	/**********************************************************************
	 * Initiates the resources, runs the main process and releases them.
	 **********************************************************************/
	public void execute() {
		if (log.isDebugEnabled())
			log.debug("CALL PushUpdator===> execute()");
		try {
			// execute_main needs the statements that execute_init creates, so the order matters;
			// any Throwable from either call is logged and not rethrown.
			execute_init();
			execute_main();
		}
		catch (Throwable thw) {
			log.error("PushUpdator","CALL execute() ERROR", thw);
		}
		finally {
			releaseResource();
		}
	}


	protected String getMonthListTableName(String month, String type){
		// A one-digit month gets a leading zero, so month "3" with type "AUTO" gives
		// TMS_AUTO_SEND_LIST_03, and any other type gives TMS_CAMP_SEND_LIST_03.
		month = month.length() ==1 ? "0"+month:month;
		if("AUTO".equals(type)){
			return "TMS_AUTO_SEND_LIST_"+month;
		}else{
			return "TMS_CAMP_SEND_LIST_"+month;
		}
	}

	/**********************************************************************
	 * It makes a connection to database, and initiates.
	 **********************************************************************/
	protected void execute_init() throws Throwable {
		if (log.isDebugEnabled())
			log.debug("CALL PushUpdator===> execute_init()");

		/* It makes a connection to database, and initiates. */
		SOURCE_CONNECTION               = ConnectionPool.getConnection();
		// Clearing drops any beans left from an earlier run on this instance, so counts start from
		// zero.
		CAMP_SCHEDULE_PPT.clear();
		AUTO_SCHEDULE_PPT.clear();
		TMS_PUSH_SELECT_STMT = SOURCE_CONNECTION.createStatement();
		MODULE_PUSH_SELECT_STMT = SOURCE_CONNECTION.createStatement();
		MODULE_PUSH_UPDATE_STMT = SOURCE_CONNECTION.createStatement();
	}


	/**********************************************************************
	 * It release a statement, and others...
	 **********************************************************************/
	protected void releaseResource() {
		if (log.isDebugEnabled())
			log.debug("CALL PushUpdator===> releaseResource()");

		// If getConnection failed there is no connection, so nothing is recycled; the statements
		// are recycled before their connection.
		if (SOURCE_CONNECTION != null) {
			SOURCE_CONNECTION.recycleStatement(TMS_PUSH_SELECT_STMT);
			SOURCE_CONNECTION.recycleStatement(MODULE_PUSH_SELECT_STMT);
			SOURCE_CONNECTION.recycleStatement(MODULE_PUSH_UPDATE_STMT);
			SOURCE_CONNECTION.recycle();
		}
	}

	/**********************************************************************
	 * Reads the target push list tables and processes the results of each one.
	 **********************************************************************/
	protected void execute_main() throws Throwable {
		if (log.isDebugEnabled())
			log.debug("CALL PushUpdator===> execute_main()");

		eMsResultSet pushListTableResult = null;
		Properties tValue = new Properties();
		try {
			// When LIST_TABLE1 equals LIST_TABLE2, the table is stored once under LIST_TABLE;
			// otherwise putToMap copies the row's columns into tValue. Because tValue is a
			// Properties, a later row overwrites an earlier key of the same name.
			pushListTableResult = TMS_PUSH_SELECT_STMT.executeQuery(QUERY_SELECT_TARGET_PUSH_LIST_TABLE);
			while(pushListTableResult.next()){
				if(pushListTableResult.getString("LIST_TABLE1").equals(pushListTableResult.getString("LIST_TABLE2"))){
					tValue.setProperty("LIST_TABLE",pushListTableResult.getString("LIST_TABLE1").toString());
				}else{
					pushListTableResult.putToMap(tValue,false);
				}
			}
			// Closed as soon as the names are collected; the finally block checks for null and
			// closes it again.
			if(pushListTableResult != null)pushListTableResult.close();
			// Properties values come back in hash order, not in query order.
			Iterator iter = tValue.values().iterator();
			String pushListTable = "";
			while(iter.hasNext()) {
				pushListTable = iter.next().toString();
				// Empty table names are logged at debug level and skipped.
				if(pushListTable.equals("") || pushListTable.equals(null)){
					log.debug("TARGET TABLE null ",QUERY_SELECT_TARGET_PUSH_LIST_TABLE);
				}else{
					// If an exception escapes update_process, it ends this loop and the remaining
					// tables are skipped.
					update_process( pushListTable );
				}
			}
		}catch (Exception e){
			log.error("PushUpdator", "execute_main", e);
		} finally{
			if(pushListTableResult!=null)pushListTableResult.close();
		}
	}
		
	/**********************************************************************
	 * Updates the push results of the given list table and collects the schedule summary.
	 * @throws Exception 
	 **********************************************************************/
	public void update_process(String list_table) throws Exception {
		Properties pushSendResultValue = null;
		eMsResultSet modulePushResult = null;
		pushSendResultValue = new Properties();
		ScheduleTblBean stBean = null;
		ScheduleTblBean autoStBean = null;	
		String postId = "";
		int posPostid = 0;
		String workDay = "";
		String seqNo = "";
		String maxId = "";
		String minId= "";
		PushAutoUpdator autoUpt = new PushAutoUpdator();
		PushCampUpdator campUpt = new PushCampUpdator();
		try {
			// Properties.setProperty throws NullPointerException for a null value, so a missing
			// MAX_ID or MIN_ID ends this table in the catch below.
			maxId = TASK_PROPERTY.getProperty("MAX_ID");
			minId = TASK_PROPERTY.getProperty("MIN_ID");
			pushSendResultValue.setProperty("PUSH_LIST_TABLE",list_table);
			pushSendResultValue.setProperty("MAX_ID",maxId);
			pushSendResultValue.setProperty("MIN_ID",minId);
			modulePushResult = MODULE_PUSH_SELECT_STMT.executeQuery(QUERY_TARGET_PUSH_RESULT_QUERY,pushSendResultValue,"${","}");
			// Both helpers prepare their resources before any row is read, and the finally block
			// releases them.
			campUpt.init_con(list_table);
			autoUpt.init_con(list_table);
			while (modulePushResult.next()) {
				// The map is cleared so that no column from the previous row stays behind, and
				// PUSH_LIST_TABLE is put back because clear removes it.
				pushSendResultValue.clear();
				pushSendResultValue.setProperty("PUSH_LIST_TABLE",list_table);
				modulePushResult.putToMap(pushSendResultValue, false);
				postId = pushSendResultValue.getProperty("POST_ID").trim();
				// A REQ_UID that starts with "A" marks an auto row; every other row takes the
				// campaign path.
				if(pushSendResultValue.getProperty("REQ_UID").startsWith("A")){
					// POST_ID is split at its first underscore, so "W_12" gives WORKDAY "W" and
					// SEQNO "12". With no underscore, substring(0,-1) throws and the outer catch
					// ends this table.
					posPostid = postId.indexOf('_');
					workDay = postId.substring(0,posPostid);
					seqNo = postId.substring(posPostid+1);
					pushSendResultValue.setProperty("WORKDAY",workDay);
					pushSendResultValue.setProperty("SEQNO",seqNo);
					// A row that the helper fails to update is skipped, so it is never counted.
					try { //호출시 문제 있을시 continue
						autoUpt.update(pushSendResultValue,list_table);
					}catch(Exception e){
						continue;
					}
					// Each POST_ID gets one bean, created by its first row that updates
					// successfully.
					autoStBean = (ScheduleTblBean) AUTO_SCHEDULE_PPT.get(postId);
					if (autoStBean == null){
						autoStBean = new ScheduleTblBean(postId);
						AUTO_SCHEDULE_PPT.put(postId,autoStBean);
					}
					// As for campaign rows, a push counts only for "S". Opens and clicks count only
					// when DELIVER_TIME is non-empty.
					if("S".equals(pushSendResultValue.getProperty("RTN_TYPE"))){
						autoStBean.addSendCnt();
						// FAIL_CNT must be numeric; a NumberFormatException is not caught by the
						// inner try and ends the whole table.
						if(Integer.parseInt(pushSendResultValue.getProperty("FAIL_CNT"))>0){
							autoStBean.addFailCnt();
							autoStBean.addErrorCnt(pushSendResultValue.getProperty("ERROR_CODE"));
						}
					}else if(pushSendResultValue.getProperty("RTN_TYPE").equals(OPEN_TYPE)){
						if(!pushSendResultValue.getProperty("DELIVER_TIME").equals("")){
							autoStBean.addOpenCnt();
						}
					}else if(pushSendResultValue.getProperty("RTN_TYPE").equals(CLICK_TYPE)){
						if(!pushSendResultValue.getProperty("DELIVER_TIME").equals("")){
							autoStBean.addClickCnt();
						}
					}
				}else{//mass push Update process
					// Campaign rows go to the helper without WORKDAY or SEQNO being derived here.
					try { //호출시 문제 있을시 continue
						campUpt.update(pushSendResultValue,list_table);
					}catch(Exception e){
						continue;
					}
					stBean = (ScheduleTblBean) CAMP_SCHEDULE_PPT.get(postId);
					if (stBean == null){
						stBean = new ScheduleTblBean(postId);
						CAMP_SCHEDULE_PPT.put(postId,stBean);
					}
					// The campaign tally follows the same rules as the auto tally above.
					if(pushSendResultValue.getProperty("RTN_TYPE").equals("S")){
						stBean.addSendCnt();
						if(Integer.parseInt(pushSendResultValue.getProperty("FAIL_CNT"))>0){
							stBean.addFailCnt();
							stBean.addErrorCnt(pushSendResultValue.getProperty("ERROR_CODE"));
						}
					}else if(pushSendResultValue.getProperty("RTN_TYPE").equals(OPEN_TYPE)){
						if(!pushSendResultValue.getProperty("DELIVER_TIME").equals("")){
							stBean.addOpenCnt();
						}
					}else if(pushSendResultValue.getProperty("RTN_TYPE").equals(CLICK_TYPE)){
						if(!pushSendResultValue.getProperty("DELIVER_TIME").equals("")){
							stBean.addClickCnt();
						}
					}
				}
			}
			// Summaries are written only after every row of this table is read; schdSummary
			// empties each map, so the next table starts fresh.
			if(CAMP_SCHEDULE_PPT.size()> 0) schdSummary(CAMP_SCHEDULE_PPT,"MASS");
			if(AUTO_SCHEDULE_PPT.size()> 0) schdSummary(AUTO_SCHEDULE_PPT,"AUTO");
		}catch (Exception e){
			log.error("PushUpdator", "execute_main", e);
		} finally{
			// The result set and both helpers are released even when the loop fails.
			if(modulePushResult != null) modulePushResult.close();
			campUpt.release();
			autoUpt.release();
		}
	}

	/**********************************************************************
	 * Updates the schedule summary of each collected schedule bean.
	 **********************************************************************/
	public void schdSummary(Hashtable schdMap, String type) {
		ScheduleTblBean stBean = null;
		// One buffer is reused for every bean and reset with setLength(0) before each query is
		// built.
		StringBuffer buff = new StringBuffer(512);
		int result = 0;
		int summaryCnt = 0;
		try{
			// Beans are enumerated in Hashtable order, which is not defined.
			Enumeration e = schdMap.elements();
			while (e.hasMoreElements()){
				result = 0;
				stBean = (ScheduleTblBean) e.nextElement();
				buff.setLength(0);
				if(log.isDebugEnabled())log.debug("[stBean content]\n\t"+stBean.toString());
				if(type.equals("AUTO")){
					// The ${...} placeholders are filled from the values that the bean's
					// getElement returns for this type.
					StringConvertUtil.ConvertString(buff,QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY_AUTO,stBean.getElement(type),"${","}",true,false);
				}else{
					StringConvertUtil.ConvertString(buff,QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY,stBean.getElement(type),"${","}",true,false);
				}
				// A result below 1 is only logged at debug level, a failed update at error level.
				// Other beans still proceed.
				try {
					// executeUpdate returns the affected row count; an exception is logged with
					// the POST_ID and the next bean is tried.
					result = MODULE_PUSH_UPDATE_STMT.executeUpdate(buff.toString());
				}catch(Exception ex){
					log.error("[SCHEDULE SUMMARY FAIL]:"+stBean.getPostId(), ex);
					continue;
				}
				// A count of 0 means no schedule row matched this POST_ID.
				if(result < 1){
					if(log.isDebugEnabled())log.debug("[SCHEDULE SUMMARY FAIL]:"+stBean.getPostId());
				}else {
					summaryCnt++;
				}
			}
		}catch(Exception e){
		} finally{
			buff.setLength(0);
			buff=null;
			// The map is emptied even when an error stops the loop early, so any beans not yet
			// written are dropped.
			schdMap.clear();
		}
	}

	/**
	 * A null source or mapping returns source unchanged; for example ("a @{T}", "T", "X", "@{",
	 * "}") gives "a X".
	 */
	protected String ppsParseSQL(String source,String mapping,String value, String start, String end){
		if((mapping==null)||(source==null))	return source;
		return replace_target(source,start+mapping+end,value);
	}

	/**
	 * Replaces every occurrence from left to right and skips past the inserted text, so
	 * replace_target("aa","a","ab") gives "abab" and not an endless loop; a null argument returns
	 * null.
	 */
	public static String replace_target(String target,String from, String to){
		if((target==null)||(from==null)||(to==null))	return null;
		int index01=0;
		while((index01=target.indexOf(from,index01))!=-1){
		    target = target.substring(0,index01)+to+target.substring(index01+from.length());
		 	 index01+=to.length();
		 }
		return target;
	}

	public void release_Resource(){ }

	@Override
	public void execute_initiate() throws Exception {
		// The task name gets a suffix from Cal.getSerialDate.
		this.setName("PushUpdator_at_".concat(Cal.getSerialDate()));
	}

	public void execute_initiateError(Throwable thw) {
		log.error("PushUpdator","init error",thw);
	}
}
