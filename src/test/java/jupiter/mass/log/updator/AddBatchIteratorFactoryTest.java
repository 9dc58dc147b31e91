/*
 * Checks that AddBatchIteratorFactory returns null for an argument that is not a result set, and
 * that for a result set it gives an iterator whose next and putData loop copies each row's columns
 * by label into a Properties object.
 */
package jupiter.mass.log.updator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Properties;

import jupiter.TestEnv;

import org.junit.jupiter.api.Test;

import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;

class AddBatchIteratorFactoryTest {

	@Test
	void walksAResultSetCopyingEachRow() throws Exception {
		TestEnv.init();
		assertNull(AddBatchIteratorFactory.getInstance("not a result set"));
		eMsConnection conn = ConnectionPool.getConnection();
		AddBatchIterator it = AddBatchIteratorFactory.getInstance(
				conn.createStatement().executeQuery("SELECT X AS ID, 'v' || X AS VAL FROM SYSTEM_RANGE(1, 2)"));
		StringBuilder seen = new StringBuilder();
		Properties row = new Properties();
		while (it.next()) {
			it.putData(row);
			seen.append(row.getProperty("ID")).append(row.getProperty("VAL"));
		}
		it.close();
		conn.recycle();
		assertEquals("1v12v2", seen.toString());
	}
}
