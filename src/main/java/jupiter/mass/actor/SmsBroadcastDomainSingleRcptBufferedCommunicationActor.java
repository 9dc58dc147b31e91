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
 * Drains recipient batches from INNER_BUFFERED_BIN into the SMS database. It writes one client row
 * per recipient (logged as SC_CLIENT) and one master row (logged as SC_TRAN), all keyed by the
 * same sequence value.
 */
public class SmsBroadcastDomainSingleRcptBufferedCommunicationActor extends AbstractSingleRcptCommunicationActor {

	private final static Logger log = LoggerFactory
			.getLogger(SmsBroadcastDomainSingleRcptBufferedCommunicationActor.class);

	private static String QUERY_INSERT_SMS_DONGBO_SEND = null;
	private static String QUERY_INSERT_SMS_CLIENT_SEND = null;
	private static String QUERY_SELECT_SMS_DONGBO_SEQ = null;
	private static String QUERY_UPDATE_SMS_DONGBO_SEND = null;

	public String ERROR_MESSAGE = null;

	private eMsConnection EMS_CONNECTION = null;
	private eMsPreparedStatement PSTMT = null;
	private eMsPreparedStatement PSTMT_SUB = null;
	private eMsPreparedStatement PSTMT_UPDATE = null;
	private eMsPreparedStatement PSTMT_SEQ = null;
	private eMsResultSet RS_SEQ = null;
	private Map __SMS_SEND_HASH__ = new Hashtable();
	private Map __SMS_SEND_CLIENT_HASH__ = new Hashtable();
	/**
	 * Shared by all instances and bumped once per work() call; it is read only in log lines.
	 */
	private static int th_cnt = 0;
	private static ConnectInfo TARGET_CONNECT_INFO = null;
	
	static {
		QUERY_INSERT_SMS_DONGBO_SEND = SqlManager
				.getQuery("COMMON", "QUERY_INSERT_SMS_DONGBO_SEND");
		QUERY_INSERT_SMS_CLIENT_SEND = SqlManager
				.getQuery("COMMON", "QUERY_INSERT_SMS_CLIENT_SEND");
		QUERY_SELECT_SMS_DONGBO_SEQ = SqlManager
				.getQuery("COMMON", "QUERY_SELECT_SMS_DONGBO_SEQ");
		QUERY_UPDATE_SMS_DONGBO_SEND = SqlManager.getQuery("COMMON", "QUERY_UPDATE_SMS_DONGBO_SEND");
		
		// Built once from the sms.db.* properties, so every instance connects to this database
		// rather than the default pool.
		TARGET_CONNECT_INFO = new ConnectInfo();
		TARGET_CONNECT_INFO.setDRIVER(eMsSystem.getProperty("sms.db.driver"));
		TARGET_CONNECT_INFO.setDB_URL(eMsSystem.getProperty("sms.db.url"));
		TARGET_CONNECT_INFO.setDB_UID(eMsSystem.getProperty("sms.db.id"));
		TARGET_CONNECT_INFO.setDB_PASS(eMsSystem.getProperty("sms.db.pass"));
		TARGET_CONNECT_INFO.setDB_INIT_QUERY(eMsSystem
				.getProperty("sms.db.init"));
		TARGET_CONNECT_INFO.setDB_BASE_CHARSET(eMsSystem
				.getProperty("sms.db.base.charset"));
		TARGET_CONNECT_INFO.setDB_OUT_CHARSET(eMsSystem
				.getProperty("sms.db.out.charset"));
		TARGET_CONNECT_INFO.setDB_IN_CHARSET(eMsSystem
				.getProperty("sms.db.in.charset"));
	}

	public SmsBroadcastDomainSingleRcptBufferedCommunicationActor()
			throws Exception {
	}

	@Override
	protected void work() throws Exception {

		boolean insertYn = false;
		int insResult = 0;
		try {
			EMS_CONNECTION = ConnectionPool.getConnection(TARGET_CONNECT_INFO);
			PSTMT_SEQ = EMS_CONNECTION.prepareStatement(
					QUERY_SELECT_SMS_DONGBO_SEQ, "${", "}");
			PSTMT = EMS_CONNECTION.prepareStatement(
					QUERY_INSERT_SMS_DONGBO_SEND, "${", "}");
			PSTMT_SUB = EMS_CONNECTION.prepareStatement(
					QUERY_INSERT_SMS_CLIENT_SEND, "${", "}");
			PSTMT_UPDATE = EMS_CONNECTION.prepareStatement(
					QUERY_UPDATE_SMS_DONGBO_SEND, "${", "}");
			th_cnt++;
			CURR_STEP = -1;

			WHILE_POPUP: while (true) {
				// A leftover RCPT_TO is handled before popping again; popupNoWait returns null on
				// an empty buffer, which ends work().
				if( null == this.RCPT_TO ) { this.RCPT_TO = this.INNER_BUFFERED_BIN.popupNoWait(); }
				if (null == this.RCPT_TO) {return;}

				if (log.isDebugEnabled()) { log("pop up:"+this.RCPT_TO.toString());}
				if (splitRcptInfo() == null) {
					if (log.isDebugEnabled()) { log("split fail continue");}
					continue WHILE_POPUP;
				}
				log.debug("[this.PARSED_RCPT_INFO.size()]"
						+ this.PARSED_RCPT_INFO.size());
				Object NEXT_SPOOL = null;
				long i = 0;
				insResult=0;
				insertYn = false;
				String sms_seq = "";
				// The recipients whose client rows this batch has inserted so far.
				LinkedList inserted = new LinkedList();
				try{
					// One sequence value per batch, used as TR_NUM on every client row and on the
					// master row. If the query returns no row, sms_seq stays empty; if it throws,
					// every recipient of the batch gets an error result and no rows are written.
					RS_SEQ = PSTMT_SEQ.executeQuery(__SMS_SEND_HASH__);
					if( RS_SEQ.next() ) {
						sms_seq = RS_SEQ.getString(1);
					}
				}catch(Exception e) {
					log.error("seq generate error", e );	
					sendState.set(e.toString(), "99");
					this.parsedListAllErrorProcess();
					continue;
				} finally {
					if( RS_SEQ != null )
						RS_SEQ.close();
				}	
				log.debug("SMS DONGBO - START : [th_cnt]"+th_cnt+"[size]"+this.PARSED_RCPT_INFO.size());
				try {
					// Only exceptions that escape the recipient loop, such as from the master
					// insert, reach the rollback, which reports the recipients inserted so far as
					// failed; the finally commits in every case.
					EMS_CONNECTION.setAutoCommit(false);
					long time = System.currentTimeMillis();
					WHILE_SPOOL: while (this.PARSED_RCPT_INFO.size() > 0) {
						// i counts every popped spool line, including ones that fail to parse, so
						// TR_SEQ starts at 1 per batch and can skip: if line 2 fails, rows get 1,
						// 3, 4.
						i++;
						NEXT_SPOOL = this.PARSED_RCPT_INFO.removeFirst();
						putFromNumber(NEXT_SPOOL.toString());
						// 스풀 파싱
						if (parseRcptInfo(NEXT_SPOOL) == false) {
							if (log.isDebugEnabled()) {
								log("parseRcptInfo fail continue");
							}
							continue WHILE_SPOOL;
						}
						// Optional pause of connection_delay milliseconds before each recipient
						// insert.
						if (connection_delay > 0) {
							try {
								Thread.currentThread().sleep(connection_delay);
							} catch (Exception e) {
							}
						}
						start_process(this.RCPT_ARRAY);
						try {
							// setMapping throws on a mapping error, so no partly filled row is
							// inserted; the catch below records the error for this recipient.
							setMapping(this.RCPT_ARRAY, sms_seq, i);
							int cnt = PSTMT_SUB.executeUpdate(__SMS_SEND_CLIENT_HASH__);
							log.debug("cnt:"+cnt+" SC_CLIENT Insert");
							if( cnt > 0 ) {
								success_process(this.RCPT_ARRAY, __SMS_SEND_CLIENT_HASH__.get("TR_NUM").toString());
								inserted.add(this.RCPT_ARRAY.clone());
							}else {
								error_process(this.RCPT_ARRAY, __SMS_SEND_CLIENT_HASH__.get("TR_NUM").toString());	
							}
						} 
						catch (Exception e) {
							log.error("SMS INSERT ERROR : ",e);
							ERROR_MESSAGE = e.toString();
							error_process(this.RCPT_ARRAY, sms_seq);
						}
						finally {
							// Both maps are emptied after each recipient, so no value carries into
							// the next row or into the master mapping.
							__SMS_SEND_HASH__.clear();
							__SMS_SEND_CLIENT_HASH__.clear();
						}
					}
					// insertYn is reset for each popped batch, so every batch with a client row gets
					// its master insert and update.
					if(!insertYn && !inserted.isEmpty()) {
						// Uses the last recipient whose client row was inserted.
						String[] LAST_ARRAY = (String[]) inserted.getLast();
						setMasterMapping(LAST_ARRAY, sms_seq);
						insResult = PSTMT.executeUpdate(__SMS_SEND_HASH__);
						insertYn = true;
						log.debug("insResult:"+insResult+" SC_TRAN Insert");
						if( insResult > 0 ) {
							master_success_process(LAST_ARRAY, __SMS_SEND_HASH__.get("TR_NUM").toString());
						}else {
							master_error_process(LAST_ARRAY, __SMS_SEND_HASH__.get("TR_NUM").toString());	
						}
						// Runs whatever the master insert returned.
						PSTMT_UPDATE.executeUpdate(__SMS_SEND_HASH__);
					}
					log.debug("SMS DONGBO - END : [th_cnt]"+th_cnt+"[size]"+this.PARSED_RCPT_INFO.size()+"[loop_time]:"+(System.currentTimeMillis()-time)+"ms");
				}catch(Exception e) {
					// Kept per actor; both error result methods put it into their text.
					ERROR_MESSAGE = e.toString();
					EMS_CONNECTION.rollback();
					log.error("SMS DONGBO - ROLLBACK!!! SMS 등록 오류", e);	
					for (Object rolledBack : inserted) {
						error_process((String[]) rolledBack, sms_seq);
					}
				}
				finally {
					if (EMS_CONNECTION != null) {
						log.debug("SMS DONGBO - COMMIT TRUE : [th_cnt]"+th_cnt+"[size]"+this.PARSED_RCPT_INFO.size());
						EMS_CONNECTION.commit();
						EMS_CONNECTION.setAutoCommit(true);
					}
				}
			}
		} finally {
			// Statements are closed before the connection goes back to the pool, and the field is
			// cleared so a later work() that gets no connection does not recycle it again.
			if (PSTMT != null)
				PSTMT.close();
			if (PSTMT_SEQ != null)
				PSTMT_SEQ.close();
			if( PSTMT_SUB != null )
				PSTMT_SUB.close();
			if( PSTMT_UPDATE != null )
				PSTMT_UPDATE.close();
			if (EMS_CONNECTION != null)
				EMS_CONNECTION.recycle();
			EMS_CONNECTION = null;
		}
	}

	/**
	 * Takes the text after the last '|', e.g. "a|b|010" gives "010"; a line without '|' is kept
	 * whole. Only a null line reaches the fallback number. It goes to the recipient's client row.
	 */
	public void putFromNumber(String line) {
		try {
			__SMS_SEND_CLIENT_HASH__.put("FROM_NUMBER",
					line.substring(line.lastIndexOf("|") + 1));
		} catch (Exception e) {
			log.error(e.getMessage());
			__SMS_SEND_CLIENT_HASH__.put("FROM_NUMBER", "02-0000-0000");
		}
	}

	/**
	 * Success is logged as "54"/"10" at level 2; failures use "55" with the code and level from
	 * sendState.
	 */
	protected void success_process(String[] _AGENT_ARRAY_, String trNum) {
		resultLog(_AGENT_ARRAY_, "54", "10", "250 SMS Message accepted for send TR_NUM :"+trNum, (short)2);
	}

	protected void error_process(String[] _AGENT_ARRAY_, String trNum) {
		resultLog(_AGENT_ARRAY_, "55",
				this.sendState.getRETURN_CODE(), "SMS fail "+ERROR_MESSAGE+" TR_NUM :"+trNum, this.sendState.getLogLevel());
	}
	protected void master_success_process(String[] _AGENT_ARRAY_, String trNum) {
		resultLog(_AGENT_ARRAY_, "54", "10", "250 SMS SC_TRAN Insert for send TR_NUM :"+trNum, (short)2);
	}

	protected void master_error_process(String[] _AGENT_ARRAY_, String trNum) {
		resultLog(_AGENT_ARRAY_, "55",
				this.sendState.getRETURN_CODE(), "SMS SC_TRAN Insert fail "+ERROR_MESSAGE, this.sendState.getLogLevel());
	}
	
	/**
	 * Fills the master map from array[1], [2], [3] and [6] plus the post schedule. Any failure
	 * is thrown to work(), which rolls the batch back.
	 */
	public Map setMasterMapping(String[] array, String seq) throws Exception {
		String post_id = "";
		String member_id = "";
		String from_number="";
		String to_number="";
		String content = "";
		try {
			post_id = array[1];
			member_id = array[2];
			from_number = array[6];
			to_number = array[3];
			__SMS_SEND_HASH__.put("TR_NUM", seq);
			__SMS_SEND_HASH__.put("MEMBER_ID", member_id);
			__SMS_SEND_HASH__.put("FROM_NUMBER", from_number);
			__SMS_SEND_HASH__.put("TO_NUMBER", to_number);
			__SMS_SEND_HASH__.put("POST_ID", post_id);
			
			ContentInfo sendContentInfo = ContentInfoManager
			.getContentInfo(post_id);
    		Properties prop = sendContentInfo.getScheduleInfo();
    		
    		// The first seven characters of CONTENT are dropped before it is read as a local file;
    		// a shorter value throws.
    		content = FileUtil.readLocal(prop.getProperty("CONTENT").substring(7));
    		
			// Regex replace of ${FIELDn} with %CHANGEWORDn% for n = 1 to 5, matching the
			// CHANGE_WORD1..5 values set per recipient. The escaped % comes out as a plain %.
			content = content.replaceAll("\\$\\{FIELD1\\}", "\\%CHANGEWORD1\\%");
			content = content.replaceAll("\\$\\{FIELD2\\}", "\\%CHANGEWORD2\\%");
			content = content.replaceAll("\\$\\{FIELD3\\}", "\\%CHANGEWORD3\\%");
			content = content.replaceAll("\\$\\{FIELD4\\}", "\\%CHANGEWORD4\\%");
			content = content.replaceAll("\\$\\{FIELD5\\}", "\\%CHANGEWORD5\\%");
			__SMS_SEND_HASH__.put("CONTENT", content);
			
			__SMS_SEND_HASH__.put("USER_ID", prop.getProperty("USER_ID", ""));
			__SMS_SEND_HASH__.put("USER_DEPT", prop.getProperty("USER_DEPT", ""));
			// Overrides the array[6] value put above, which a missing FROM_NUMBER keeps.
			__SMS_SEND_HASH__.put("FROM_NUMBER", prop.getProperty("FROM_NUMBER", from_number));
			
		} catch (Exception e) {
			throw e;
		}
		return __SMS_SEND_HASH__;
	}
	
	/**
	 * Fills the client row from array[1], [2], [3] and [5] plus the post schedule; array[0] and
	 * array[10] are read but not stored.
	 */
	public Map setMapping(String[] array, String seq, long cnt) throws Exception {
		String send_type = "";
		String post_id = "";
		String member_id = "";
		String to_number = "";
		String spool = "";
		String list_table = "";
		int spoolMaxLen = 18;

		try {
			send_type = array[0];
			post_id = array[1];
			member_id = array[2];
			to_number = array[3];
			spool = array[5];
			list_table = array[10];
			String[] arrMapping = StringUtil.split(spool, "|");
			__SMS_SEND_CLIENT_HASH__.put("TR_NUM", seq);
			__SMS_SEND_CLIENT_HASH__.put("TR_SEQ", cnt);
			__SMS_SEND_CLIENT_HASH__.put("MEMBER_ID", member_id);
			__SMS_SEND_CLIENT_HASH__.put("TO_NUMBER", to_number);
			__SMS_SEND_CLIENT_HASH__.put("POST_ID", post_id);
			
			ContentInfo sendContentInfo = ContentInfoManager.getContentInfo(post_id);
            Properties prop = sendContentInfo.getScheduleInfo();
            
            // A missing SEND_STATE, or outside test a post id shorter than 13 characters, throws
            // to work().
            if( prop.getProperty("SEND_STATE").equals("TEST") ) {
				__SMS_SEND_CLIENT_HASH__.put("POST_ID", post_id+"^TT^"+member_id);
			}else{
				__SMS_SEND_CLIENT_HASH__.put("POST_ID", post_id.substring(0,13)+"^TC^"+member_id);
			}
			
            // The change words need at least 19 '|'-separated fields in array[5]; with exactly 18,
            // none are set.
            if(arrMapping.length > spoolMaxLen) {
            	__SMS_SEND_CLIENT_HASH__.put("CHANGE_WORD1", arrMapping[14]);
    			__SMS_SEND_CLIENT_HASH__.put("CHANGE_WORD2", arrMapping[15]);
    			__SMS_SEND_CLIENT_HASH__.put("CHANGE_WORD3", arrMapping[16]);
    			__SMS_SEND_CLIENT_HASH__.put("CHANGE_WORD4", arrMapping[17]);
    			__SMS_SEND_CLIENT_HASH__.put("CHANGE_WORD5", arrMapping[18]);
            }
			

		} catch (Exception e) {
			throw e;
		}
		return __SMS_SEND_CLIENT_HASH__;
	}
	
	/**
	 * 에러가 발생한 작업을 DB에 반영
	 */
	@Override
	protected void all_error_process() {
		error_process(this.RCPT_ARRAY);
		this.parsedListAllErrorProcess();
	}
}
