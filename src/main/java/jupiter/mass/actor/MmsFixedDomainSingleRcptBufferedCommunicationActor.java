/*
 * Turns each buffered recipient into one row of an MMS send table. work() takes one connection per
 * call, drains INNER_BUFFERED_BIN, splits each popped entry into PARSED_RCPT_INFO, and reports
 * every parsed recipient through success_process or error_process. For each recipient, setMapping
 * fills the shared __MMS_SEND_HASH__ in place and QUERY_INSERT_MMS_SEND is then run on that same
 * map, so the two calls must stay in that order.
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
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;
import pluto.db.eMsResultSet;
import pluto.secure.crypto.CryptoUtil;
import pluto.util.StringConvertUtil;
import pluto.util.StringUtil;

public class MmsFixedDomainSingleRcptBufferedCommunicationActor extends AbstractSingleRcptCommunicationActor {
	private final static Logger log = LoggerFactory.getLogger(MmsFixedDomainSingleRcptBufferedCommunicationActor.class);
	
	/**
	 * Query texts are read once, when the class loads, from the COMMON group of SqlManager, and
	 * all instances share them.
	 */
	public static String QUERY_INSERT_MMS_SEND = null;
	public static String QUERY_INSERT_MMS_CONTENTS_INFO = null;
	public static String QUERY_SELECT_MMS_CONTENTS_SEQ = null;

	static {

		QUERY_INSERT_MMS_SEND = SqlManager.getQuery("COMMON", "QUERY_INSERT_MMS_SEND");

		QUERY_INSERT_MMS_CONTENTS_INFO = SqlManager.getQuery("COMMON", "QUERY_INSERT_MMS_CONTENTS_INFO");
		QUERY_SELECT_MMS_CONTENTS_SEQ = SqlManager.getQuery("COMMON", "QUERY_SELECT_MMS_CONTENTS_SEQ");
	}

	/**
	 * Opened at the start of each work() call and released in its finally block.
	 */
	private eMsConnection		EMS_CONNECTION = null;
	private eMsResultSet RS_CONT_SEQ	= null;
	private eMsPreparedStatement PSTMT = null;
	private eMsPreparedStatement PSTMT_SEQ = null;
	private eMsPreparedStatement PSTMT_ATTCH=null;
	/**
	 * This map is shared by every recipient of this actor. setMapping clears it first, so no key
	 * of one recipient stays for the next.
	 */
	private Map __MMS_SEND_HASH__ = new Hashtable();																// MMS 정보 전송 Map

	public static int th_cnt 				= 0;
	public static String	MMS_CONTENTS_SEQ	= "";
	
	public MmsFixedDomainSingleRcptBufferedCommunicationActor() throws Exception {
		super();
	}

	protected void work() throws Exception {
		th_cnt++;
		try {
			EMS_CONNECTION = ConnectionPool.getConnection();
			// Statements are prepared with ${ and } as placeholder delimiters, and executeUpdate
			// later receives the parameter map for them.
			PSTMT_SEQ = EMS_CONNECTION.prepareStatement(QUERY_SELECT_MMS_CONTENTS_SEQ, "${", "}");
			PSTMT_ATTCH = EMS_CONNECTION.prepareStatement(QUERY_INSERT_MMS_CONTENTS_INFO, "${", "}");
			PSTMT= EMS_CONNECTION.prepareStatement(QUERY_INSERT_MMS_SEND, "${", "}");
			
			CURR_STEP = -1;

			while (true) {

				// RCPT_TO is popped only when it is null, so an entry already set is handled
				// first; a null pop ends the loop, and the finally block then releases the
				// connection.
				if (RCPT_TO == null) {
					RCPT_TO = INNER_BUFFERED_BIN.popupNoWait();
				}

				if (RCPT_TO == null)
					break;
				
				if (log.isDebugEnabled()){ 	
					log("pop up:"+RCPT_TO.toString());
				}
				
				if (splitRcptInfo() == null) {
					
					if (log.isDebugEnabled()){
						log("split fail continue");
					}
					continue;
				}

				log.debug("[this.PARSED_RCPT_INFO.size()]"+PARSED_RCPT_INFO.size());
				
				String mms_cont_seq="";

				while (PARSED_RCPT_INFO.size() > 0) {

					Object NEXT_SPOOL = PARSED_RCPT_INFO.removeFirst();

					if (!parseRcptInfo(NEXT_SPOOL)) {
						if (log.isDebugEnabled()){
							log("parseRcptInfo fail continue");
						}
						continue;
					}

					if (connection_delay > 0) {
						try {
							Thread.sleep(connection_delay);
						} catch (Exception e) {
						}
					}

					// An earlier recipient's error must not reach this one's result lines.
					sendState.reset();
					start_process(RCPT_ARRAY);
					try {
						// setMapping fills __MMS_SEND_HASH__ in place, and the insert below reads
						// that same field, so its return value is not needed here.
						setMapping(RCPT_ARRAY,mms_cont_seq);
						if (PSTMT.executeUpdate(__MMS_SEND_HASH__) > 0) {
							success_process(RCPT_ARRAY);
						} else {
							sendState.set("MMS INSERT CNT IS 0", "99");
							error_process(RCPT_ARRAY);
						}
						// The sequence value is used for at most one insert and is cleared after it.
						mms_cont_seq="";
						
					} catch (Exception e) {
						// A failure in setMapping or in the insert marks only this recipient as
						// failed with code 99; the inner loop goes on with the next parsed entry.
						log.error(getName(), e);
						sendState.set(e.toString(), "99");
						error_process(RCPT_ARRAY);
					}
				}
			}
		} finally {
			// Closed once the buffer is drained or an exception leaves the loop, so that every
			// entry of this call has its statements.
			if ( RS_CONT_SEQ != null ) RS_CONT_SEQ.close();
			if ( EMS_CONNECTION != null ) EMS_CONNECTION.destroy();
			if ( this.PSTMT != null ) this.PSTMT.close();
			if ( this.PSTMT_ATTCH != null ) this.PSTMT_ATTCH.close();
			if ( this.PSTMT_SEQ != null ) this.PSTMT_SEQ.close();
		}
	}

	/**
	 * Array layout: 0 send type, 1 post id, 2 member id, 3 number, 4 content, 10 list table, 11
	 * encrypted number. Any Exception is thrown on to the caller.
	 */
	public Map setMapping(String[] array,String seq) throws Exception {

		String post_id = "";   
		String send_type = "";  
		String member_id = ""; 
		String to_number = "";
		String content = ""; 
		String list_table = "";
		
		try
        { 
			__MMS_SEND_HASH__.clear();
			send_type = array[0];
			post_id = array[1];
			member_id = array[2];
			//넘버가 암호화됐을때 
			String ENC_YN=eMsSystem.getProperty("member.info.encrypt.yn","N");
			if ("Y".equals(ENC_YN))
			{
				to_number = array[11];
				__MMS_SEND_HASH__.put("TO_NUMBER", CryptoUtil.deTelNum(to_number));
			}
			else
			{
				to_number = array[3];
				__MMS_SEND_HASH__.put("TO_NUMBER", to_number);
			}
		
			to_number = array[3];
			content = array[4];
			list_table = array[10];
            
			__MMS_SEND_HASH__.put("MEMBER_ID", member_id);
			__MMS_SEND_HASH__.put("POST_ID",		post_id);
			__MMS_SEND_HASH__.put("CONTENT", content);

			__MMS_SEND_HASH__.put("MMS_ATTACH_INFO_SEQ",  seq);
			
			
			ContentInfo sendContentInfo = ContentInfoManager.getContentInfo(post_id);
			Properties prop = sendContentInfo.getScheduleInfo();

			// SEND_STATE must be present in the schedule, or the call throws and the recipient is
			// reported as failed. TEST and WFTEST give post_id^TT^member_id.
			if (!prop.getProperty("SEND_STATE").equals("TEST") && !prop.getProperty("SEND_STATE").equals("WFTEST")) 
			{
				// post_id needs at least 9 characters. An underscore after the first character
				// within those 9, or send type AUTORESEND, makes an automatic send: post_id
				// AB_123456, member M1 and list table TBL_7 give AB_123456^TA^M1^7. A campaign
				// send instead needs 13 characters and uses the first 13.
				if(post_id.substring(0,9).indexOf("_") > 0 || send_type.equals("AUTORESEND"))
				{
					__MMS_SEND_HASH__.put("POST_ID",  post_id  + "^TA^" + member_id + "^" + list_table.substring(list_table.lastIndexOf("_")+1));
					__MMS_SEND_HASH__.put("SENDTYPE", "AUTO");
				}
				else
				{
					__MMS_SEND_HASH__.put("POST_ID",  post_id.substring(0,13) + "^TC^" + member_id);  
					__MMS_SEND_HASH__.put("SENDTYPE", "CAMP");
				}
			}
			else
			{
				__MMS_SEND_HASH__.put("POST_ID", post_id + "^TT^" + member_id);
				__MMS_SEND_HASH__.put("SENDTYPE", "TEST");
			}
			
			// With MMS_ATTACH_CNT of 2, FILE_NAME1 and FILE_NAME2 come from MMS_ATTACH_PATH_1 and
			// MMS_ATTACH_PATH_2, and FILE_CNT becomes 3. A missing path gives a null value, which
			// Hashtable.put rejects with a NullPointerException.
			int mms_attach_cnt=Integer.parseInt(prop.getProperty("MMS_ATTACH_CNT","0"));
			
			for(int i=1;i<=mms_attach_cnt;i++)
			{
				__MMS_SEND_HASH__.put("FILE_NAME" + i, prop.getProperty("MMS_ATTACH_PATH_"+i));//mms_filename
				__MMS_SEND_HASH__.put("FILE_TYPE" + i, prop.getProperty("IMG","I"));//file_type
			}		

			__MMS_SEND_HASH__.put("FILE_CNT", mms_attach_cnt+1);
			__MMS_SEND_HASH__.put("SUBJECT",		prop.getProperty("SUBJECT",""));
		
			//	추가 발송 파라미터 처리
			__MMS_SEND_HASH__.put("LIST_TABLE",			prop.getProperty("LIST_TABLE",""));
			__MMS_SEND_HASH__.put("CHANNEL_TYPE",	prop.getProperty("CHANNEL_TYPE",""));
			__MMS_SEND_HASH__.put("SMS_ID",			prop.getProperty("SMS_ID",""));
	        
	        //	스케줄 속성을 치환해서 아직 없는 키로 추가
	        StringBuffer buffer = new StringBuffer(512);
			// Each remaining schedule property is copied with ${...} placeholders replaced from
			// _MEMBER_HASH_. CONTENT and keys set above are skipped, so explicit values win over
			// schedule values of the same name.
			Enumeration<?> eNum=prop.propertyNames();

			while (eNum.hasMoreElements())
			{
				String key		=	eNum.nextElement().toString();
				String value	=	prop.getProperty(key);

				buffer.setLength(0);
				StringConvertUtil.ConvertString(buffer, value, _MEMBER_HASH_, "${","}",true,false);
				
				if (key.equals("CONTENT"))	continue;
				if (__MMS_SEND_HASH__.containsKey(key)) continue;
				
				__MMS_SEND_HASH__.put(key, StringUtil.trimNull(buffer));
			}

		}
		catch (Exception e)
		{
			throw e;
		}
		catch (Throwable e)
		{
			throw e;
		}

		return __MMS_SEND_HASH__;
	}

	/**
	 * Reports the recipient in RCPT_ARRAY as failed, then calls parsedListAllErrorProcess for the
	 * parsed list.
	 */
	@Override
	protected void all_error_process() {
		error_process(RCPT_ARRAY);
		parsedListAllErrorProcess();
	}
}
