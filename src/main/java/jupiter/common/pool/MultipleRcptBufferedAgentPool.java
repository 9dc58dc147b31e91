/*
 * Pool variant without spool grouping: flush only waits for the buffer to drain, and registSpool
 * always throws RuntimeException.
 */
package jupiter.common.pool;

public class MultipleRcptBufferedAgentPool extends BufferedAgentPool {

	protected void flush() throws Exception {
        if (FLUSH_LOCKING_FLAG) {
            return;
        }
        FLUSH_LOCKING_FLAG = true;

		inner_flush();

        FLUSH_LOCKING_FLAG = false;
	}

	@Override
	public void registSpool(String domain, String spool) {
		throw new RuntimeException("NOT IMPLEMENT");
	}


}
