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
		assertEquals(-10000, chip.GetPinTryCount(1));
		assertEquals(-10000, chip.getSafeCardID().getCode());
		assertEquals(-10000, chip.init(null));
		assertEquals(0, chip.setContext(RuntimeEnvironment.getApplication()));
		assertEquals(10, chip.GetPinTryCount(1));
		assertEquals(CKMSChip.TYPE_BLUEKEY, chip.getType(null));
	}
}
