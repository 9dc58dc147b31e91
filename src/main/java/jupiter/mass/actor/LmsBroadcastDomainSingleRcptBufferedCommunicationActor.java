/*
 * Writes LMS broadcast batches to a separate database whose connection settings come from the
 * sms.db.* properties. work() drains the inner buffer one batch at a time and reads one sequence
 * value per batch. It inserts one client row per recipient through setMapping, then one master row
 * built by setMasterMapping from the last inserted recipient, then runs the update statement with
 * that same master map. The batch is committed at its end. Both Hashtable maps are instance state,
 * and both are cleared after every recipient. Each outcome is reported through resultLog by the
 * small *_process helpers.
 */
package jupiter.mass.actor;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

import mercury.contents.common.basic.ContentInfo;
import mercury.contents.common.basic.ContentInfoManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.config.eMsSystem;
import pluto.db.ConnectInfo;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;
import pluto.db.eMsResultSet;
import pluto.ioutil.FileUtil;
import pluto.util.StringUtil;

/**
 * 
 *  LMS 동보 처리를 위한 클래스 
 *  
 *  
 *
 */
public class LmsBroadcastDomainSingleRcptBufferedCommunicationActor extends AbstractSingleRcptCommunicationActor {

	private static final Logger		log 							= LoggerFactory.getLogger(LmsBroadcastDomainSingleRcptBufferedCommunicationActor.class);
	/**
	 * Filled once in the static block from the COMMON query set; the statements built from them
	 * bind ${...} names to keys of the maps below.
	 */
	private static String QUERY_INSERT_LMS_DONGBO_SEND							= null;
	private static String QUERY_INSERT_LMS_CLIENT_SEND							= null;
	private static String QUERY_SELECT_LMS_DONGBO_SEQ							= null;
	private static String QUERY_UPDATE_LMS_DONGBO_SEND							= null;
    /**
     * Appended to every error result text and kept until the next exception overwrites it, so an
     * error result with no new exception repeats the previous text.
     */
    public   String ERROR_MESSAGE												= null;
    
    /**
     * The connection and the four statements are opened at the start of work() and released in its
     * outer finally.
     */
    private eMsConnection EMS_CONNECTION 										= null;
    private eMsPreparedStatement  PSTMT 										= null;
    private eMsPreparedStatement  PSTMT_SUB 									= null;
    private eMsPreparedStatement  PSTMT_UPDATE 									= null;
    private eMsPreparedStatement  PSTMT_SEQ 									= null;
    private eMsResultSet  RS_SEQ 												= null;
    
    /**
     * Parameters for the master insert and the update; the same map is also passed to the sequence
     * query.
     */
    private Map __LMS_SEND_HASH__                                              = new Hashtable();
    /**
     * Parameters for one client row.
     */
    private Map __LMS_SEND_CLIENT_HASH__                                       = new Hashtable();
    /**
     * Static, so one counter is shared by every instance; each work() call raises it by one and it
     * is used only in log lines.
     */
    private static int		th_cnt 														= 0;
    /**
     * Built in the static block from sms.db.* properties, so every instance connects to that
     * database rather than to the pool's default.
     */
    private static ConnectInfo TARGET_CONNECT_INFO										= null;
	
	static {
		QUERY_INSERT_LMS_DONGBO_SEND    = SqlManager.getQuery("COMMON", "QUERY_INSERT_LMS_DONGBO_SEND");
		QUERY_INSERT_LMS_CLIENT_SEND    = SqlManager.getQuery("COMMON", "QUERY_INSERT_LMS_CLIENT_SEND");
		QUERY_SELECT_LMS_DONGBO_SEQ     = SqlManager.getQuery("COMMON", "QUERY_SELECT_LMS_DONGBO_SEQ");
		QUERY_UPDATE_LMS_DONGBO_SEND    = SqlManager.getQuery("COMMON", "QUERY_UPDATE_LMS_DONGBO_SEND");
		TARGET_CONNECT_INFO 			= new ConnectInfo();
		//DongBo Db Connect Info
		TARGET_CONNECT_INFO.setDRIVER(eMsSystem.getProperty("sms.db.driver"));
		TARGET_CONNECT_INFO.setDB_URL(eMsSystem.getProperty("sms.db.url"));
		TARGET_CONNECT_INFO.setDB_UID(eMsSystem.getProperty("sms.db.id"));
		TARGET_CONNECT_INFO.setDB_PASS(eMsSystem.getProperty("sms.db.pass"));
		TARGET_CONNECT_INFO.setDB_INIT_QUERY(eMsSystem.getProperty("sms.db.init"));
		TARGET_CONNECT_INFO.setDB_BASE_CHARSET(eMsSystem.getProperty("sms.db.base.charset"));
		TARGET_CONNECT_INFO.setDB_OUT_CHARSET(eMsSystem.getProperty("sms.db.out.charset"));
		TARGET_CONNECT_INFO.setDB_IN_CHARSET(eMsSystem.getProperty("sms.db.in.charset"));
	}

	public LmsBroadcastDomainSingleRcptBufferedCommunicationActor() throws Exception {}

	protected void work() throws Exception {
		try {
			log("1000 db connection start");
			//Db Connection 및 PreparedStatement 생성
			EMS_CONNECTION 	= ConnectionPool.getConnection(LmsBroadcastDomainSingleRcptBufferedCommunicationActor.TARGET_CONNECT_INFO);
			PSTMT_SEQ 		= EMS_CONNECTION.prepareStatement(QUERY_SELECT_LMS_DONGBO_SEQ, "${" , "}");
			PSTMT 			= EMS_CONNECTION.prepareStatement(QUERY_INSERT_LMS_DONGBO_SEND, "${" , "}");
			PSTMT_SUB 		= EMS_CONNECTION.prepareStatement(QUERY_INSERT_LMS_CLIENT_SEND, "${" , "}");
			PSTMT_UPDATE 	= EMS_CONNECTION.prepareStatement(QUERY_UPDATE_LMS_DONGBO_SEND, "${" , "}");
			log("1000 db connection end");
			th_cnt++;
			CURR_STEP = -1;
			while(true) {
				
				// An RCPT_TO already set is processed first; otherwise the next item is taken
				// without waiting, and null ends the loop and work().
				if(RCPT_TO == null) RCPT_TO	= INNER_BUFFERED_BIN.popupNoWait();
				if(RCPT_TO == null) break;
				if(log.isDebugEnabled()) log("pop up:"+ RCPT_TO.toString());

				// PARSED_RCPT_INFO is read only after splitRcptInfo() succeeds.
				if(this.splitRcptInfo() == null) {
					if(log.isDebugEnabled()) log("split fail continue");
					continue;
				}

				log.debug("LMS DONGBO - START : [th_cnt]" + th_cnt + "[size]"+ PARSED_RCPT_INFO.size());
			
				// Counts every entry taken from the list, including ones that fail parsing, and
				// becomes TR_SEQ; if the second entry fails to parse, the third recipient still
				// gets TR_SEQ 3.
				int i = 0;
				int insResult = 0;
				// Declared inside the pop loop, so every popped batch with a client row gets its
				// master insert and update.
				boolean insertYn = false;
				String sms_seq = "";
				// The recipients whose client rows this batch has inserted and not rolled back.
				LinkedList inserted = new LinkedList();
				try {
					// One sequence value per batch becomes TR_NUM for the master row and every
					// client row. If it cannot be read, every recipient of the batch gets an error
					// result and the batch is skipped.
					RS_SEQ = PSTMT_SEQ.executeQuery(__LMS_SEND_HASH__);
					if (RS_SEQ.next()) {
						sms_seq = RS_SEQ.getString(1);
					}
				} catch (Exception e) {
					log.error(e.getMessage());
					sendState.set(e.toString(), "99");
					this.parsedListAllErrorProcess();
					continue;
				}
				
				try{

					// Turns auto-commit off so the client rows, the master row and the update of
					// one batch are committed together in the finally below.
					EMS_CONNECTION.setAutoCommit(false);
					long time = System.currentTimeMillis();
					
					while(PARSED_RCPT_INFO.size() > 0) {
						i++;
						
						try{
							Object NEXT_SPOOL = PARSED_RCPT_INFO.removeFirst();
							if(!this.parseRcptInfo(NEXT_SPOOL)) {
								if(log.isDebugEnabled()) log("parseRcptInfo fail continue");
								continue;
							}
							
							// Waits connection_delay milliseconds before each recipient's insert;
							// an interrupted sleep is only logged.
							if(connection_delay > 0)
								try {Thread.currentThread().sleep(connection_delay);} catch (Exception __ex__) { log("1001="+ __ex__.getMessage());}

						} catch (Exception __ex__) {
							log("1002="+ __ex__.getMessage());
							continue;
						}

						try {

							start_process(RCPT_ARRAY);
							try {
								//@@ 전송정보에 대한 매핑 수행
								this.setMapping(RCPT_ARRAY, sms_seq, i);	
								int cnt = PSTMT_SUB.executeUpdate(__LMS_SEND_CLIENT_HASH__);		
								
								log.debug("cnt:" + cnt + " SC_CLIENT Insert");
								// A row count above zero is success; a clone is stored so the
								// saved fields stay as they were at insert time for the master row
								// and for rollback reports.
								if(cnt > 0) {
									this.success_process(RCPT_ARRAY, __LMS_SEND_CLIENT_HASH__.get("TR_NUM").toString());
									inserted.add(RCPT_ARRAY.clone());
								}else {
									this.error_process(RCPT_ARRAY, __LMS_SEND_CLIENT_HASH__.get("TR_NUM").toString());
								}
							}catch(Exception e) {
								// A mapping or insert error fails this recipient only.
								log.error(e.getMessage());		
								ERROR_MESSAGE = e.toString();
								this.error_process(RCPT_ARRAY, sms_seq);
							}
						} catch (Exception e) {
							log.error(getName(), e);
							
							ERROR_MESSAGE = e.toString();
							this.error_process(RCPT_ARRAY);
							// Undoes every client row of this batch written so far, not only the
							// current one, so those recipients are reported as failed too.
							EMS_CONNECTION.rollback();
							for (Object rolledBack : inserted) {
								this.error_process((String[]) rolledBack, sms_seq);
							}
							inserted.clear();
							e.printStackTrace();
							log("LMS Sender Exception is"+ e.getMessage());
						} finally {
							// Runs after every recipient, success or failure, so no key from one
							// recipient carries into the next; the master map is filled only after
							// this loop.
							__LMS_SEND_HASH__.clear();
							__LMS_SEND_CLIENT_HASH__.clear();
						}
					}
					//@@ 전송정보에 대한 매핑 수행			
					if(insertYn != true && !inserted.isEmpty()){
						// The last recipient whose client row was inserted fills the master row; a
						// batch with no client row gets none.
						String[] LAST_ARRAY = (String[]) inserted.getLast();
						this.setMasterMapping(LAST_ARRAY, sms_seq);
						insResult = PSTMT.executeUpdate(__LMS_SEND_HASH__);
						
						insertYn = true;
						log.debug("insResult:" + insResult + " MMS_MSG Insert:");	
						
						if(insResult > 0) {
							this.master_success_process(LAST_ARRAY, __LMS_SEND_HASH__.get("TR_NUM").toString());
						} else {
							this.master_error_process(LAST_ARRAY, __LMS_SEND_HASH__.get("TR_NUM").toString());
						}
						
						// Runs with the same master map whether or not the master insert counted a
						// row; if it throws, the catch below rolls back the whole batch.
						PSTMT_UPDATE.executeUpdate(__LMS_SEND_HASH__);
					}
					
					log.debug("LMS DONGBO - END : [th_cnt]" + th_cnt + "[size]"+ PARSED_RCPT_INFO.size() + "[loop_time]:"+ (System.currentTimeMillis() - time) + "ms");
				
				
				} catch (Exception e) {
					// The client rows are undone with the master row, so their recipients are
					// reported as failed.
					ERROR_MESSAGE = e.toString();
					EMS_CONNECTION.rollback();
					e.printStackTrace();
					log.error("LMS DONGBO - ROLLBACK!!! LMS 등록 오류"+ RCPT_ARRAY.toString(), e);
					for (Object rolledBack : inserted) {
						this.error_process((String[]) rolledBack, sms_seq);
					}
				}  finally {
					//Commit to DB - MMS_MSG,SC_CLIENT
					if(EMS_CONNECTION != null) {
						log.debug("LMS DONGBO - COMMIT TRUE : [th_cnt]" + th_cnt + "[size]"+ PARSED_RCPT_INFO.size());
						// Also runs after the rollback in the catch, when the batch has nothing
						// left to commit; auto-commit is then restored before the next batch.
						EMS_CONNECTION.commit();
						EMS_CONNECTION.setAutoCommit(true);
					}
				}
			}
		} finally {
			// Reached when the buffer is empty or an exception escapes, for example from
			// getConnection, setAutoCommit or commit; only statements that were prepared are
			// closed.
			if(PSTMT != null) 			PSTMT.close();
			if(PSTMT_SEQ != null) 		PSTMT_SEQ.close();
			if(PSTMT_SUB != null)		PSTMT_SUB.close();
			if(PSTMT_UPDATE != null) 	PSTMT_UPDATE.close();
			if(EMS_CONNECTION != null) 	EMS_CONNECTION.recycle();
			// Cleared so a later work() that gets no connection does not recycle it again.
			EMS_CONNECTION = null;
		}
	}
	
	/**
	 * Fills the master-row map from the recipient fields and the post's schedule information,
	 * using seq as TR_NUM. Any failure, such as no SUBJECT or an unreadable content file, is
	 * thrown to work(), which rolls the batch back.
	 */
	public Map setMasterMapping(String[] array, String seq) throws Exception {
		String post_id = "";
		String member_id = "";
		String from_number = "";
		String to_number = "";
		String content = "";
		
		try {
			// Field positions used here: 1 post id, 2 member id, 3 destination number, 6 sender
			// number.
			post_id      = array[1];
			member_id    = array[2];
			from_number  = array[6];
			to_number   = array[3];	     	
	     	
			__LMS_SEND_HASH__.put("TR_NUM"			, seq);
			__LMS_SEND_HASH__.put("MEMBER_ID"		, member_id);
			__LMS_SEND_HASH__.put("FROM_NUMBER"		, from_number);
			__LMS_SEND_HASH__.put("TO_NUMBER"		, to_number);
			__LMS_SEND_HASH__.put("POST_ID"			, post_id);   
			
			ContentInfo sendContentInfo = ContentInfoManager.getContentInfo(post_id);
			Properties prop = sendContentInfo.getScheduleInfo();  
			
			// 콘텐츠 정보를 파일에서 읽어옴
			content = FileUtil.readLocal(prop.getProperty("CONTENT").substring(7));
			
			// Turns the ${FIELD1}..${FIELD5} placeholders into %CHANGEWORD1%..%CHANGEWORD5%
			// markers, the same numbering setMapping uses for CHANGE_WORD1..5 on each client row;
			// "Hi ${FIELD1}" becomes "Hi %CHANGEWORD1%".
			content = content.replaceAll("\\$\\{FIELD1\\}", "\\%CHANGEWORD1\\%");
			content = content.replaceAll("\\$\\{FIELD2\\}", "\\%CHANGEWORD2\\%");
			content = content.replaceAll("\\$\\{FIELD3\\}", "\\%CHANGEWORD3\\%");
			content = content.replaceAll("\\$\\{FIELD4\\}", "\\%CHANGEWORD4\\%");
			content = content.replaceAll("\\$\\{FIELD5\\}", "\\%CHANGEWORD5\\%");
			
			__LMS_SEND_HASH__.put("CONTENT", content);		
			__LMS_SEND_HASH__.put("USER_ID"	, prop.getProperty("USER_ID",""));   
			__LMS_SEND_HASH__.put("SUBJECT"	, prop.get("SUBJECT"));   
			__LMS_SEND_HASH__.put("USER_DEPT", prop.getProperty("USER_DEPT",""));   
			// Replaces the array[6] value put above, which a schedule without FROM_NUMBER
			// keeps.
			__LMS_SEND_HASH__.put("FROM_NUMBER", prop.getProperty("FROM_NUMBER", from_number));
			
		} catch (Exception e) {
			throw e;
		}
		return __LMS_SEND_HASH__;
	}

	
	/**
	 * Success results use codes 54 and 10 at level 2; the error variants use 55 with the return
	 * code and log level held in sendState, and every variant appends the TR_NUM.
	 */
	protected void success_process(String[] _AGENT_ARRAY_, String trNum) {
		resultLog(_AGENT_ARRAY_, "54", "10", "250 LMS Message accepted for send TR_NUM :"+ trNum, (short) 2);
	}
	
	protected void error_process(String[] _AGENT_ARRAY_, String trNum) {
		resultLog(_AGENT_ARRAY_, "55", sendState.getRETURN_CODE(), "LMS fail " + ERROR_MESSAGE + " TR_NUM :"+ trNum , sendState.getLogLevel());
	}
	
	/**
	 * The master-row results are reported against the fields of the last inserted recipient, the
	 * array setMasterMapping used.
	 */
	protected void master_success_process(String[] _AGENT_ARRAY_, String trNum) {
		resultLog(_AGENT_ARRAY_, "54", "10", "250 LMS MMS_MSG Insert for send TR_NUM :"+ trNum, (short) 2);
	}
	
	protected void master_error_process(String[] _AGENT_ARRAY_, String trNum) {
		resultLog(_AGENT_ARRAY_, "55", sendState.getRETURN_CODE(), "LMS MMS_MSG Insert fail " + ERROR_MESSAGE + " TR_NUM :"+ trNum , sendState.getLogLevel());
	}
	
	/**
	 * Fills the client-row map for one recipient: seq as TR_NUM, cnt as TR_SEQ, ids and number
	 * from array[1..3], and up to five change words from the '|'-split spool field array[5]; any
	 * exception goes to work(), which fails only this recipient.
	 */
	public Map setMapping(String[] array, String seq, long cnt) throws Exception {
	
	     String send_type     = "";	     
	     String post_id       = "";
	     String member_id     = "";
	     String to_number     = "";
	     
	     String spool         = "";
	     String list_table    = "";
	     int spoolMaxLen = 18;
	     
     	try {
	     	send_type    = array[0];
	     	post_id      = array[1];
	     	member_id    = array[2];
	     	to_number   = array[3];	     	
	     	spool      = array[5];	     	
	     	list_table = array[10];	     

	     	//spool 나누기
	     	String[] arrMapping = StringUtil.split(spool, "|");
	     	
	     	
	     	__LMS_SEND_CLIENT_HASH__.put("TR_NUM"		, seq);
	     	__LMS_SEND_CLIENT_HASH__.put("TR_SEQ"		, cnt);     	
	     	__LMS_SEND_CLIENT_HASH__.put("MEMBER_ID"		, member_id);
	     	__LMS_SEND_CLIENT_HASH__.put("TO_NUMBER"		, to_number);	     	
	     	__LMS_SEND_CLIENT_HASH__.put("POST_ID"		, post_id);
	     
	     	ContentInfo sendContentInfo = ContentInfoManager.getContentInfo(post_id);
	     	Properties prop = sendContentInfo.getScheduleInfo();  
	     	
	     	// A schedule without SEND_STATE throws here, to work().
	     	if(prop.getProperty("SEND_STATE").equals("TEST")){
	     		// Test posts keep the full post id; post "P1" with member "M9" becomes "P1^TT^M9".
	     		__LMS_SEND_CLIENT_HASH__.put("POST_ID", post_id + "^TT^" + member_id);
	     	}else{
		     	// Non-test posts keep only the first 13 characters of post_id; a shorter id throws.
		     	__LMS_SEND_CLIENT_HASH__.put("POST_ID", post_id.substring(0,13) + "^TC^" + member_id);             
	     	}
	     	
	     	// The change words are taken only when the split gives more than 18 parts, so index 18
	     	// exists; a spool of exactly 18 parts sets none of them.
	     	if(arrMapping.length > spoolMaxLen){
	     		__LMS_SEND_CLIENT_HASH__.put("CHANGE_WORD1"	, arrMapping[14]);
	     		__LMS_SEND_CLIENT_HASH__.put("CHANGE_WORD2"	, arrMapping[15]);
	     		__LMS_SEND_CLIENT_HASH__.put("CHANGE_WORD3"	, arrMapping[16]);
	     		__LMS_SEND_CLIENT_HASH__.put("CHANGE_WORD4"	, arrMapping[17]);
	     		__LMS_SEND_CLIENT_HASH__.put("CHANGE_WORD5"	, arrMapping[18]);
        	}
			
		} catch (Exception e) {
			throw e;
		}
	
		return __LMS_SEND_CLIENT_HASH__;
	
	}
	
	/**
	 * Returns false only for table names that begin with TMS_SMS_LIST; a null name throws.
	 */
	public static boolean isAuto(String table) {
		if(table.startsWith("TMS_SMS_LIST")){
			return false;
		}else {
			return true;
		}
	}

	/**
	 * Fails the current recipient, then passes the rest of the parsed list to
	 * parsedListAllErrorProcess, the same call work() makes when no sequence can be read.
	 */
	protected void all_error_process() {
		error_process(RCPT_ARRAY);
		this.parsedListAllErrorProcess();
	}
}
