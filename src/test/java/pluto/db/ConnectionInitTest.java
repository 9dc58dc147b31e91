/*
 * Opens four connections at once on each of ten new in-memory H2 databases and closes them. Each
 * connection runs the schema script as its init query. The test passes only if every open
 * succeeds.
 */
package pluto.db;

import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

class ConnectionInitTest {

	/** db.init as the sample settings have it, on connections to a new database opening together. */
	@Test
	void connectionsOpeningTogetherAllInitANewDatabase() throws Exception {
		ExecutorService threads = Executors.newFixedThreadPool(4);
		try {
			for (int round = 0; round < 10; round++) {
				ConnectInfo info = new ConnectInfo();
				// The round number names a new in-memory database, so each round starts empty.
				info.setDB_URL("jdbc:h2:mem:init" + round);
				info.setDB_UID("sa");
				info.setDB_PASS("");
				info.setDB_INIT_QUERY("RUNSCRIPT FROM 'conf/schema.sql'");
				// invokeAll waits for all four opens, and get rethrows any failure wrapped in an
				// ExecutionException.
				for (Future<eMsConnection> opened : threads.invokeAll(Collections.nCopies(4, (Callable<eMsConnection>) () -> eMsConnection.open(info, null)))) {
					opened.get().close();
				}
			}
		} finally {
			// Shutting down in finally keeps the pool threads from outliving the test, even when
			// an open fails.
			threads.shutdown();
		}
	}
}
