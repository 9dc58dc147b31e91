package pluto.log;

/**
 * Marks a class that writes to the program's logs.
 */
public interface Log {
}
