package jupiter.mass.log.updator;

import pluto.db.ConnectInfo;
import pluto.db.eMsConnection;

/**
 * Opens a new, unpooled connection to the database of the settings key.db.*, e.g. push.db.url.
 */
public class ExternalConnectionFactory {
	private final String key;

	ExternalConnectionFactory(String key) {
		this.key = key;
	}

	eMsConnection getConnection() throws Exception {
		return eMsConnection.open(ConnectInfo.fromSettings(key + ".db"), null);
	}
}
