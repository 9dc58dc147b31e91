/*
 * Updates SMS send results for auto sends on its own pooled connection. init_con prepares one list
 * update per month table 1 to 5 and one que log update for the given table, and release closes
 * them and recycles the connection. update must be called between the two. It derives bind values
 * from POST_ID and MEMBER_ID, updates the matching month list for members without an '*', and then
 * writes the que log row with CHECK_FLAG "Y". If any step throws, it writes that row again with
 * "F".
 */
package jupiter.mass.log.updator;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;

/**
 * @discription sms que log update call
 */
public class SmsAutoUpdator extends SmsUpdator{
	
	private static final Logger log = LoggerFactory.getLogger(SmsAutoUpdator.class);
	private static String AUTO_LIST_TABLE = "TMS_AUTO_SEND_LIST_";
	protected eMsConnection UPDATOR_CONNECTION = null;
	
	private eMsPreparedStatement SEND_LIST_PSTMT_01=null;
	private eMsPreparedStatement SEND_LIST_PSTMT_02=null;
	private eMsPreparedStatement SEND_LIST_PSTMT_03=null;	
	private eMsPreparedStatement SEND_LIST_PSTMT_04=null;		
	private eMsPreparedStatement SEND_LIST_PSTMT_05=null;		
	
	private eMsPreparedStatement SMS_QUE_LOG_PSTMT = null;	
	/**
	 * Both query texts are loaded when the instance is constructed.
	 */
	private String UPDATE_TMS_SMS_LIST_N = SqlManager.getQuery("AUTO_UPDATE", "UPDATE_TMS_SMS_LIST_N");
	private String UPDATE_TMS_SMS_QUE_LOG = SqlManager.getQuery("COMMON_UPDATE", "UPDATE_TMS_SMS_QUE_LOG");
	
	
	
	/******************************************************************************
	 * Generate a connection to database and prepare the statements.
	 * @param queLogTable String : sms que log table
	 * @throws Exception 
	 ******************************************************************************/
	public void init_con(String queLogTable) throws Exception {	
		String listTable ="";
		String query =UPDATE_TMS_SMS_LIST_N;
		try{
			UPDATOR_CONNECTION	= ConnectionPool.getConnection();
			// Statement i is prepared from UPDATE_TMS_SMS_LIST_N with the AUTO month table name
			// for i passed as the LIST_TABLE mapping; getPps later picks one by the "0i" in the
			// name.
			for(int i=1;i<=5;i++){
				listTable = getMonthListTableName(Integer.toString(i), "AUTO");
				query = ppsParseSQL(UPDATE_TMS_SMS_LIST_N,"LIST_TABLE",listTable,"@{","}");
				// The "${" and "}" delimiters mark the bind names that executeUpdate fills from
				// the Properties it is given.
				if (i==1) SEND_LIST_PSTMT_01 = UPDATOR_CONNECTION.prepareStatement(query, "${", "}");
				if (i==2) SEND_LIST_PSTMT_02 = UPDATOR_CONNECTION.prepareStatement(query, "${", "}");
				if (i==3) SEND_LIST_PSTMT_03 = UPDATOR_CONNECTION.prepareStatement(query, "${", "}");
				if (i==4) SEND_LIST_PSTMT_04= UPDATOR_CONNECTION.prepareStatement(query, "${", "}");
				if (i==5) SEND_LIST_PSTMT_05= UPDATOR_CONNECTION.prepareStatement(query, "${", "}");
			}	
			// The field is overwritten with the text that has the que log table filled in.
			UPDATE_TMS_SMS_QUE_LOG = ppsParseSQL(UPDATE_TMS_SMS_QUE_LOG,"SMS_LIST_TABLE",queLogTable,"@{","}");
			SMS_QUE_LOG_PSTMT = UPDATOR_CONNECTION.prepareStatement(UPDATE_TMS_SMS_QUE_LOG, "${", "}");
		}catch(Exception e){
			log.error("sms que log update error",e);
			release();
			throw e;
		}
	}
	
	/******************************************************************************
	 * Close the statements and recycle the connection.
	 ******************************************************************************/
	public void release() throws Exception{
		// Each statement is null-checked because init_con may have stopped partway.
		if(SEND_LIST_PSTMT_01!=null) SEND_LIST_PSTMT_01.close();
		if(SEND_LIST_PSTMT_02!=null) SEND_LIST_PSTMT_02.close();
		if(SEND_LIST_PSTMT_03!=null) SEND_LIST_PSTMT_03.close();
		if(SEND_LIST_PSTMT_04!=null) SEND_LIST_PSTMT_04.close();
		if(SEND_LIST_PSTMT_05!=null) SEND_LIST_PSTMT_05.close();
		if(SMS_QUE_LOG_PSTMT!=null) SMS_QUE_LOG_PSTMT.close();
		// Nulled once recycled, so a second release (init_con's and the caller's) recycles it once.
		if(UPDATOR_CONNECTION!=null)UPDATOR_CONNECTION.recycle();
		UPDATOR_CONNECTION = null;
	}
	
	/**********************************************************************
	 * Update the send list and sms que log after transmission results are received.
	 * @param smsSendResultValue Properties : sms send result
	 * @param list_table String : sms que log table
	 * @throws Exception 
	 **********************************************************************/
	
	public void update(Properties smsSendResultValue, String list_table) throws Exception{
		boolean testFlag = false;
		String postId	= smsSendResultValue.getProperty("POST_ID");
		String memberId =  smsSendResultValue.getProperty("MEMBER_ID");
		try {
			// "Y" is the default flag; the catch path changes it to "F".
			smsSendResultValue.setProperty("CHECK_FLAG","Y");

			smsSendResultValue.setProperty("SMS_LIST_TABLE",list_table);
			postId = smsSendResultValue.getProperty("POST_ID");
			// POST_ID is split at its first underscore, so "W_12" gives WORKDAY "W" and SEQNO
			// "12"; with no underscore, substring throws and the failure path runs.
			int posPostid = postId.indexOf("_");
			String workDay 	= postId.substring(0,posPostid);
			String seqNo	= postId.substring(posPostid+1);
			smsSendResultValue.setProperty("WORKDAY",workDay);
			smsSendResultValue.setProperty("SEQNO",seqNo);
			
			// An '*' after the first character means the M_ID*WORK_SEQ form, where "m1*3" gives
			// M_ID "m1" and WORK_SEQ "3"; these rows skip the month list update.
			if(smsSendResultValue.getProperty("MEMBER_ID").indexOf("*")>0){
				int pos            = smsSendResultValue.getProperty("MEMBER_ID").indexOf("*");
				String mId          = smsSendResultValue.getProperty("MEMBER_ID").substring(0,pos);				
				String workSeq			= smsSendResultValue.getProperty("MEMBER_ID").substring(pos+1);				
				smsSendResultValue.setProperty("M_ID", mId);
				smsSendResultValue.setProperty("WORK_SEQ", workSeq);
			}else{
				// Otherwise MEMBER_ID is split at its first underscore, so "m1_2" gives M_ID "m1"
				// and M_ID_SEQ "2"; with no underscore, substring throws.
				int pos            = memberId.indexOf("_");
				String mId          = memberId.substring(0,pos);										
				String mIdSeq			= memberId.substring(pos+1);									
				smsSendResultValue.setProperty("M_ID", mId);
				smsSendResultValue.setProperty("M_ID_SEQ", mIdSeq);
				// If getPps returns null for an unknown LIST_TABLE, a NullPointerException sends
				// the row to the failure path.
				getPps(smsSendResultValue.getProperty("LIST_TABLE")).executeUpdate(smsSendResultValue);
			}

			// The que log row is updated for both member forms.
			SMS_QUE_LOG_PSTMT.executeUpdate(smsSendResultValue);
		} catch (Exception e) {
			e.printStackTrace();
			log.error("SmsAutoUpdator","update",e);
			// The same que log row is written with CHECK_FLAG "F"; if this write throws too, the
			// exception reaches the caller.
			smsSendResultValue.setProperty("CHECK_FLAG","F");
			SMS_QUE_LOG_PSTMT.executeUpdate(smsSendResultValue);
		}
	}

	public eMsPreparedStatement getPps(String listTable){
		// The first of "01" to "05" found after position 0 picks the statement, so "X_LIST_03"
		// selects the third; a name with none of them returns null.
		if(listTable.indexOf("01")>0){
			return SEND_LIST_PSTMT_01;
		}else if(listTable.indexOf("02")>0){
			return SEND_LIST_PSTMT_02;
		}else if(listTable.indexOf("03")>0){
			return SEND_LIST_PSTMT_03;
		}else if(listTable.indexOf("04")>0){
			return SEND_LIST_PSTMT_04;
		}else if(listTable.indexOf("05")>0){
			return SEND_LIST_PSTMT_05;
		}else{
			return null;
		}
	}
}
