/*
 * Runs the library's public calls in the order an app would, from init and card identity through
 * PIN, activation, certificates and SM2/SM3 work. It prints each result code and asserts nothing,
 * so it can run on a real reader named by -Dckms.card as well as on the sample one.
 */
package com.ralvalor.ckms.chip;

import com.ralvalor.SafeKey.XDJA_SM2_PRIKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PUBKEY;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What an app does with the library, on the card reader of -Dckms.card or a copy of the sample one. */
@RunWith(RobolectricTestRunner.class)
public class CKMSChipExample {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void run() throws Exception {
		// Cards.reader sets ckms.card itself, so the sample reader with its TF card is copied only
		// when the property is unset, and a reader given on the command line is left alone.
		if (System.getProperty("ckms.card") == null) {
			Cards.reader(tmp, true);
		}
		CKMSChip chip = CKMSChip.getInstance();
		System.out.println("init: " + chip.init(RuntimeEnvironment.getApplication()));
		System.out.println("getType: " + chip.getType(null));
		System.out.println("getSafeCardID: " + chip.getSafeCardID().getResult());
		// The PIN is verified early so that the later uniteGetPin can print the PIN this call
		// stored for role 1.
		System.out.println("VerifyPIN: " + chip.VerifyPIN(1, Cards.PIN.getBytes(), Cards.PIN.length()));
		System.out.println("GetActivateState: " + chip.GetActivateState());
		System.out.println("ActivateCardByURL: " + chip.ActivateCardByURL("https://localhost/activate"));
		System.out.println("GetActivateState: " + chip.GetActivateState());
		System.out.println("getSafeCardSn: " + chip.getSafeCardSn(0, 1).getResult());
		System.out.println("getSafeCardCertification: " + chip.getSafeCardCertification(0, 1).getResult());
		String[] pin = new String[1];
		System.out.println("uniteGetPin: " + chip.uniteGetPin(1, pin) + " " + pin[0]);
		// Container 1's SM2 key files: its certificate of type 2 is {0, 10}.
		System.out.println("GenSM2KeyPair: " + chip.GenSM2KeyPair(new byte[] {0, 11}, new byte[] {0, 12}, new XDJA_SM2_PUBKEY(), new XDJA_SM2_PRIKEY()));
		byte[] data = "data to sign".getBytes();
		// 64 bytes holds a plain r||s SM2 signature, 32 bytes for each half.
		byte[] signature = new byte[64];
		System.out.println("SM2Sign: " + chip.SM2Sign(1, Cards.PIN, 1, 1, 0, data, data.length, signature, new int[1]));
		byte[] digest = new byte[32];
		// An SM3 digest is always 32 bytes, so the array is filled completely.
		System.out.println("SM3: " + chip.SM3(data, data.length, digest) + " " + Hex.toHexString(digest));
		// Checks the signature made at SM2Sign over the same unchanged data, so a working card
		// prints 0 here.
		System.out.println("SM2SignVerify: " + chip.SM2SignVerify(1, Cards.PIN, 1, 1, 0, data, data.length, signature));
	}
}
