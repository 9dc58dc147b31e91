/*
 * Writes per-row SMS send results back for campaign messages. init_con takes one pooled connection
 * and prepares thirteen statements on it: one list update for each monthly send-list table, with
 * that table name spliced into the query text, and one queue-log update bound to the given table.
 * update runs the month's list update and then the queue-log update for a result row. release
 * closes the statements and returns the connection. init_con must come before update and release
 * after it, which is the order update_process in SmsUpdator follows.
 */
package jupiter.mass.log.updator;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;

public class SmsCampUpdator extends SmsUpdator{

	private static final Logger log = LoggerFactory.getLogger(SmsCampUpdator.class);							   

	
	private static String CAMP_LIST_TABLE = "TMS_CAMP_SEND_LIST_";
	/**
	 * A connection of its own, taken from the pool in init_con and separate from the parent's
	 * SOURCE_CONNECTION; every statement below is prepared on it.
	 */
	protected eMsConnection UPDATOR_CONNECTION = null; 
	
	/**
	 * One prepared list update per month, 01 to 12; getPps chooses among them by the month digits
	 * in a row's LIST_TABLE value.
	 */
	private eMsPreparedStatement SEND_LIST_PSTMT_01 = null;
	private eMsPreparedStatement SEND_LIST_PSTMT_02 = null;
	private eMsPreparedStatement SEND_LIST_PSTMT_03 = null;
	private eMsPreparedStatement SEND_LIST_PSTMT_04 = null;
	private eMsPreparedStatement SEND_LIST_PSTMT_05 = null;
	private eMsPreparedStatement SEND_LIST_PSTMT_06 = null;
	private eMsPreparedStatement SEND_LIST_PSTMT_07 = null;
	private eMsPreparedStatement SEND_LIST_PSTMT_08 = null;
	private eMsPreparedStatement SEND_LIST_PSTMT_09 = null;
	private eMsPreparedStatement SEND_LIST_PSTMT_10 = null;
	private eMsPreparedStatement SEND_LIST_PSTMT_11 = null;
	private eMsPreparedStatement SEND_LIST_PSTMT_12 = null;
	

	private eMsPreparedStatement SMS_QUE_LOG_PSTMT = null;

	/**
	 * Both queries are read when the instance is built. The @{...} markers are table names
	 * replaced as text before preparing, and the ${...} markers are handed to prepareStatement as
	 * its placeholders.
	 */
	private String UPDATE_TMS_SMS_LIST_N = SqlManager.getQuery("MASS_UPDATE", "UPDATE_TMS_SMS_LIST_N");
	private String UPDATE_TMS_SMS_QUE_LOG = SqlManager.getQuery("COMMON_UPDATE", "UPDATE_TMS_SMS_QUE_LOG");

	
	public void init_con(String queLogTable) throws Exception {

		String listTable="";
		String query = UPDATE_TMS_SMS_LIST_N;
		
		try {
			
			UPDATOR_CONNECTION = ConnectionPool.getConnection();

			for(int i=1 ;i<=12 ; i++){
				// For i = 3 this yields TMS_CAMP_SEND_LIST_03. It replaces @{LIST_TABLE} in the
				// untouched template on every pass, so each month's statement starts from the same
				// query.
				listTable = getMonthListTableName(Integer.toString(i), "CAMP");
				query = ppsParseSQL(UPDATE_TMS_SMS_LIST_N, "LIST_TABLE", listTable, "@{", "}");
				
				if(i==1) SEND_LIST_PSTMT_01 = UPDATOR_CONNECTION.prepareStatement(query,"${", "}");
				if(i==2) SEND_LIST_PSTMT_02 = UPDATOR_CONNECTION.prepareStatement(query,"${", "}");
				if(i==3) SEND_LIST_PSTMT_03 = UPDATOR_CONNECTION.prepareStatement(query,"${", "}");
				if(i==4) SEND_LIST_PSTMT_04 = UPDATOR_CONNECTION.prepareStatement(query,"${", "}");
				if(i==5) SEND_LIST_PSTMT_05 = UPDATOR_CONNECTION.prepareStatement(query,"${", "}");
				if(i==6) SEND_LIST_PSTMT_06 = UPDATOR_CONNECTION.prepareStatement(query,"${", "}");
				if(i==7) SEND_LIST_PSTMT_07 = UPDATOR_CONNECTION.prepareStatement(query,"${", "}");
				if(i==8) SEND_LIST_PSTMT_08 = UPDATOR_CONNECTION.prepareStatement(query,"${", "}");
				if(i==9) SEND_LIST_PSTMT_09 = UPDATOR_CONNECTION.prepareStatement(query,"${", "}");
				if(i==10)SEND_LIST_PSTMT_10 = UPDATOR_CONNECTION.prepareStatement(query,"${", "}");
				if(i==11)SEND_LIST_PSTMT_11 = UPDATOR_CONNECTION.prepareStatement(query,"${", "}");
				if(i==12)SEND_LIST_PSTMT_12 = UPDATOR_CONNECTION.prepareStatement(query,"${", "}");
			}
			
			// The substituted text is written back into the field, so the queue-log table chosen
			// here stays in this instance's query.
			UPDATE_TMS_SMS_QUE_LOG = ppsParseSQL(UPDATE_TMS_SMS_QUE_LOG, "SMS_LIST_TABLE", queLogTable, "@{", "}");
				
			SMS_QUE_LOG_PSTMT = UPDATOR_CONNECTION.prepareStatement(UPDATE_TMS_SMS_QUE_LOG,"${", "}");
				
		} catch (Exception e) {
			// Errors are logged and rethrown. Whatever was prepared so far is closed and the
			// connection recycled.
			log.error("updator error", e);
			release();
			throw e;
		}
	}
	
	public void release() throws Exception {

		if (SEND_LIST_PSTMT_01 != null)
			SEND_LIST_PSTMT_01.close();
		if (SEND_LIST_PSTMT_02 != null)
			SEND_LIST_PSTMT_02.close();
		if (SEND_LIST_PSTMT_03 != null)
			SEND_LIST_PSTMT_03.close();
		if (SEND_LIST_PSTMT_04 != null)
			SEND_LIST_PSTMT_04.close();
		if (SEND_LIST_PSTMT_05 != null)
			SEND_LIST_PSTMT_05.close();
		if (SEND_LIST_PSTMT_06 != null)
			SEND_LIST_PSTMT_06.close();
		if (SEND_LIST_PSTMT_07 != null)
			SEND_LIST_PSTMT_07.close();
		if (SEND_LIST_PSTMT_08 != null)
			SEND_LIST_PSTMT_08.close();
		if (SEND_LIST_PSTMT_09 != null)
			SEND_LIST_PSTMT_09.close();
		if (SEND_LIST_PSTMT_10 != null)
			SEND_LIST_PSTMT_10.close();
		if (SEND_LIST_PSTMT_11 != null)
			SEND_LIST_PSTMT_11.close();
		if (SEND_LIST_PSTMT_12 != null)
			SEND_LIST_PSTMT_12.close();
		
		if (SMS_QUE_LOG_PSTMT != null)
			SMS_QUE_LOG_PSTMT.close();
		// Nulled once recycled, so a second release (init_con's and the caller's) recycles it once.
		if (UPDATOR_CONNECTION != null)
			UPDATOR_CONNECTION.recycle();
		UPDATOR_CONNECTION = null;
	}
	
	
	public void update(Properties smsSendResultValue, String list_table) throws Exception {
		
		try {
			
			
			// Marks the row as written; the catch below turns this into F, so the queue log still
			// records the row when the list update fails.
			smsSendResultValue.setProperty("CHECK_FLAG", "Y");
			
			smsSendResultValue.setProperty("SMS_LIST_TABLE", list_table);
			// The month statement is chosen from the row's LIST_TABLE column, not from the
			// list_table argument. If getPps finds no month it returns null, and the exception
			// that follows leads to the F path.
			getPps(smsSendResultValue.getProperty("LIST_TABLE")).executeUpdate(smsSendResultValue);
			// Runs only after the list update succeeded, so a Y in the queue log means both writes
			// went through.
			SMS_QUE_LOG_PSTMT.executeUpdate(smsSendResultValue);
			
		} catch(Exception e) {
			
			log.error("execute_main error", e);
			smsSendResultValue.setProperty("CHECK_FLAG", "F");
			// If this second write also throws, the exception leaves update and update_process
			// skips the row's statistics.
			SMS_QUE_LOG_PSTMT.executeUpdate(smsSendResultValue);
			
		}
	}
	
	// picks the prepared statement matching the month suffix of the list table name
	public eMsPreparedStatement getPps(String listTable) {

		// The checks run in order from 01 to 12 and need the digits to sit after index 0. For
		// TMS_CAMP_SEND_LIST_11 only the 11 test matches, at index 19.
		if(listTable.indexOf("01") > 0) return SEND_LIST_PSTMT_01;
		else if(listTable.indexOf("02") > 0) return SEND_LIST_PSTMT_02;
		else if(listTable.indexOf("03") > 0) return SEND_LIST_PSTMT_03;
		else if(listTable.indexOf("04") > 0) return SEND_LIST_PSTMT_04;
		else if(listTable.indexOf("05") > 0) return SEND_LIST_PSTMT_05;
		else if(listTable.indexOf("06") > 0) return SEND_LIST_PSTMT_06;
		else if(listTable.indexOf("07") > 0) return SEND_LIST_PSTMT_07;
		else if(listTable.indexOf("08") > 0) return SEND_LIST_PSTMT_08;
		else if(listTable.indexOf("09") > 0) return SEND_LIST_PSTMT_09;
		else if(listTable.indexOf("10") > 0) return SEND_LIST_PSTMT_10;
		else if(listTable.indexOf("11") > 0) return SEND_LIST_PSTMT_11;
		else if(listTable.indexOf("12") > 0) return SEND_LIST_PSTMT_12;
		else return null;
	} 
}
