package pluto.mail;

/**
 * A grouping manager already holds as many domains as it may.
 */
public class DomainFullException extends Exception {

	public DomainFullException(String message) {
		super(message);
	}
}
