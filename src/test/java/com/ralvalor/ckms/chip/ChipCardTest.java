/*
 * Checks which chip init binds when the reader holds only chips and no TF card, and that PIN, SM4
 * and activation calls then reach that chip's card files. Each test builds a fresh reader through
 * Cards and calls init again on the one CKMSChip singleton. Through insertChip, every test sees a
 * single chip named "a", with a card type chosen per case.
 */
package com.ralvalor.ckms.chip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.ralvalor.SafeKey.XDJA_DEVINFO;
import com.ralvalor.multichip.jniapi.JarJniApiProxy;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Readers without a TF card: each init binds the chip that the reader offers. */
@RunWith(RobolectricTestRunner.class)
public class ChipCardTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final CKMSChip chip = CKMSChip.getInstance();
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * A new reader replaces the previous one through the ckms.card property, so chips from earlier
	 * inits are no longer offered to init.
	 */
	private File insertChip(int chipType, int cardType) throws Exception {
		File card = Cards.chip(Cards.reader(tmp, false), "a", chipType, cardType);
		assertEquals(0, chip.init(context));
		return card;
	}

	@Test
	public void typeEightChipIsTakenAtOnceElseTypeFour() throws Exception {
		File reader = Cards.reader(tmp, false);
		Cards.chip(reader, "a", 4, 1792);
		Cards.chip(reader, "b", 8, 1536);
		Cards.chip(reader, "c", 4, 1792);
		assertEquals(0, chip.init(context));
		XDJA_DEVINFO devInfo = new XDJA_DEVINFO();
		assertEquals(0, chip.GetDevInfo(devInfo));
		assertEquals(1536, devInfo.cardtype);
		// cardId pads the name with zeros to 32 characters, so this is "b" followed by 31 zeros.
		assertEquals(Cards.cardId("b"), chip.getSafeCardID().getResult());
		assertEquals(0, chip.detectSafeCard());

		// An empty reader: the test expects -1, the value of JarJniApiProxy.ERR_NO_CARD, instead
		// of the card bound before.
		Cards.reader(tmp, false);
		assertEquals(-1, chip.init(context));
	}

	@Test
	public void getTypeMapsTheChipsCardType() throws Exception {
		// Pairs of card type and the getType result expected for it; each pair gets its own reader
		// and init.
		int[][] types = {{1536, CKMSChip.TYPE_COVERKEY}, {1792, CKMSChip.TYPE_BLUEKEY}, {512, CKMSChip.TYPE_NOT_BLUEKEY},
				{531, CKMSChip.TYPE_NOT_BLUEKEY}, {535, CKMSChip.TYPE_NOT_BLUEKEY}, {1024, CKMSChip.TYPE_NULL}};
		for (int[] type : types) {
			insertChip(4, type[0]);
			assertEquals(type[1], chip.getType(context));
		}
	}

	private int verify(String pin) {
		return chip.VerifyPIN(1, pin.getBytes(), pin.length());
	}

	@Test
	public void pinJobsGoToTheChip() throws Exception {
		insertChip(8, 1536);
		String[] pin = new String[1];
		// -20006 is the unite PIN store's ERR_NO_PIN: no PIN has verified yet for this card id and
		// role 1.
		assertEquals(-20006, chip.uniteGetPin(1, pin));
		assertEquals(JarJniApiProxy.ERR_PIN_WRONG, verify("000000"));
		// A fresh chip allows 10 tries, and the wrong PIN above lowered that count by one.
		assertEquals(9, chip.GetPinTryCount(1));
		assertEquals(0, verify(Cards.PIN));
		// The successful verify stored the PIN under this card id and role, so uniteGetPin can
		// return it.
		assertEquals(0, chip.uniteGetPin(1, pin));
		assertEquals(Cards.PIN, pin[0]);
		assertEquals(0, chip.ChangePIN(1, Cards.PIN.getBytes(), 6, "222222".getBytes(), 6));
		// ChangePIN replaced the stored PIN, so the old one now fails like any wrong PIN.
		assertEquals(JarJniApiProxy.ERR_PIN_WRONG, verify(Cards.PIN));
		assertEquals(0, verify("222222"));
	}

	@Test
	public void sm4ForCoverKeyUsesTheChipsKek() throws Exception {
		insertChip(8, 1536);
		byte[] block = Hex.decode("0123456789abcdeffedcba9876543210");
		byte[] out = new byte[16];
		// The KEK comes from the sample card's properties and no IV is given, so the fixed
		// ciphertext below holds only while that KEK and mode stay the same.
		assertEquals(0, chip.SM4ForCoverKey(block, 16, JarJniApiProxy.ENCRYPT, out, (byte) 1, null));
		assertEquals("681edf34d206965e86b3e94f536e4246", Hex.toHexString(out));
		// Decrypts in place, with out as both input and output.
		assertEquals(0, chip.SM4ForCoverKey(out, 16, JarJniApiProxy.DECRYPT, out, (byte) 1, null));
		assertArrayEquals(block, out);
	}

	@Test
	public void activationOnAChip() throws Exception {
		// The card's activateState is written as ACTIVATED before the call, so the final assertion
		// checks that the state survives the call; the URL without https, which TfCardTest expects
		// to fail with ERR_PARAM, is accepted here.
		Cards.set(insertChip(4, 1792), "activateState", JarJniApiProxy.ACTIVATED);
		assertEquals(0, chip.ActivateCardByURL("localhost/activate"));
		assertEquals(JarJniApiProxy.ACTIVATED, chip.GetActivateState());
	}
}
