/*
 * Thrown by Popper.init when a spool file is missing or none are named.
 */
package venus.spool.common.popper;

public class NoSpoolFileException extends Exception {
	private static final long serialVersionUID = 1L;

	public NoSpoolFileException(String message) {
		super(message);
	}
}
