package com.ralvalor.ckms.chip;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Before init, and setContext alone: this JVM's CKMSChip has no card bound yet. */
@RunWith(RobolectricTestRunner.class)
public class InitTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void callsBeforeInitFailAndSetContextBindsOnFirstCall() throws Exception {
		Cards.chip(Cards.reader(tmp, false), "a", 4, 1792);
		CKMSChip chip = CKMSChip.getInstance();
		// -10000 is returned by calls before init and by init with a null context.
		assertEquals(-10000, chip.GetPinTryCount(1));
		assertEquals(-10000, chip.getSafeCardID().getCode());
		assertEquals(-10000, chip.init(null));
		// setContext returns 0 without binding; the first chip call afterwards binds the card.
		assertEquals(0, chip.setContext(RuntimeEnvironment.getApplication()));
		// Two first calls at once: one binds the card while the other waits for the lock.
		int[] tries = new int[2];
		Thread[] threads = new Thread[2];
		// Holding the class lock keeps both threads BLOCKED until it is released. The waits end
		// only if the first call locks on CKMSChip.class; otherwise they never do.
		synchronized (CKMSChip.class) {
			for (int i = 0; i < 2; i++) {
				final int n = i;
				threads[i] = new Thread(() -> tries[n] = chip.GetPinTryCount(1));
				threads[i].start();
			}
			for (Thread thread : threads) {
				while (thread.getState() != Thread.State.BLOCKED) {
					Thread.sleep(5);
				}
			}
		}
		for (Thread thread : threads) {
			thread.join();
		}
		// Both threads see the bound card's full count of 10.
		assertEquals(10, tries[0]);
		assertEquals(10, tries[1]);
		assertEquals(CKMSChip.TYPE_BLUEKEY, chip.getType(null));
	}
}
