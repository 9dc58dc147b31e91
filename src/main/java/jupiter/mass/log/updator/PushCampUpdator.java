/*
 * Applies push campaign result records to the database over one pooled connection held between
 * init_con and release. init_con prepares twelve monthly send-list update statements plus open,
 * click, open-stat, click-stat and queue-log statements. update then routes each record Properties
 * to the matching statements by its RTN_TYPE and OS, and ends by writing the queue log row with
 * CHECK_FLAG Y, or F when a step throws. release closes the statements and returns the connection,
 * so update is only usable between those two calls.
 */
package jupiter.mass.log.updator;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;

public class PushCampUpdator extends PushUpdator
{
	private static final Logger log = LoggerFactory.getLogger(PushCampUpdator.class);

	private static String CAMP_LIST_TABLE = "TMS_CAMP_SEND_LIST_";
	/**
	 * Pooled connection that owns every prepared statement below; set by init_con and nulled by
	 * release.
	 */
	protected eMsConnection   UPDATOR_CONNECTION = null;

	/**
	 * RTN_TYPE values that update treats as an open or a click; "S" instead selects the monthly
	 * send-list update.
	 */
	public final static String OPEN_TYPE       = "R";
	public final static String CLICK_TYPE     = "C";

	/**
	 * One send-list update per month 1 to 12, each bound to that month's campaign list table;
	 * getPps chooses among them.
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

	private eMsPreparedStatement SEND_OPEN_LIST_PSTMT = null;
	private eMsPreparedStatement SEND_CLICK_LIST_PSTMT = null;
	private eMsPreparedStatement SEND_OPEN_STAT_PSTMT = null;
	private eMsPreparedStatement SEND_CLICK_STAT_PSTMT = null;
	private eMsPreparedStatement PUSH_QUE_LOG_PSTMT = null;

	/** 최종 전송 성공 */
	private String UPDATE_TMS_PUSH_LIST_N = SqlManager.getQuery("MASS_UPDATE", "UPDATE_TMS_PUSH_LIST_N");
	/**
	 * These take their parameters from the record through ${...} markers; the queue log query also
	 * carries an @{PUSH_LIST_TABLE} table placeholder that init_con fills.
	 */
	private String UPDATE_TMS_CAMP_SEND_OPEN_N = SqlManager.getQuery("MASS_UPDATE", "UPDATE_TMS_CAMP_SEND_OPEN_N");
	private String UPDATE_TMS_CAMP_SEND_CLICK_N = SqlManager.getQuery("MASS_UPDATE", "UPDATE_TMS_CAMP_SEND_CLICK_N");
	private String UPDATE_TMS_CAMP_SEND_OPEN_STAT_N = SqlManager.getQuery("MASS_UPDATE", "UPDATE_TMS_CAMP_SEND_OPEN_STAT_N");
	private String UPDATE_TMS_CAMP_SEND_CLICK_STAT_N = SqlManager.getQuery("MASS_UPDATE", "UPDATE_TMS_CAMP_SEND_CLICK_STAT_N");
	/**
	 * Rewritten in place by init_con once the queue log table name has been substituted.
	 */
	private String UPDATE_TMS_PUSH_QUE_LOG = SqlManager.getQuery("COMMON_UPDATE", "UPDATE_TMS_PUSH_QUE_LOG");

	/**
	 * Prepares all statements on a fresh pooled connection, with queLogTable written into the
	 * queue log update. On any failure the partial set is released before the exception is
	 * rethrown.
	 */
	public void init_con(String queLogTable) throws Exception
	{
		String listTable = "";
		String query = UPDATE_TMS_PUSH_LIST_N;
		try
		{
			UPDATOR_CONNECTION = ConnectionPool.getConnection();

			// TMS_CAMP_SEND_LIST
			for(int i = 1 ; i <= 12 ; i ++)
			{
				listTable = this.getMonthListTableName(Integer.toString(i), "CAMP");
				// Each pass substitutes into the untouched template, so month i's statement names
				// only its own table. For example, i = 3 fills @{LIST_TABLE} with the name
				// getMonthListTableName returns for "3".
				query = ppsParseSQL(UPDATE_TMS_PUSH_LIST_N
									, "LIST_TABLE", listTable, "@{", "}"
									);

				if(i == 1)
				{
					SEND_LIST_PSTMT_01 = UPDATOR_CONNECTION.prepareStatement(query, "${", "}");
				}
				if(i == 2)
				{
					SEND_LIST_PSTMT_02 = UPDATOR_CONNECTION.prepareStatement(query, "${", "}");
				}
				if(i == 3)
				{
					SEND_LIST_PSTMT_03 = UPDATOR_CONNECTION.prepareStatement(query, "${", "}");
				}
				if(i == 4)
				{
					SEND_LIST_PSTMT_04 = UPDATOR_CONNECTION.prepareStatement(query, "${", "}");
				}
				if(i == 5)
				{
					SEND_LIST_PSTMT_05 = UPDATOR_CONNECTION.prepareStatement(query, "${", "}");
				}
				if(i == 6)
				{
					SEND_LIST_PSTMT_06 = UPDATOR_CONNECTION.prepareStatement(query, "${", "}");
				}
				if(i == 7)
				{
					SEND_LIST_PSTMT_07 = UPDATOR_CONNECTION.prepareStatement(query, "${", "}");
				}
				if(i == 8)
				{
					SEND_LIST_PSTMT_08 = UPDATOR_CONNECTION.prepareStatement(query, "${", "}");
				}
				if(i == 9)
				{
					SEND_LIST_PSTMT_09 = UPDATOR_CONNECTION.prepareStatement(query, "${", "}");
				}
				if(i == 10)
				{
					SEND_LIST_PSTMT_10 = UPDATOR_CONNECTION.prepareStatement(query, "${", "}");
				}
				if(i == 11)
				{
					SEND_LIST_PSTMT_11 = UPDATOR_CONNECTION.prepareStatement(query, "${", "}");
				}
				if(i == 12)
				{
					SEND_LIST_PSTMT_12 = UPDATOR_CONNECTION.prepareStatement(query, "${", "}");
				}
			}
			SEND_OPEN_LIST_PSTMT = UPDATOR_CONNECTION.prepareStatement(UPDATE_TMS_CAMP_SEND_OPEN_N, "${", "}");
			SEND_CLICK_LIST_PSTMT = UPDATOR_CONNECTION.prepareStatement(UPDATE_TMS_CAMP_SEND_CLICK_N, "${", "}");
			SEND_OPEN_STAT_PSTMT = UPDATOR_CONNECTION.prepareStatement(UPDATE_TMS_CAMP_SEND_OPEN_STAT_N, "${", "}");
			SEND_CLICK_STAT_PSTMT = UPDATOR_CONNECTION.prepareStatement(UPDATE_TMS_CAMP_SEND_CLICK_STAT_N, "${", "}");
			UPDATE_TMS_PUSH_QUE_LOG = ppsParseSQL(UPDATE_TMS_PUSH_QUE_LOG, "PUSH_LIST_TABLE", queLogTable
					, "@{", "}"
					);
			PUSH_QUE_LOG_PSTMT = UPDATOR_CONNECTION.prepareStatement(UPDATE_TMS_PUSH_QUE_LOG, "${", "}");
		}
		catch (Exception e)
		{
			// The exception is logged and rethrown after whatever was prepared is released.
			log.error(e.getMessage());
			release();
			throw e;
		}

	}

	public void release() throws Exception
	{
		if(SEND_LIST_PSTMT_01 != null) SEND_LIST_PSTMT_01.close();
		if(SEND_LIST_PSTMT_02 != null) SEND_LIST_PSTMT_02.close();
		if(SEND_LIST_PSTMT_03 != null) SEND_LIST_PSTMT_03.close();
		if(SEND_LIST_PSTMT_04 != null) SEND_LIST_PSTMT_04.close();
		if(SEND_LIST_PSTMT_05 != null) SEND_LIST_PSTMT_05.close();
		if(SEND_LIST_PSTMT_06 != null) SEND_LIST_PSTMT_06.close();
		if(SEND_LIST_PSTMT_07 != null) SEND_LIST_PSTMT_07.close();
		if(SEND_LIST_PSTMT_08 != null) SEND_LIST_PSTMT_08.close();
		if(SEND_LIST_PSTMT_09 != null) SEND_LIST_PSTMT_09.close();
		if(SEND_LIST_PSTMT_10 != null) SEND_LIST_PSTMT_10.close();
		if(SEND_LIST_PSTMT_11 != null) SEND_LIST_PSTMT_11.close();
		if(SEND_LIST_PSTMT_12 != null) SEND_LIST_PSTMT_12.close();

		if(SEND_OPEN_LIST_PSTMT != null) SEND_OPEN_LIST_PSTMT.close();
		if(SEND_CLICK_LIST_PSTMT != null) SEND_CLICK_LIST_PSTMT.close();
		if(SEND_OPEN_STAT_PSTMT != null) SEND_OPEN_STAT_PSTMT.close();
		if(SEND_CLICK_STAT_PSTMT != null) SEND_CLICK_STAT_PSTMT.close();
		if(PUSH_QUE_LOG_PSTMT != null) PUSH_QUE_LOG_PSTMT.close();

		// Statements are closed before the connection goes back to the pool. Nulled once recycled,
		// so a second release (init_con's and the caller's) recycles it once.
		if(UPDATOR_CONNECTION != null) UPDATOR_CONNECTION.recycle();
		UPDATOR_CONNECTION = null;
	}

	/**
	 * Writes one result record. list_table is stored as PUSH_LIST_TABLE for the queue log, while
	 * the monthly statement is chosen from the record's own LIST_TABLE property. The record is
	 * mutated in place with the flags and counters the statements read.
	 */
	public void update(Properties pushSendResultValue, String list_table) throws Exception
	{
		boolean testFlag = false;
		try
		{
			pushSendResultValue.setProperty("CHECK_FLAG", "Y");
			pushSendResultValue.setProperty("PUSH_LIST_TABLE", list_table);

			// A REQ_UID containing CT after its first character marks a test send, and only the
			// queue log row is written for it.
			if(pushSendResultValue.getProperty("REQ_UID").indexOf("CT") > 0)
			{
				testFlag = true;
			}
			if(!testFlag)
			{
				// M_ID, WORK_SEQ 분리
				if(pushSendResultValue.getProperty("MEMBER_ID").indexOf("*") > 0)
				{
					// Splits at the first '*', so "ABC*17" gives M_ID "ABC" and WORK_SEQ "17". A
					// record taking this branch runs no list, open or click update. A '*' at
					// position 0 fails the > 0 test and falls to the else branch.
					int pos = pushSendResultValue.getProperty("MEMBER_ID").indexOf("*");
					String mId = pushSendResultValue.getProperty("MEMBER_ID").substring(0,pos);
					String workSeq = pushSendResultValue.getProperty("MEMBER_ID").substring(pos+1);
					pushSendResultValue.setProperty("M_ID", mId);
					pushSendResultValue.setProperty("WORK_SEQ", workSeq);
				}
				else
				{
					if(pushSendResultValue.getProperty("RTN_TYPE").equals("S"))
					{
						// If LIST_TABLE names no month, getPps returns null and this call throws,
						// which lands in the catch and marks the queue log row F.
						this.getPps(pushSendResultValue.getProperty("LIST_TABLE")).executeUpdate(pushSendResultValue);
					}
					else if(pushSendResultValue.getProperty("RTN_TYPE").equals(OPEN_TYPE))
					{
						// Exactly one OS counter is set to 1: "I" counts as iOS and any other OS
						// value counts as Android.
						if(pushSendResultValue.getProperty("OS").equals("I")){
							pushSendResultValue.setProperty("OPEN_CNT_IOS", "1");
							pushSendResultValue.setProperty("OPEN_CNT_ANDROID", "0");
						}else {
							pushSendResultValue.setProperty("OPEN_CNT_IOS", "0");
							pushSendResultValue.setProperty("OPEN_CNT_ANDROID", "1");
						}
						// The list row is written first, then the aggregate stat row; both read
						// the counters just set.
						SEND_OPEN_LIST_PSTMT.executeUpdate(pushSendResultValue);
						SEND_OPEN_STAT_PSTMT.executeUpdate(pushSendResultValue);
					}
					else if(pushSendResultValue.getProperty("RTN_TYPE").equals(CLICK_TYPE))
					{
						if(pushSendResultValue.getProperty("OS").equals("I")){
							pushSendResultValue.setProperty("CLICK_CNT_IOS", "1");
							pushSendResultValue.setProperty("CLICK_CNT_ANDROID", "0");
						}else {
							pushSendResultValue.setProperty("CLICK_CNT_IOS", "0");
							pushSendResultValue.setProperty("CLICK_CNT_ANDROID", "1");
						}
						SEND_CLICK_LIST_PSTMT.executeUpdate(pushSendResultValue);
						SEND_CLICK_STAT_PSTMT.executeUpdate(pushSendResultValue);
					}
				}
			}
			// Reached for test records, split records, routed records and unmatched RTN_TYPE
			// values alike, with CHECK_FLAG still Y.
			PUSH_QUE_LOG_PSTMT.executeUpdate(pushSendResultValue);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			log.error("PushCampUpdator", "execute_main", e);

			// TMS_PUSH_QUE_LOG
			pushSendResultValue.setProperty("CHECK_FLAG", "F");
			// Repeats the queue log write with CHECK_FLAG F so the failure is recorded. If this
			// write also throws, the exception leaves update.
			PUSH_QUE_LOG_PSTMT.executeUpdate(pushSendResultValue);

		}

	}

	// Picks the monthly list statement whose month number appears in the table name
	public eMsPreparedStatement getPps(String listTable)
	{
		// Checks 01 through 12 in order and returns the first whose digits occur after position 0.
		// For example, "TMS_CAMP_SEND_LIST_03" yields the month-3 statement, and a name matching
		// none returns null.
		if(listTable.indexOf("01") > 0)	{
			return SEND_LIST_PSTMT_01;
		}
		if(listTable.indexOf("02") > 0) {
			return SEND_LIST_PSTMT_02;
		}
		if(listTable.indexOf("03") > 0) {
			return SEND_LIST_PSTMT_03;
		}
		if(listTable.indexOf("04") > 0) {
			return SEND_LIST_PSTMT_04;
		}
		if(listTable.indexOf("05") > 0) {
			return SEND_LIST_PSTMT_05;
		}
		if(listTable.indexOf("06") > 0) {
			return SEND_LIST_PSTMT_06;
		}
		if(listTable.indexOf("07") > 0) {
			return SEND_LIST_PSTMT_07;
		}
		if(listTable.indexOf("08") > 0) {
			return SEND_LIST_PSTMT_08;
		}
		if(listTable.indexOf("09") > 0) {
			return SEND_LIST_PSTMT_09;
		}
		if(listTable.indexOf("10") > 0) {
			return SEND_LIST_PSTMT_10;
		}
		if(listTable.indexOf("11") > 0) {
			return SEND_LIST_PSTMT_11;
		}
		if(listTable.indexOf("12") > 0) {
			return SEND_LIST_PSTMT_12;
		}

		return null;
	}
}
