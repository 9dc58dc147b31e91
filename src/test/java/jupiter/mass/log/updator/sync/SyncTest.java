/*
 * Checks the locking of the switching services: a second thread calling doLock blocks until the
 * holder calls unLock, and an interrupted waiter gets an exception instead of the lock. The
 * anonymous SynchroSwitching subclasses stub its state hooks so the calls can be counted.
 */
package jupiter.mass.log.updator.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

class SyncTest {

	/** A second locker waits until the holder unlocks, for every switching service. */
	private static void secondLockerWaits(SwitchingService service) throws Exception {
		service.doLock();
		AtomicLong lockedAt = new AtomicLong();
		Thread second = new Thread(() -> {
			try {
				service.doLock();
				lockedAt.set(System.nanoTime());
				service.unLock();
			} catch (Exception e) {
			}
		});
		second.start();
		// After 200 ms the second thread must still be blocked in doLock.
		Thread.sleep(200);
		assertTrue(second.isAlive());
		// The time is read before unLock, so a later lock time shows the second thread got the
		// lock only after it was released.
		long unlockedAt = System.nanoTime();
		service.unLock();
		second.join(2000);
		assertTrue(lockedAt.get() > unlockedAt);
		assertFalse(service.isLock());
	}

	@Test
	void lockersWaitForUnlock() throws Exception {
		secondLockerWaits(new LocalSynchroSwitching());
		int[] taken = new int[2];
		// Two lock and unlock pairs, the holder's and the second thread's, must give two
		// takingState and two freeState calls.
		secondLockerWaits(new SynchroSwitching() {
			public boolean isRunningState() { return true; }
			public void takingState() { taken[0]++; }
			public void freeState() { taken[1]++; }
		});
		assertEquals(2, taken[0]);
		assertEquals(2, taken[1]);
	}

	@Test
	void anInterruptedLockerDoesNotGoOnWithoutTheLock() throws Exception {
		SynchroSwitching service = new SynchroSwitching() {
			public boolean isRunningState() { return true; }
			public void takingState() { }
			public void freeState() { }
		};
		service.doLock();
		AtomicBoolean refused = new AtomicBoolean();
		Thread second = new Thread(() -> {
			try {
				service.doLock();
			} catch (Exception e) {
				refused.set(true);
			}
		});
		second.start();
		Thread.sleep(200);
		// Interrupting the blocked thread must make its doLock throw, and the holder still owns
		// the lock afterwards, so it is released at the end.
		second.interrupt();
		second.join(2000);
		assertTrue(refused.get());
		assertTrue(service.isLock());
		service.unLock();
	}
}
