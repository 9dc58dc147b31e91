package pluto.util.recycle;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A buffer of spool entries and the workers that take them. Subclasses make the workers in
 * create(seq, level) and empty the buffer in flush().
 */
public abstract class BufferedObjectPool implements BufferBin {

	private static final Logger logger = LoggerFactory.getLogger(BufferedObjectPool.class);

	/** How long registFlush waits for the buffer to shrink before it gives up. */
	private static final long FLUSH_WAIT_LIMIT = 600000L;

	/** The org.slf4j.Logger that log(String) writes to; null for this class's own logger. */
	protected Object LOG_CHANNEL_INSTANCE = null;

	/** The buffered entries, oldest first. */
	protected Vector STACK_OF_BUFFERED_OBJECT = new Vector();

	/** Set by push, so a flush can tell whether entries still come in. */
	protected boolean BUFFER_IS_MODIFIED = false;

	/** Waited on by popup, notified by push. */
	protected Object LOCK_OF_OUTPUT = new Object();

	/** Waited on by push while the buffer is full, notified by popup. */
	protected Object LOCK_OF_INPUT = new Object();

	/** Set by a subclass while its flush runs. */
	protected boolean FLUSH_LOCKING_FLAG = false;

	/** The reset size given to setWorkerSize(n, reset). */
	protected int RESET_SIZE = 10;

	/** When a subclass last kept an entry back; the monitor flushes once it is an interval old. */
	protected long LAST_TOUCH_TIME = 0L;

	/** The live workers. */
	protected Vector WORKERS = new Vector();

	protected int WORKER_SIZE = 0;

	/** The most entries the buffer holds before push waits; 0 or less for no limit. */
	protected int BUFFER_SIZE = 0;

	private String NAME = null;

	private int NEXT_SEQ = 0;

	private long INTERVAL = 0L;

	private Thread MONITOR = null;

	private boolean STARTED = false;

	/** Threads holding an entry they took; guarded by LOCK_OF_OUTPUT. */
	private HashSet BUSY = new HashSet();

	private final Object FLUSH_LOCK = new Object();

	/**
	 * The monitor started by start() checks the pool every interval ms.
	 */
	protected BufferedObjectPool(long interval, String name) {
		INTERVAL = interval;
		NAME = name;
		MONITOR = new Thread(new Runnable() {
			public void run() {
				monitor();
			}
		}, name);
		MONITOR.setDaemon(true);
	}

	protected abstract Bufferable create(int seq, int level) throws Exception;

	/** Pushes what the subclass holds back and returns once the buffer is drained. */
	protected abstract void flush() throws Exception;

	/** Starts the monitor. */
	protected synchronized void start() {
		if (!STARTED) {
			STARTED = true;
			MONITOR.start();
		}
	}

	protected void setName(String name) {
		NAME = name;
		MONITOR.setName(name.concat("_Monitor"));
	}

	public String getName() {
		return NAME;
	}

//-------------------------------------------------------------------------------------------------
//---------------------------------------------------------------------------------------- WORKERS
//-------------------------------------------------------------------------------------------------
	protected synchronized void setWorkerSize(int size) throws Exception {
		WORKER_SIZE = size;
		fill();
	}

	protected synchronized void setWorkerSize(int size, int reset) throws Exception {
		RESET_SIZE = reset;
		setWorkerSize(size);
	}

	/** Grows the pool, or ends the surplus workers once their current work is done. */
	public synchronized void resetWorkerSize(int size) throws Exception {
		WORKER_SIZE = size;
		while (WORKERS.size() > WORKER_SIZE) {
			Bufferable worker = (Bufferable) WORKERS.remove(WORKERS.size() - 1);
			worker.setEnd();
		}
		fill();
	}

	/** Creates and starts workers up to WORKER_SIZE. */
	private synchronized void fill() throws Exception {
		while (WORKERS.size() < WORKER_SIZE) {
			Bufferable worker = create(NEXT_SEQ++, 0);
			WORKERS.add(worker);
			worker.execute();
		}
	}

	public void destroy(Bufferable worker) {
		WORKERS.remove(worker);
		log("WORKER OUT, " + WORKERS.size() + " LEFT");
	}

//-------------------------------------------------------------------------------------------------
//----------------------------------------------------------------------------------------- BUFFER
//-------------------------------------------------------------------------------------------------
	protected void resetBufferSize(int size) {
		BUFFER_SIZE = size;
		synchronized (LOCK_OF_INPUT) {
			LOCK_OF_INPUT.notifyAll();
		}
	}

	/** Adds an entry, waiting while the buffer is full, and wakes a worker. */
	public void push(String entry) {
		synchronized (LOCK_OF_INPUT) {
			while (BUFFER_SIZE > 0 && STACK_OF_BUFFERED_OBJECT.size() >= BUFFER_SIZE) {
				try {
					LOCK_OF_INPUT.wait(1000L);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
		synchronized (LOCK_OF_OUTPUT) {
			STACK_OF_BUFFERED_OBJECT.add(entry);
			BUFFER_IS_MODIFIED = true;
			LOCK_OF_OUTPUT.notify();
		}
	}

	/**
	 * Waits up to 1 s for an entry. A worker calls this only between works, so its thread no
	 * longer holds an entry.
	 */
	public Object popup() {
		synchronized (LOCK_OF_OUTPUT) {
			BUSY.remove(Thread.currentThread());
			if (STACK_OF_BUFFERED_OBJECT.isEmpty()) {
				try {
					LOCK_OF_OUTPUT.wait(1000L);
				} catch (InterruptedException e) {
					return null;
				}
			}
			return take();
		}
	}

	public Object popupNoWait() {
		synchronized (LOCK_OF_OUTPUT) {
			return take();
		}
	}

	/** The first entry or null; the caller holds LOCK_OF_OUTPUT. */
	private Object take() {
		if (STACK_OF_BUFFERED_OBJECT.isEmpty()) {
			return null;
		}
		Object entry = STACK_OF_BUFFERED_OBJECT.remove(0);
		BUSY.add(Thread.currentThread());
		synchronized (LOCK_OF_INPUT) {
			LOCK_OF_INPUT.notifyAll();
		}
		return entry;
	}

//-------------------------------------------------------------------------------------------------
//------------------------------------------------------------------------------------------ FLUSH
//-------------------------------------------------------------------------------------------------
	/**
	 * Runs flush(), then waits until every entry is delivered or the buffer has not shrunk for 10
	 * minutes.
	 */
	public void registFlush() throws Exception {
		runFlush();
		// Delivered = buffer empty and every thread that took an entry is back in popup() or dead.
		int last = STACK_OF_BUFFERED_OBJECT.size();
		long limit = System.currentTimeMillis() + FLUSH_WAIT_LIMIT;
		while (!isDrained()) {
			int now = STACK_OF_BUFFERED_OBJECT.size();
			if (now < last) {
				last = now;
				limit = System.currentTimeMillis() + FLUSH_WAIT_LIMIT;
			} else if (System.currentTimeMillis() > limit) {
				log("FLUSH WAIT GIVES UP, " + now + " LEFT IN BUFFER");
				return;
			}
			Thread.sleep(200L);
		}
	}

	/** One flush at a time; the subclass's flag is cleared even when its flush fails. */
	private void runFlush() throws Exception {
		synchronized (FLUSH_LOCK) {
			try {
				flush();
			} finally {
				FLUSH_LOCKING_FLAG = false;
			}
		}
	}

	private boolean isDrained() {
		synchronized (LOCK_OF_OUTPUT) {
			if (!STACK_OF_BUFFERED_OBJECT.isEmpty()) {
				return false;
			}
			for (Iterator it = BUSY.iterator(); it.hasNext();) {
				if (!((Thread) it.next()).isAlive()) {
					it.remove();
				}
			}
			return BUSY.isEmpty();
		}
	}

//-------------------------------------------------------------------------------------------------
//---------------------------------------------------------------------------------------- MONITOR
//-------------------------------------------------------------------------------------------------
	/** Replaces dead workers and flushes what a subclass held back for a whole interval. */
	private void monitor() {
		while (true) {
			try {
				Thread.sleep(INTERVAL);
			} catch (InterruptedException e) {
				return;
			}
			try {
				if (WORKERS.size() < WORKER_SIZE) {
					log("REFILL WORKERS " + WORKERS.size() + " TO " + WORKER_SIZE);
					fill();
				}
				if (LAST_TOUCH_TIME > 0 && System.currentTimeMillis() - LAST_TOUCH_TIME >= INTERVAL) {
					LAST_TOUCH_TIME = 0L;
					runFlush();
				}
			} catch (Throwable e) {
				logger.error(NAME + " MONITOR ERROR", e);
			}
		}
	}

	/** Writes to LOG_CHANNEL_INSTANCE, or to this class's logger when there is none. */
	public void log(String message) {
		String line = "[" + NAME + "] " + message;
		if (LOG_CHANNEL_INSTANCE != null) {
			((Logger) LOG_CHANNEL_INSTANCE).info(line);
		} else {
			logger.info(line);
		}
	}
}
