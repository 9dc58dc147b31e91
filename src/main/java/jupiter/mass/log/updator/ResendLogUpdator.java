package jupiter.mass.log.updator;

import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.common.log.LogUpdatorImpl;
import pluto.config.SqlManager;

/**
 * @discription 개별전송 목록테이블 재전송 로그 업데이트
 */
public class ResendLogUpdator extends LogUpdatorImpl {
	
	private static final Logger log = LoggerFactory.getLogger(ResendLogUpdator.class);
	
	/**
	 * Loaded once in the static block and shared by all instances.
	 */
	protected static List QUERY_UPDATE_START		= null;
	protected static List QUERY_UPDATE_SUCCESS 		= null;	
	protected static List QUERY_UPDATE_FAIL 		= null;

	/******************************************************************************
	 * Only once, load the update queries. Exits the process if they cannot be loaded.
	 ******************************************************************************/
	
	static{
		// If any query cannot be loaded, the JVM exits with status 1 during class loading.
		try{
			QUERY_UPDATE_START 			= SqlManager.getMultiQuery("PERSONAL_RESEND", "QUERY_UPDATE_START");
			
			QUERY_UPDATE_SUCCESS 		= SqlManager.getMultiQuery("PERSONAL_RESEND", "QUERY_UPDATE_SUCCESS");
			QUERY_UPDATE_FAIL 			= SqlManager.getMultiQuery("PERSONAL_RESEND", "QUERY_UPDATE_FAIL");
		}catch(Exception e){
			log.error("query error",e);
			System.exit(1);
		}
		
	}
	/******************************************************************************
	 * Default constructor.
	 ******************************************************************************/
	public ResendLogUpdator(){
		setName("ResendLogUpdator");
	}

	/**********************************************************************
	 * Update the resend log data after transmission results are received.
	 **********************************************************************/
	public String update(Object obj) throws Exception {
		// M_ID arrives as "<id>^<seq>", so "m1^3" becomes M_ID "m1" and WORK_SEQ "3", written back
		// into the caller's Properties. Without '^', substring throws.
		Properties __LOG_DATA__ = (Properties)obj;
		String __T_TYPE__ = __LOG_DATA__.getProperty("T_TYPE");
		String __T_CODE__ = __LOG_DATA__.getProperty("T_CODE");
		int pos            = __LOG_DATA__.getProperty("M_ID").indexOf("^");
		String mId          = __LOG_DATA__.getProperty("M_ID").substring(0,pos);
		String workSeq			= __LOG_DATA__.getProperty("M_ID").substring(pos+1);
		__LOG_DATA__.setProperty("M_ID", mId);
		__LOG_DATA__.setProperty("WORK_SEQ", workSeq);
		// T_TYPE 54 with code "00" is start and 54 with "10" is success, as the senders write them.
		// 55 is failure for any code. Any other combination changes nothing.
		if(__T_TYPE__.equals("54") && __T_CODE__.equals("00")){
			executeUpdateList(QUERY_UPDATE_START, __LOG_DATA__);
			return "START";
		}else if(__T_TYPE__.equals("54") && __T_CODE__.equals("10")){
			executeUpdateList(QUERY_UPDATE_SUCCESS, __LOG_DATA__);
			return "SUCCESS OK";
		}else if(__T_TYPE__.equals("55")){
			executeUpdateList(QUERY_UPDATE_FAIL, obj);
			return "ERROR OK";
		}
		return "NO UPDATE";
	}
	
	
}
