/*
 * Supplies PushFinishedDelete with the external delete query and with a new connection from
 * ExternalConnectionFactory for "push" on each request; close shuts that connection rather than
 * pooling it.
 */
package jupiter.mass.log.updator;

import pluto.config.SqlManager;
import pluto.db.eMsConnection;

/**
 * 외부용  발송 끝난 로그 삭제 클래스
 *
 */
public class PushFinishedDeleteExternal extends PushFinishedDelete {

	public PushFinishedDeleteExternal() {
		super("PushFinishedDeleteExternal", "PushFinishedDeleteExternal" + System.currentTimeMillis());
		DELETE_PUSH_SENDED_LOG = SqlManager.getQuery("MASS_UPDATE", "DELETE_PUSH_SENDED_LOG_EX");
	}

	@Override
	public eMsConnection getConnection() throws Exception {
		return new ExternalConnectionFactory("push").getConnection();
	}

	@Override
	public void close(eMsConnection conn) {
		conn.close();

	}

}
