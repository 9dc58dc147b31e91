package pluto.mail.mx.exception;

/**
 * The lookup's answer that the name does not exist.
 */
public class NameNotKnownException extends Exception {
	public NameNotKnownException(String message) {
		super(message);
	}
}
