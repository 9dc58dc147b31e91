/*
 * Supplies PushFinishedDelete with the local delete query and the post-ID select query, plus a
 * pooled connection that close returns by recycling rather than closing.
 */
package jupiter.mass.log.updator;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;

/**
 * 내부용 MASS_PUSH_SENDED_LOG 발송 끝난 로그 데이터 삭제 클래스
 *
 */
public class PushFinishedDeleteLocal extends PushFinishedDelete {

	public PushFinishedDeleteLocal() {
		// The second name has the current time in milliseconds appended, giving each instance a
		// distinct value.
		super("PushFinishedDeleteLocal", "PushFinishedDeleteLocal" + System.currentTimeMillis());
		DELETE_PUSH_SENDED_LOG = SqlManager.getQuery("MASS_UPDATE", "DELETE_PUSH_SENDED_LOG");
		SELECT_PUSH_SENDED_LOG_POST_ID = SqlManager.getQuery("MASS_UPDATE", "QUERY_DELETE_PUSH_POST_ID_QUERY");

	}
	@Override
	public eMsConnection getConnection() throws Exception {
		return ConnectionPool.getConnection();
	}

	@Override
	public void close(eMsConnection conn) {
		conn.recycle();

	}

}
