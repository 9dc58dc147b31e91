/*
 * Inserts one LMS row per recipient through the pool's default connection. work() drains the inner
 * buffer batch by batch and builds each recipient's parameters with setMapping into one shared
 * map. It inserts and commits each recipient on its own, and the map is cleared after every
 * recipient. On failure it rolls back that recipient and reports it with ERROR_MESSAGE. setMapping
 * picks the destination number by the member.info.encrypt.yn setting, tags POST_ID as test, auto
 * or campaign, and merges the schedule properties after filling them from the member data.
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

/**
 * 
 *  mass process
 *  
 *  
 *
 */
public class LmsFixedDomainSingleRcptBufferedCommunicationActor extends AbstractSingleRcptCommunicationActor {

	private static final Logger		log 							= LoggerFactory.getLogger(LmsFixedDomainSingleRcptBufferedCommunicationActor.class);
	/**
	 * Loaded once in the static block; the statement binds ${...} names to keys of
	 * __LMS_SEND_HASH__.
	 */
	private static String QUERY_INSERT_LMS_SEND									= null;
    /**
     * Set before each error_process call, so the result text carries the exception string or the
     * zero-row message.
     */
    public  String ERROR_MESSAGE												= null;
    
    private eMsConnection EMS_CONNECTION 										= null;
    private eMsPreparedStatement  PSTMT 										= null;

    
    /**
     * Parameters for one recipient's insert, cleared after every attempt.
     */
    private Map __LMS_SEND_HASH__                                              = new Hashtable();
    /**
     * Static counter shared by every instance, raised once per work() call and used only in log
     * lines.
     */
    private static int		th_cnt 														= 0;
    private static ConnectInfo TARGET_CONNECT_INFO										= null;
	
	static {
		QUERY_INSERT_LMS_SEND    = SqlManager.getQuery("COMMON", "QUERY_INSERT_LMS_SEND");
	}
	
	public LmsFixedDomainSingleRcptBufferedCommunicationActor() throws Exception {}

	protected void work() throws Exception {
		try {
			// Uses the pool's default connection, with no connect info.
			EMS_CONNECTION 	= ConnectionPool.getConnection();
			PSTMT 			= EMS_CONNECTION.prepareStatement(QUERY_INSERT_LMS_SEND, "${" , "}");
			
			th_cnt++;
			CURR_STEP = -1;
			while(true) {
				
				// An RCPT_TO already set is processed first; otherwise the next item is taken
				// without waiting, and null ends work().
				if(RCPT_TO == null) RCPT_TO	= INNER_BUFFERED_BIN.popupNoWait();
				if(RCPT_TO == null) break;
				if(log.isDebugEnabled()) log("pop up:"+ RCPT_TO.toString());

				if(this.splitRcptInfo() == null) {
					if(log.isDebugEnabled()) log("split fail continue");
					continue;
				}

				log.debug("LMS 1TO1 - START : [th_cnt]" + th_cnt + "[size]"+ PARSED_RCPT_INFO.size());
				
				try{

					// Each recipient's insert is committed once its result is logged, so a later
					// rollback undoes only the recipient that failed.
					EMS_CONNECTION.setAutoCommit(false);
					long time = System.currentTimeMillis();
					
					while(PARSED_RCPT_INFO.size() > 0) {
						try{
							Object NEXT_SPOOL = PARSED_RCPT_INFO.removeFirst();
							if(!this.parseRcptInfo(NEXT_SPOOL)) {
								if(log.isDebugEnabled()) log("parseRcptInfo fail continue");
								continue;
							}
							
							// Waits connection_delay milliseconds before each insert; an
							// interrupted sleep is only logged.
							if(connection_delay > 0)
								try {Thread.currentThread().sleep(connection_delay);} catch (Exception __ex__) { log("1001="+ __ex__.getMessage());}

						} catch (Exception __ex__) {
							log("1002="+ __ex__.getMessage());
							continue;
						}

						try {
							//@@ 전송정보에 대한 매핑 수행
							start_process(RCPT_ARRAY);
							this.setMapping(RCPT_ARRAY);
							// A row count of zero is reported as a failure with a fixed message
							// instead of an exception text.
							int cnt = PSTMT.executeUpdate(__LMS_SEND_HASH__);
							if(cnt > 0) {
								this.success_process(RCPT_ARRAY);
							}else {
								ERROR_MESSAGE = "LMS INSERT CNT IS 0";
								this.error_process(RCPT_ARRAY);
							}
							EMS_CONNECTION.commit();
						} catch (Exception e) {
							log.error(getName(), e);
							
							ERROR_MESSAGE = e.toString();
							this.error_process(RCPT_ARRAY);
							// Rolls back this recipient's row only; earlier ones are committed.
							EMS_CONNECTION.rollback();
						} finally {
							__LMS_SEND_HASH__.clear();
						}
					}
					
					if(log.isDebugEnabled()) log.debug("LMS 1TO1 - END : [th_cnt]" + th_cnt + "[size]"+ PARSED_RCPT_INFO.size() + "[loop_time]:"+ (System.currentTimeMillis() - time) + "ms");
				
				} catch (Exception e) {
					// Reached only by exceptions outside the per-recipient handlers, such as from
					// setAutoCommit; rows already committed stay.
					EMS_CONNECTION.rollback();
					log.error("LMS 1TO1 - ROLLBACK!!! LMS 등록 오류"+ RCPT_ARRAY.toString());
				}  finally {
					if(EMS_CONNECTION != null) {
						log.debug("LMS 1TO1 - COMMIT TRUE : [th_cnt]" + th_cnt + "[size]"+ PARSED_RCPT_INFO.size());
						// Commits anything still pending and restores auto-commit before the next
						// batch.
						EMS_CONNECTION.commit();
						EMS_CONNECTION.setAutoCommit(true);
					}
				}
			}
		} finally {
			// The statement is closed before the connection goes back to the pool, and the field
			// is cleared so a later work() that gets no connection does not recycle it again.
			if(PSTMT != null) PSTMT.close();
			if(EMS_CONNECTION != null) EMS_CONNECTION.recycle();
			EMS_CONNECTION = null;
		}
	}
	
	/**
	 * Success uses codes 54 and 10 at level 2; failure uses 55 with the return code and log level
	 * held in sendState.
	 */
	protected void success_process(String[] _AGENT_ARRAY_) {
		resultLog(_AGENT_ARRAY_, "54", "10", "250 LMS Message accepted for send", (short) 2);
	}
	
	protected void error_process(String[] _AGENT_ARRAY_) {
		resultLog(_AGENT_ARRAY_, "55", sendState.getRETURN_CODE(), "LMS fail " + ERROR_MESSAGE, sendState.getLogLevel());
	}
		
	/**
	 * Builds the insert map for one recipient; any failure is logged and thrown to work(), which
	 * records it as the recipient's error.
	 */
	public Map setMapping(String[] array) throws Exception {
	    String send_type     = "";	     
	    String post_id       = "";
	    String member_id     = "";
	    String to_number     = "";
	    String content     = "";
	    String list_table    = "";
	    
    	try {
    		send_type    = array[0];
    		post_id      = array[1];
    		member_id    = array[2];
    		
    		// With the setting "Y", the number comes from array[11] and is decrypted by
    		// CryptoUtil.deTelNum; with the default "N", array[3] is used as is.
    		String ENC_YN = eMsSystem.getProperty("member.info.encrypt.yn", "N");
    		// 암호화 연계
    		if("Y".equals(ENC_YN)){
    			to_number   = array[11];
    			__LMS_SEND_HASH__.put("TO_NUMBER", CryptoUtil.deTelNum(to_number));
    		} else {
    			to_number   = array[3];
    			__LMS_SEND_HASH__.put("TO_NUMBER", to_number);
    		}
    		
    		content      = array[4];
    		list_table = array[10];	 
  
	     	__LMS_SEND_HASH__.put("MEMBER_ID", member_id);
	     	__LMS_SEND_HASH__.put("POST_ID", post_id);   
	     	__LMS_SEND_HASH__.put("CONTENT", content);
	     	
	     	ContentInfo sendContentInfo = ContentInfoManager.getContentInfo(post_id);
	     	Properties prop = sendContentInfo.getScheduleInfo();  
	     	
	     	// A schedule without SEND_STATE throws here.
	     	if(prop.getProperty("SEND_STATE").equals("TEST") || prop.getProperty("SEND_STATE").equals("WFTEST")){
		     	__LMS_SEND_HASH__.put("POST_ID", post_id  + "^TT^" + member_id);
		     	__LMS_SEND_HASH__.put("SENDTYPE", "TEST");	
	     	}else{
		     	// Auto when an underscore sits at positions 1 to 8 of the post id, or when the
		     	// send type is AUTORESEND; a post id under 9 characters throws. For post
		     	// "AB_123456", member "M1" and table "X_LIST_7", this gives "AB_123456^TA^M1^7".
		     	if (post_id.substring(0,9).indexOf("_") > 0 || send_type.equals("AUTORESEND")){
		     		__LMS_SEND_HASH__.put("POST_ID", post_id  + "^TA^" + member_id + "^" + list_table.substring(list_table.lastIndexOf("_")+1));
		     		__LMS_SEND_HASH__.put("SENDTYPE", "AUTO");		     			
		     	}else{
			     	// Campaign posts keep only the first 13 characters of the post id; a shorter
			     	// id throws.
			     	__LMS_SEND_HASH__.put("POST_ID", post_id.substring(0,13) + "^TC^" + member_id);             
			     	__LMS_SEND_HASH__.put("SENDTYPE", "CAMP");
		     	}		     		
	     	}	     
  
	    	StringBuffer buffer = new StringBuffer(512);
	    	
	    	// 스케줄 정보의 나머지 항목을 회원 정보로 치환하여 추가
	    	Enumeration<?> eNum = prop.propertyNames();
	    	String key = "";
	    	String value = "";
	    	while(eNum.hasMoreElements()) {
	    		key = eNum.nextElement().toString();
	    		value = prop.getProperty(key);
	    		buffer.setLength(0);
	    		
	    		StringConvertUtil.ConvertString(buffer, value, this._MEMBER_HASH_, "${", "}", true, false);
	    		if(!key.equals("CONTENT") && !__LMS_SEND_HASH__.containsKey(key))
	    			__LMS_SEND_HASH__.put(key, StringUtil.trimNull(buffer));
	    	}
	    	
	     	// These three always replace any value the loop added, using the raw schedule property
	     	// with an empty default.
	     	__LMS_SEND_HASH__.put("USER_ID"	, prop.getProperty("USER_ID",""));  
	     	__LMS_SEND_HASH__.put("USER_DEPT"	, prop.getProperty("USER_DEPT",""));
	     	__LMS_SEND_HASH__.put("SMS_ID"	, prop.getProperty("SMS_ID",""));
	     	
		} catch (Exception e) {
			// Logged here and rethrown, so work() also records it as this recipient's error.
			log("LMS __MMS_SEND_HASH__ put Exception is", e);
			throw e;
		}
	
		return __LMS_SEND_HASH__;
	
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
	 * parsedListAllErrorProcess.
	 */
	protected void all_error_process() {
		error_process(RCPT_ARRAY);
		this.parsedListAllErrorProcess();
	}
}
