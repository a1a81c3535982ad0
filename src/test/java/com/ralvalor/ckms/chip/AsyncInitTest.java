package com.ralvalor.ckms.chip;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** init(context, false): this JVM's CKMSChip has no card bound yet. */
@RunWith(RobolectricTestRunner.class)
public class AsyncInitTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void initWithFalseBindsTheChipOnItsThread() throws Exception {
		Cards.chip(Cards.reader(tmp, false), "a", 8, 1536);
		CKMSChip chip = CKMSChip.getInstance();
		// The loop below polls getType for up to 500 × 10 ms, about five seconds, for the binding
		// to show before the final assertion runs.
		assertEquals(0, chip.init(RuntimeEnvironment.getApplication(), false));
		// getType reads the bound card without binding one itself.
		for (int i = 0; i < 500 && chip.getType(null) == CKMSChip.TYPE_NULL; i++) {
			Thread.sleep(10);
		}
		assertEquals(CKMSChip.TYPE_COVERKEY, chip.getType(null));
	}
}
