package jupiter.mass.log.updator;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;

/**
 * Writes auto push results back: the send row of the auto list table of the month (01 to 05)
 * for send results, and the queue log row for every result.
 */
public class PushAutoUpdator extends PushUpdator {
	private static final Logger log = LoggerFactory.getLogger(PushAutoUpdator.class);

	protected eMsConnection UPDATOR_CONNECTION = null;
	private eMsPreparedStatement[] SEND_LIST_PSTMT = new eMsPreparedStatement[5];
	private eMsPreparedStatement PUSH_QUE_LOG_PSTMT = null;

	private String UPDATE_TMS_PUSH_LIST_N = SqlManager.getQuery("AUTO_UPDATE", "UPDATE_TMS_PUSH_LIST_N");
	private String UPDATE_TMS_PUSH_QUE_LOG = SqlManager.getQuery("COMMON_UPDATE", "UPDATE_TMS_PUSH_QUE_LOG");

	void init_con(String queLogTable) throws Exception {
		try {
			UPDATOR_CONNECTION = ConnectionPool.getConnection();
			for (int i = 0; i < SEND_LIST_PSTMT.length; i++) {
				String query = ppsParseSQL(UPDATE_TMS_PUSH_LIST_N, "LIST_TABLE",
						getMonthListTableName(Integer.toString(i + 1), "AUTO"), "@{", "}");
				SEND_LIST_PSTMT[i] = UPDATOR_CONNECTION.prepareStatement(query, "${", "}");
			}
			PUSH_QUE_LOG_PSTMT = UPDATOR_CONNECTION.prepareStatement(
					ppsParseSQL(UPDATE_TMS_PUSH_QUE_LOG, "PUSH_LIST_TABLE", queLogTable, "@{", "}"), "${", "}");
		} catch (Exception e) {
			log.error("push que log update error", e);
			release();
			throw e;
		}
	}

	void release() throws Exception {
		for (eMsPreparedStatement pstmt : SEND_LIST_PSTMT) {
			if (pstmt != null) pstmt.close();
		}
		if (PUSH_QUE_LOG_PSTMT != null) PUSH_QUE_LOG_PSTMT.close();
		// Nulled once recycled, so a second release (init_con's and the caller's) recycles it once.
		if (UPDATOR_CONNECTION != null) UPDATOR_CONNECTION.recycle();
		UPDATOR_CONNECTION = null;
	}

	/**
	 * As SmsAutoUpdator.update: a MEMBER_ID "id*seq" gives M_ID and WORK_SEQ and updates the queue
	 * log only; "id_seq" gives M_ID and M_ID_SEQ. Any failure writes the queue log with F.
	 */
	void update(Properties pushSendResultValue, String list_table) throws Exception {
		try {
			pushSendResultValue.setProperty("CHECK_FLAG", "Y");
			pushSendResultValue.setProperty("PUSH_LIST_TABLE", list_table);
			String memberId = pushSendResultValue.getProperty("MEMBER_ID");
			int pos = memberId.indexOf("*");
			if (pos > 0) {
				pushSendResultValue.setProperty("M_ID", memberId.substring(0, pos));
				pushSendResultValue.setProperty("WORK_SEQ", memberId.substring(pos + 1));
			} else {
				pos = memberId.indexOf("_");
				pushSendResultValue.setProperty("M_ID", memberId.substring(0, pos));
				pushSendResultValue.setProperty("M_ID_SEQ", memberId.substring(pos + 1));
				if ("S".equals(pushSendResultValue.getProperty("RTN_TYPE"))) {
					getPps(pushSendResultValue.getProperty("LIST_TABLE")).executeUpdate(pushSendResultValue);
				}
			}
			PUSH_QUE_LOG_PSTMT.executeUpdate(pushSendResultValue);
		} catch (Exception e) {
			log.error("PushAutoUpdator update", e);
			pushSendResultValue.setProperty("CHECK_FLAG", "F");
			PUSH_QUE_LOG_PSTMT.executeUpdate(pushSendResultValue);
		}
	}

	private eMsPreparedStatement getPps(String listTable) {
		for (int i = 0; i < SEND_LIST_PSTMT.length; i++) {
			if (listTable.indexOf("0" + (i + 1)) > 0) {
				return SEND_LIST_PSTMT[i];
			}
		}
		return null;
	}
}
