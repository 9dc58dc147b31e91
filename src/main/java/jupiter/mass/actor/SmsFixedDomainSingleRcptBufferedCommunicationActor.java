/*
 * Drains recipient batches from the actor's buffer and writes one row per recipient with
 * QUERY_INSERT_SMS_SEND on a connection from the default pool. For each batch, work() turns off
 * autocommit, parses each recipient, fills the shared map with setMapping and runs the insert. The
 * result of each insert is reported through success_process or error_process. The map is cleared
 * after every attempt, and the batch is committed in a finally block. The connection and statement
 * are held only for the length of one work() call and are released when the buffer is empty.
 */
package jupiter.mass.actor;

import java.util.Enumeration;
import java.util.Hashtable;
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
import pluto.secure.crypto.CryptoUtil;
import pluto.util.StringConvertUtil;
import pluto.util.StringUtil;

public class SmsFixedDomainSingleRcptBufferedCommunicationActor extends AbstractSingleRcptCommunicationActor {

	private final static Logger log = LoggerFactory
			.getLogger(SmsFixedDomainSingleRcptBufferedCommunicationActor.class);

	public static String QUERY_INSERT_SMS_SEND = null;
	public String ERROR_MESSAGE = null;
	public static String QUERY_INSERT_LMS_MMS_SEND = null;

	private eMsConnection EMS_CONNECTION = null;
	private eMsPreparedStatement PSTMT = null;
	/**
	 * Named bind values for the insert statement. setMapping fills the map and work() clears it
	 * after each recipient, so no key from one recipient reaches the next row.
	 */
	private Map __SMS_SEND_HASH__ = new Hashtable();
	/**
	 * Counts work() calls across every actor of this class; the shown code uses it only in debug
	 * log lines.
	 */
	private static int th_cnt = 0;
	private static ConnectInfo TARGET_CONNECT_INFO = null;
	
	static {
		QUERY_INSERT_SMS_SEND = SqlManager
				.getQuery("COMMON", "QUERY_INSERT_SMS_SEND");
	}

	public SmsFixedDomainSingleRcptBufferedCommunicationActor()
			throws Exception {
	}

	@Override
	protected void work() throws Exception {

		try {
			EMS_CONNECTION = ConnectionPool.getConnection();
			// Placeholders written as ${NAME} in the query are bound from the map passed to
			// executeUpdate.
			PSTMT = EMS_CONNECTION.prepareStatement(
					QUERY_INSERT_SMS_SEND, "${", "}");
			th_cnt++;
			CURR_STEP = -1;
			WHILE_POPUP: while (true) {
				// A recipient that is already set is kept; otherwise one is popped without
				// waiting. A null after this means the buffer is empty, so work() returns and the
				// outer finally releases the statement and connection.
				if( null == this.RCPT_TO ) { this.RCPT_TO = this.INNER_BUFFERED_BIN.popupNoWait(); }
				if (null == this.RCPT_TO) {
					return;
				}
				if (log.isDebugEnabled()) {
					log("pop up:" + this.RCPT_TO.toString());
				}
				if (splitRcptInfo() == null) {
					if (log.isDebugEnabled()) {
						log("split fail continue");
					}
					continue WHILE_POPUP;
				}
				Object NEXT_SPOOL = null;
				int i = 0;
				log.debug("SMS 1TO1 - START : [th_cnt]"+th_cnt+"[size]"+this.PARSED_RCPT_INFO.size());
				try {
					// With autocommit off, all rows of one batch are committed together by the
					// finally block below.
					EMS_CONNECTION.setAutoCommit(false);
					long time = System.currentTimeMillis();
					WHILE_SPOOL: while (this.PARSED_RCPT_INFO.size() > 0) {
						log.debug("[cnt]" + i++);
						NEXT_SPOOL = this.PARSED_RCPT_INFO.removeFirst();

						// 스풀 파싱
						if (parseRcptInfo(NEXT_SPOOL) == false) {
							if (log.isDebugEnabled()) {
								log("parseRcptInfo fail continue");
							}
							continue WHILE_SPOOL;
						}

						if (connection_delay > 0) {
							try {
								Thread.currentThread().sleep(connection_delay);
							} catch (Exception e) {
							}
						}
						start_process(this.RCPT_ARRAY);
						try {
							// setMapping throws on a mapping error, so no partly filled row is
							// inserted; the catch below records the error.
							setMapping(this.RCPT_ARRAY);
							int cnt = PSTMT.executeUpdate(__SMS_SEND_HASH__);
							if( cnt > 0 ) {
								success_process(this.RCPT_ARRAY);
							}else {
								// An insert that affects zero rows counts as a failure and gets a
								// fixed message in place of an exception text.
								ERROR_MESSAGE = "SMS INSERT CNT IS 0";
								error_process(this.RCPT_ARRAY);	
							}
						} 
						catch (Exception e) {
							// An insert exception is stored in this actor's ERROR_MESSAGE before
							// error_process reads it.
							ERROR_MESSAGE = e.toString();
							error_process(this.RCPT_ARRAY);
							log.error("SMS INSERT ERROR : "+e.toString());
						}
						finally {
							__SMS_SEND_HASH__.clear();
						}
					}
					log.debug("SMS 1TO1 - END : [th_cnt]"+th_cnt+"[size]"+this.PARSED_RCPT_INFO.size()+"[loop_time]:"+(System.currentTimeMillis()-time)+"ms");
				}catch(Exception e) {
					// Only exceptions that escape the recipient loop reach this rollback. Insert
					// errors are caught per recipient, so rows that succeeded before such an error
					// are still committed. The finally block commits even after a rollback.
					EMS_CONNECTION.rollback();
					log.error("SMS 1TO1 - ROLLBACK!!! SMS 등록 오류", e);	
				}
				finally {
					if (EMS_CONNECTION != null) {
						log.debug("SMS 1TO1 - COMMIT TRUE : [th_cnt]"+th_cnt+"[size]"+this.PARSED_RCPT_INFO.size());
						EMS_CONNECTION.commit();
						EMS_CONNECTION.setAutoCommit(true);
					}
				}
			}
		} finally {
			// The statement is closed before the connection goes back to the pool, and the field
			// is cleared so a later work() that gets no connection does not recycle it again.
			if (PSTMT != null)
				PSTMT.close();
			if (EMS_CONNECTION != null)
				EMS_CONNECTION.recycle();
			EMS_CONNECTION = null;
		}
	}

	public void putFromNumber(String line) {
		try {
			__SMS_SEND_HASH__.put("FROM_NUMBER",
					line.substring(line.lastIndexOf("|") + 1));
		} catch (Exception e) {
			log.error("putFromNumbere error",e);
			__SMS_SEND_HASH__.put("FROM_NUMBER", "02-0000-0000");
		}
	}

	@Override
	protected void success_process(String[] _AGENT_ARRAY_) {
		resultLog(_AGENT_ARRAY_, "54", "10", "250 SMS Message accepted for send", (short)2);
	}

	@Override
	protected void error_process(String[] _AGENT_ARRAY_) {
		resultLog(_AGENT_ARRAY_, "55",
				this.sendState.getRETURN_CODE(), "SMS fail "+ERROR_MESSAGE, this.sendState.getLogLevel());
	}
	
	public Map setMapping(String[] array) throws Exception {
		String send_type = "";
		String post_id = "";
		String member_id = "";
		String to_number = "";
		String content = "";
		String list_table = "";

		try {
			send_type = array[0];
			post_id = array[1];
			member_id = array[2];
			String ENC_YN = eMsSystem.getProperty("member.info.encrypt.yn", "N");
			// When member data is stored encrypted, the number is read from array[11] and
			// decrypted; otherwise array[3] is used as it is.
			if("Y".equals(ENC_YN)) {
				to_number = array[11];
				__SMS_SEND_HASH__.put("TO_NUMBER", CryptoUtil.deTelNum(to_number));
			}else {
				to_number = array[3];
				__SMS_SEND_HASH__.put("TO_NUMBER", to_number);
			}
			content = array[4];
			list_table = array[10];
			
			__SMS_SEND_HASH__.put("MEMBER_ID", member_id);
			__SMS_SEND_HASH__.put("CONTENT", content);
			
			ContentInfo sendContentInfo = ContentInfoManager.getContentInfo(post_id);
            Properties prop = sendContentInfo.getScheduleInfo();
            
            // For TEST and WFTEST sends this branch puts no POST_ID, so a POST_ID key in the
            // schedule properties can still be copied in by the loop below. A schedule without
            // SEND_STATE throws here.
            if( prop.getProperty("SEND_STATE").equals("TEST") || prop.getProperty("SEND_STATE").equals("WFTEST") ) {
				__SMS_SEND_HASH__.put("POST_INFO", post_id+"_TT_"+member_id);
				__SMS_SEND_HASH__.put("SENDTYPE", "TEST");
			} else {
				// The send is AUTO when an '_' sits at positions 1 to 8 of the post id or the send
				// type is AUTORESEND. A list table "T_LIST_7" adds the suffix "7". A post id
				// shorter than 9 characters throws, as does a schedule without SEND_STATE.
				if( post_id.substring(0, 9).indexOf("_") > 0 || send_type.equals("AUTORESEND") ) {
					__SMS_SEND_HASH__.put("POST_ID", post_id+"^TA^"+member_id+"^"+list_table.substring(list_table.lastIndexOf("_")+1));
					__SMS_SEND_HASH__.put("SENDTYPE", "AUTO");
				}else {
					__SMS_SEND_HASH__.put("POST_ID", post_id.substring(0,13)+"^TC^"+member_id);
					__SMS_SEND_HASH__.put("SENDTYPE", "CAMP");
				}
			}
			StringBuffer buffer = new StringBuffer(512);
			Enumeration<?> eNum = prop.propertyNames();
        	// Each schedule property is expanded against _MEMBER_HASH_ through its ${...}
        	// placeholders. It is added only when the key is still absent, so the values set above
        	// take precedence, and CONTENT is skipped so that array[4] stays the message text.
        	for (; eNum.hasMoreElements(); ) {
        		String key = eNum.nextElement().toString();
        		String value = prop.getProperty(key);
    			buffer.setLength(0);
    			StringConvertUtil.ConvertString(buffer,value,_MEMBER_HASH_,"${","}",true,false);
    			if(!key.equals("CONTENT") && !__SMS_SEND_HASH__.containsKey(key)) {
    				__SMS_SEND_HASH__.put(key, StringUtil.trimNull(buffer));
				}
    		}
			// These three keys are written unconditionally after the loop, so they replace any
			// value the loop copied and default to empty when the schedule lacks them.
			__SMS_SEND_HASH__.put("USER_ID", prop.getProperty("USER_ID", ""));
			__SMS_SEND_HASH__.put("USER_DEPT", prop.getProperty("USER_DEPT", ""));
			__SMS_SEND_HASH__.put("SMS_ID", prop.getProperty("SMS_ID", ""));
			
		} catch (Exception e) {
			throw e;
		}
		return __SMS_SEND_HASH__;
	}
	
	/**
	 * 에러가 발생한 작업을 DB에 반영
	 */
	@Override
	protected void all_error_process() {
		// The current recipient is reported first, then every recipient still waiting in the
		// parsed list.
		error_process(this.RCPT_ARRAY);
		this.parsedListAllErrorProcess();
	}
}
