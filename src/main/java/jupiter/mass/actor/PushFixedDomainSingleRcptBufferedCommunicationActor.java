/*
 * Writes one push queue row per parsed recipient. work() holds one connection and one prepared
 * insert for the whole call and pops buffered entries. The rows of each entry run in a manual
 * transaction that is committed every 1000 processed rows and again at the end. setMapping builds
 * a fresh map per recipient: it splits the content and token, chooses request and message uids by
 * send state and post id shape, then copies the remaining schedule properties. Outcomes go to
 * resultLog through the success_process and two-argument error_process overrides.
 */
package jupiter.mass.actor;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import mercury.contents.common.basic.ContentInfo;
import mercury.contents.common.basic.ContentInfoManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;
import pluto.util.StringConvertUtil;
import pluto.util.StringUtil;

public class PushFixedDomainSingleRcptBufferedCommunicationActor extends AbstractSingleRcptCommunicationActor {
	private final static Logger log = LoggerFactory.getLogger(PushFixedDomainSingleRcptBufferedCommunicationActor.class);
	
	public static String QUERY_INSERT_PUSH_SEND = null;

	static {
		QUERY_INSERT_PUSH_SEND = SqlManager.getQuery("COMMON", "QUERY_INSERT_PUSH_SEND");
	}

	private eMsConnection		EMS_CONNECTION = null;
	private eMsPreparedStatement PSTMT = null;

	public static int th_cnt = 0;

	public PushFixedDomainSingleRcptBufferedCommunicationActor() throws Exception {
		super();
	}

	protected void work() throws Exception {
		try {
			EMS_CONNECTION = ConnectionPool.getConnection();
			PSTMT = EMS_CONNECTION.prepareStatement(QUERY_INSERT_PUSH_SEND, "${", "}");
			th_cnt++;
			CURR_STEP = -1;
			while (true) {
				if (RCPT_TO == null)
					RCPT_TO = INNER_BUFFERED_BIN.popupNoWait();
				if (RCPT_TO == null)
					break;
				if (log.isDebugEnabled()) log("pop up:" + RCPT_TO.toString());
				if (splitRcptInfo() == null) {
					if (log.isDebugEnabled()) log("split fail continue");
					continue;
				}
				
				log.debug("START : [th_cnt]" + th_cnt + "[size]" + PARSED_RCPT_INFO.size());
				long time = 0;
				try {
					// Auto-commit is off while an entry's rows are inserted; the finally below
					// commits and restores it whether or not the loop failed.
					EMS_CONNECTION.setAutoCommit(false);
					time = System.currentTimeMillis();
					Map __PUSH_SEND_HASH__ = null;
					int count =0;
					while (PARSED_RCPT_INFO.size() > 0) {
						Object NEXT_SPOOL = PARSED_RCPT_INFO.removeFirst();
						
						if (parseRcptInfo(NEXT_SPOOL) == false) {
							if (log.isDebugEnabled()) log("parseRcptInfo fail continue");
							continue;
						}
						if (this.connection_delay > 0) {
							try {
								Thread.sleep(this.connection_delay);
							} catch (Exception e) {
							}
						}
						start_process(RCPT_ARRAY);
						try {
							__PUSH_SEND_HASH__ = setMapping(RCPT_ARRAY);
							System.out.println("*** TMS_PUSH_QUE INSERT **** " + __PUSH_SEND_HASH__);
							int cnt = PSTMT.executeUpdate(__PUSH_SEND_HASH__);
							if (cnt > 0){
								success_process(RCPT_ARRAY);
							}else{
								error_process(RCPT_ARRAY, "TMS_PUSH_QUE INSERT CNT IS 0");
							}
						} catch (Exception e) {
							log.error("[Insert TMS_PUSH_QUE error]", e);
							error_process(RCPT_ARRAY, e.getMessage());
							continue;
						}
						
						// Rows whose insert ran are counted, whether it returned a row or zero;
						// the 1000th, 2000th and later such rows each trigger a commit.
						if(++count % 1000 == 0) {
							EMS_CONNECTION.commit();
						}
					} 
					log.debug("END : [th_cnt]" + th_cnt + "[size]" + PARSED_RCPT_INFO.size() + "[loop_time]:" + (System.currentTimeMillis() - time) + "ms");
				} catch(Exception e) {
					EMS_CONNECTION.rollback();
					log.error("ROLLBACK!!! PUSH 등록 오류 ["+Arrays.toString(RCPT_ARRAY) + "]",e);
				} finally {
					if (EMS_CONNECTION != null){
						if (log.isDebugEnabled() )log.debug("COMMIT TRUE : [th_cnt]" + th_cnt + "[size]" + PARSED_RCPT_INFO.size());
						EMS_CONNECTION.commit();
						EMS_CONNECTION.setAutoCommit(true);
					}
				}
			}
		} finally {
			if (EMS_CONNECTION != null)
				EMS_CONNECTION.recycle();
			if (this.PSTMT != null)
				this.PSTMT.close();
		}
	}
	protected void success_process(String[] _AGENT_ARRAY_)
	{
		resultLog(_AGENT_ARRAY_, "54", "10", "250 PUSH Message accepted for send", (short) 2);
	}
	/**
	 * Adds the reason text to the logged message; the code and log level still come from
	 * sendState.
	 */
	protected void error_process(String[] _AGENT_ARRAY_, String errorMessage)
	{
		resultLog(_AGENT_ARRAY_, "55", sendState.getRETURN_CODE(), "PUSH fail "+errorMessage, sendState.getLogLevel());
	}
	
	public Map<String, String> setMapping(String[] array) throws Exception
	{
		// A new HashMap per call, so no key carries over between recipients, and null values such
		// as a missing APP_GRP_KEY are accepted.
		Map<String, String> __PUSH_SEND_HASH__ = new HashMap<String, String>();
		
		String postId = "";
		String memberId = "";
		String token = "";
		String content = "";
		String contentPop = "";
		String listTable = "";
		int delimIdx = 0;
		int delimLen = "/**PUSH_DELIM**/".length();
		long uniKey = System.nanoTime();
		
		// The last 13 digits of System.nanoTime(), zero-padded to 13 digits on a freshly started
		// machine, serve as a per-call suffix for the uids.
		String sUniKey = String.format("%013d", uniKey);
		sUniKey = sUniKey.substring(sUniKey.length() - 13);
		int posMid = 0;
		String mId = "";
		String mIdSeq = "";
		String custId = "";
		String deviceId = "";
		ContentInfo sendContentInfo = null;
		Properties prop = null;
		int tokenIdx = 0;
		
		try {
			postId = array[1];
			memberId = array[2];
			token = array[3];
			content = array[4];
			listTable = array[10];
			
			if( content.length() > 0) {
				delimIdx = content.indexOf("/**PUSH_DELIM**/");
				
				if( delimIdx > -1) {
					contentPop = content.substring(0, delimIdx).trim();
					content = content.substring(delimIdx + delimLen, content.length()).trim();
				}
			}
			
			sendContentInfo = ContentInfoManager.getContentInfo(postId);
			prop = sendContentInfo.getScheduleInfo();
			
			// T^^D^^C gives token T, device D and customer C. The -1 split keeps empty fields, so
			// T^^ gives an empty device id, and without ^^ the whole string stays the token.
			if( token.length() > 0) {
				tokenIdx = token.indexOf("^^");
				
				if( tokenIdx > -1) {
					String[] tokens = token.split("\\^\\^", -1);
					token = tokens[0];
					deviceId = tokens[1];
					
					if( tokens.length > 2) {
						custId = tokens[2];
					}
				}
			}
			
			// Splits at the first underscore once any underscore follows the first character:
			// M1_2_3 gives mId M1 and mIdSeq 2_3. Without one, both stay empty.
			if( memberId.lastIndexOf('_') > 0) {
				posMid = memberId.indexOf('_');
				mId = memberId.substring(0, posMid);
				mIdSeq = memberId.substring(posMid+1);
			}
			
			String list_table_num = listTable.substring(listTable.lastIndexOf("_")+1);
			
			// SEND_STATE, and in test mode M_TYPE, must be present. Test uids end in -sUniKey, so
			// two calls for the same post and member differ unless those 13 digits repeat.
			if(prop.getProperty("SEND_STATE").equals("TEST") || prop.getProperty("SEND_STATE").equals("WFTEST")) {
				// A postId of up to 13 characters is taken whole.
				if(postId.length() <= 13 && !prop.getProperty("M_TYPE").equals("AUTO")) {
					__PUSH_SEND_HASH__.put("REQ_UID", "CT".concat(postId).concat("^").concat(memberId).concat("-").concat(sUniKey));
					__PUSH_SEND_HASH__.put("MSG_UID", postId.concat("-").concat(sUniKey));
					__PUSH_SEND_HASH__.put("MEMBER_ID", memberId);
					__PUSH_SEND_HASH__.put("CUST_ID", custId);
				} else {
					__PUSH_SEND_HASH__.put("REQ_UID", "AT".concat(postId).concat("^").concat(memberId).concat("|").concat(list_table_num).concat("-").concat(sUniKey));
					__PUSH_SEND_HASH__.put("MSG_UID", postId.concat("-").concat(sUniKey));
					__PUSH_SEND_HASH__.put("MEMBER_ID", mId);
					__PUSH_SEND_HASH__.put("MEMBER_ID_SEQ", mIdSeq);
					__PUSH_SEND_HASH__.put("CUST_ID", mId);
				}
			} else {
				// A post id with an underscore and a length other than 13 is treated as automatic.
				// Its REQ_UID is AA<postId>^<memberId>|<table suffix>, without sUniKey, and its
				// member and customer ids come from the split memberId.
				if(postId.indexOf('_') > -1 && postId.length() != 13 ) {
					__PUSH_SEND_HASH__.put("REQ_UID", "AA".concat(postId).concat("^").concat(memberId).concat("|").concat(list_table_num));
					__PUSH_SEND_HASH__.put("MSG_UID", postId.concat("^").concat(memberId));
					__PUSH_SEND_HASH__.put("MEMBER_ID", mId);
					__PUSH_SEND_HASH__.put("MEMBER_ID_SEQ", mIdSeq);
					__PUSH_SEND_HASH__.put("CUST_ID", mId);
				} else {
					// This branch needs a post id of at least 13 characters and uses only the
					// first 13.
					__PUSH_SEND_HASH__.put("REQ_UID", "CC"+postId.substring(0,13)+"^"+memberId);
					// && binds before ||, so the test holds when PUSH_TITLE or PUSH_MSG contains
					// both ${ and }; MSG_UID then ends in ^sUniKey.
					if(prop.getProperty("PUSH_TITLE","").indexOf("${") >= 0 && prop.getProperty("PUSH_TITLE","").indexOf("}") >= 0 || prop.getProperty("PUSH_MSG","").indexOf("${") >= 0 && prop.getProperty("PUSH_MSG","").indexOf("}") >= 0){
						__PUSH_SEND_HASH__.put("MSG_UID", postId.substring(0,13).concat("^").concat(sUniKey));
					} else {
						__PUSH_SEND_HASH__.put("MSG_UID", postId.substring(0,13));
					}
					__PUSH_SEND_HASH__.put("CUST_ID", memberId);
					__PUSH_SEND_HASH__.put("MEMBER_ID", memberId);
					__PUSH_SEND_HASH__.put("TOTAL_TYPE", prop.getProperty("TOTAL_TYPE"));
				}
			}
			
			__PUSH_SEND_HASH__.put("TOKEN_ID", token);
			__PUSH_SEND_HASH__.put("MEMBER_NAME", _MEMBER_HASH_.getAsString("TMS_M_NAME", ""));
			__PUSH_SEND_HASH__.put("APP_GRP_KEY", prop.getProperty("APP_GRP_KEY"));
			__PUSH_SEND_HASH__.put("DEVICE_ID", deviceId);
			
			StringBuffer buffer = new StringBuffer(512);
			String value, key;
			
			// Set before the copy loop, which therefore skips it. The schedule value is used
			// without placeholder substitution, with T as the default.
			__PUSH_SEND_HASH__.put("CONTENT_TYPE", prop.getProperty("CONTENT_TYPE", "T"));
			
			for( Enumeration<?> eNum = prop.propertyNames(); eNum.hasMoreElements();) {
				key		=	eNum.nextElement().toString();
				value	=	prop.getProperty(key);
				
				buffer.setLength(0);
				StringConvertUtil.ConvertString(buffer, value, _MEMBER_HASH_, "${","}",true,false);
				
				if (key.equals("CONTENT"))	continue;
				if (__PUSH_SEND_HASH__.containsKey(key)) continue;
				
				__PUSH_SEND_HASH__.put(key, StringUtil.trimNull(buffer));
			}
			
			// Put after the copy loop, so these keys replace any schedule property of the same
			// name.
			__PUSH_SEND_HASH__.put("POPUP_CONTENT", contentPop);
			__PUSH_SEND_HASH__.put("INAPP_CONTENT", content);
			__PUSH_SEND_HASH__.put("PUSH_KEY", "I");
			
			// An absent or empty PUSH_TTL becomes 1800.
			String pushTtl = "".equals(prop.getProperty("PUSH_TTL", "")) == true ? "1800" : prop.getProperty("PUSH_TTL", "");
			
			__PUSH_SEND_HASH__.put("PUSH_TTL", pushTtl);
			__PUSH_SEND_HASH__.put("RESERVE_TIME", prop.getProperty("RESERVE_TIME"));

		} catch (Exception e) {
			log.error(getName(), e);
			throw e;
		}
		return __PUSH_SEND_HASH__;
	}

	@Override
	protected void all_error_process() {
		error_process(RCPT_ARRAY, "all error");
		parsedListAllErrorProcess();
	}
}
