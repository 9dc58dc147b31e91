/*
 * Checked exception; its message constructor releases the given lock before returning.
 */
package jupiter.mass.log.updator.sync;

public class LockException extends Exception {
	private static final long serialVersionUID = 1L;

	LockException() {}

	LockException(String message, SwitchingService s) throws Exception {
		super(message);
		s.unLock();
	}
}
