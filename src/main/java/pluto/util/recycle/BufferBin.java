package pluto.util.recycle;

/**
 * Where workers take their entries from.
 */
public interface BufferBin {

	/** The next entry, waiting a short while for one; null when none came. */
	public Object popup();

	/** The next entry, or null at once when there is none. */
	public Object popupNoWait();

	public String getName();

	/** Takes a finished worker off the bin. */
	public void destroy(Bufferable worker);

	public void log(String message);
}
