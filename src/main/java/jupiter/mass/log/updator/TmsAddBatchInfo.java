/*
 * Carries batch data, commit count, query and close flag through AddBatchInfo, adding a fixed
 * eMsConnection returned by getConnection.
 */
package jupiter.mass.log.updator;

import pluto.db.eMsConnection;

public class TmsAddBatchInfo extends AddBatchInfo {

	public final eMsConnection connection;

	public TmsAddBatchInfo(Object batchData, eMsConnection connection, int commitCount, String query, boolean finallyConnectionClose) {
		super(batchData, commitCount, query, finallyConnectionClose);
		
		this.connection = connection;
	}
	public eMsConnection getConnection() {
		return connection;
	}
}
