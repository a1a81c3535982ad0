package com.ralvalor.ckms.chip;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.ralvalor.SafeKey.XDJA_DEVINFO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** A reader with the sample TF card and a type 8 chip: the TF card is bound, and every call goes to it. */
@RunWith(RobolectricTestRunner.class)
public class TfCardTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final CKMSChip chip = CKMSChip.getInstance();
	private final Context context = RuntimeEnvironment.getApplication();
	private File tf;

	@Before
	public void insertCard() throws Exception {
		File reader = Cards.reader(tmp, true);
		Cards.chip(reader, "b", 8, 1536);
		tf = new File(reader, "tf");
		assertEquals(0, chip.init(context));
	}

	@Test
	public void tfCardIsTakenBeforeChips() throws Exception {
		assertEquals(0, chip.init(context, true));
		assertEquals(CKMSChip.TYPE_NOT_BLUEKEY, chip.getType(context));
		XDJA_DEVINFO devInfo = new XDJA_DEVINFO();
		assertEquals(0, chip.GetDevInfo(devInfo));
		assertEquals(512, devInfo.cardtype);
		assertEquals(0, chip.detectSafeCard());
		assertEquals(Cards.get(tf, "cardId"), chip.getSafeCardID().getResult());
	}
}
