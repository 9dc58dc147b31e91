package pluto.util.recycle;

/**
 * A worker kept by a BufferedObjectPool.
 */
public interface Bufferable {

	/** Starts the worker's own thread. */
	public void execute();

	/** Asks the worker to stop once its current work is done. */
	public void setEnd();
}
