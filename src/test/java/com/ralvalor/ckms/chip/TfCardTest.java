/*
 * Binds a reader that holds the sample TF card and a type 8 chip, and expects every CKMSChip call
 * to reach the TF card's folder instead of the chip. The @Before method builds that reader anew
 * for each test and runs init, so each test starts with the sample card's PIN, try count,
 * certificates and activation state. PIN, certificate, SM2, SM3, SM1 and activation calls are
 * checked against the card files under tf, and BouncyCastle cross-checks the signatures.
 */
package com.ralvalor.ckms.chip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralvalor.SafeKey.XDJA_DEVINFO;
import com.ralvalor.SafeKey.XDJA_SM2_PRIKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PUBKEY;
import com.ralvalor.multichip.jniapi.JarJniApiProxy;
import com.ralvalor.safekeyjar.util.Arithmetic;
import com.ralvalor.safekeyjar.util.StringResult;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.util.encoders.Hex;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

/** A reader with the sample TF card and a type 8 chip: the TF card is bound, and every call goes to it. */
@RunWith(RobolectricTestRunner.class)
public class TfCardTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final CKMSChip chip = CKMSChip.getInstance();
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The TF card's own folder, kept so that tests can read its properties and chip files or
	 * change them.
	 */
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
		// A second init with true must succeed and leave the TF card bound.
		assertEquals(0, chip.init(context, true));
		assertEquals(CKMSChip.TYPE_NOT_BLUEKEY, chip.getType(context));
		XDJA_DEVINFO devInfo = new XDJA_DEVINFO();
		assertEquals(0, chip.GetDevInfo(devInfo));
		// 512 is the sample card's own cardType, since Cards.reader copies the TF files without
		// changing them.
		assertEquals(512, devInfo.cardtype);
		assertEquals(0, chip.detectSafeCard());
		assertEquals(Cards.get(tf, "cardId"), chip.getSafeCardID().getResult());
	}

	private int verify(String pin) {
		return chip.VerifyPIN(1, pin.getBytes(), pin.length());
	}

	@Test
	public void verifyPinCountsTriesAndLocks() {
		assertEquals(JarJniApiProxy.ERR_PIN_WRONG, verify("000000"));
		// A wrong PIN lowers the count from 10 to 9, and a right one sets it back to the card's
		// maxTries of 10.
		assertEquals(9, chip.GetPinTryCount(1));
		assertEquals(0, verify(Cards.PIN));
		assertEquals(10, chip.GetPinTryCount(1));
		// Ten wrong PINs bring the count to 0.
		while (chip.GetPinTryCount(1) > 0) {
			verify("000000");
		}
		// Even the right PIN is refused once the count is 0, because the try count is checked
		// before the PIN is compared.
		assertEquals(JarJniApiProxy.ERR_PIN_LOCKED, verify(Cards.PIN));
	}

	@Test
	public void changePinKeepsTheNewPin() {
		// A wrong old PIN fails the check and leaves the stored PIN unchanged, so the next call
		// can still use the original.
		assertEquals(JarJniApiProxy.ERR_PIN_WRONG, chip.ChangePIN(1, "000000".getBytes(), 6, "222222".getBytes(), 6));
		assertEquals(0, chip.ChangePIN(1, Cards.PIN.getBytes(), 6, "222222".getBytes(), 6));
		assertEquals(JarJniApiProxy.ERR_PIN_WRONG, verify(Cards.PIN));
		assertEquals(0, verify("222222"));
	}

	@Test
	public void uniteGetPinGivesTheLastVerifiedPin() {
		String[] pin = new String[1];
		// An output array with no slot is refused with -20003; a one-slot array gets -20006
		// because no PIN has verified yet.
		assertEquals(-20003, chip.uniteGetPin(1, new String[0]));
		assertEquals(-20006, chip.uniteGetPin(1, pin));
		verify(Cards.PIN);
		assertEquals(0, chip.uniteGetPin(1, pin));
		assertEquals(Cards.PIN, pin[0]);
	}

	@Test
	public void certificateAndItsSerialNumber() throws Exception {
		StringResult cert = chip.getSafeCardCertification(0, 1);
		assertEquals(0, cert.getCode());
		// The certificate of container 0, type 1 is chip file 0002, returned Base64-encoded.
		assertArrayEquals(Files.readAllBytes(new File(tf, "0002").toPath()), Base64.getDecoder().decode(cert.getResult()));
		StringResult sn = chip.getSafeCardSn(0, 1);
		assertEquals(0, sn.getCode());
		// The serial number of that same certificate, as lowercase hex.
		assertEquals("1a2b3c4d", sn.getResult());
	}

	@Test
	public void certificateErrors() throws Exception {
		assertEquals(-10005, chip.getSafeCardCertification(0, 3).getCode());
		assertEquals(-10005, chip.getSafeCardSn(0, 3).getCode());
		// Container 1 has no certificate file, so both calls return ERR_NO_FILE.
		assertEquals(JarJniApiProxy.ERR_NO_FILE, chip.getSafeCardCertification(1, 1).getCode());
		assertEquals(JarJniApiProxy.ERR_NO_FILE, chip.getSafeCardSn(1, 1).getCode());
		// After three bytes are written as chip file 0005, getSafeCardSn(0, 2) is expected to fail
		// with -10004.
		Files.write(new File(tf, "0005").toPath(), new byte[] {1, 2, 3});
		assertEquals(-10004, chip.getSafeCardSn(0, 2).getCode());
	}

	@Test
	public void sm2SignVerifiesThePinAndSignsAgain() {
		byte[] certId = Arithmetic.convertToFid(1, 2);
		XDJA_SM2_PUBKEY pubkey = new XDJA_SM2_PUBKEY();
		// With certId {0, 10}, the key files are {0, 11} for the public key and {0, 12} for the
		// private key.
		assertEquals(0, chip.GenSM2KeyPair(new byte[] {0, (byte) (certId[1] + 1)}, new byte[] {0, (byte) (certId[1] + 2)}, pubkey, new XDJA_SM2_PRIKEY()));
		byte[] data = "data to sign".getBytes();
		byte[] signature = new byte[64];
		int[] len = new int[1];
		// A wrong PIN stops the signing before any signature is made.
		assertEquals(JarJniApiProxy.ERR_PIN_WRONG, chip.SM2Sign(1, "000000", 1, 1, 0, data, data.length, signature, len));
		assertEquals(0, chip.SM2Sign(1, Cards.PIN, 1, 1, 0, data, data.length, signature, len));
		// A plain signature: r and s, 32 bytes each.
		assertEquals(64, len[0]);
		ECDomainParameters sm2 = new ECDomainParameters(GMNamedCurves.getByName("sm2p256v1"));
		SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
		// The public key from GenSM2KeyPair rebuilds the point for an independent check; SM2Signer
		// without a user id matches how the card signs plain data.
		signer.init(false, new ECPublicKeyParameters(sm2.getCurve().createPoint(new BigInteger(1, pubkey.x), new BigInteger(1, pubkey.y)), sm2));
		signer.update(data, 0, data.length);
		assertTrue(signer.verifySignature(signature));

		assertEquals(0, chip.SM2SignVerify(1, Cards.PIN, 1, 1, 0, data, data.length, signature));
		data[0]++;
		assertEquals(JarJniApiProxy.ERR_VERIFY, chip.SM2SignVerify(1, Cards.PIN, 1, 1, 0, data, data.length, signature));
		// Certificate type 3 is refused with -10005 by both signing and verifying.
		assertEquals(-10005, chip.SM2Sign(1, Cards.PIN, 1, 3, 0, data, data.length, signature, len));
		assertEquals(-10005, chip.SM2SignVerify(1, Cards.PIN, 1, 3, 0, data, data.length, signature));
	}

	@Test
	public void sm3() {
		byte[] digest = new byte[32];
		assertEquals(0, chip.SM3("abc".getBytes(), 3, digest));
		// The expected value is the SM3 digest of "abc".
		assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0", Hex.toHexString(digest));
	}

	@Test
	public void sm1AndSm1KeyRoundTripInCbc() {
		// 32 bytes, so two 16-byte blocks that chain in CBC.
		byte[] data = "thirty-two bytes of data to hide".getBytes();
		byte[] key = Hex.decode("00112233445566778899aabbccddeeff");
		byte[] cipher = new byte[32];
		byte[] plain = new byte[32];
		// Each call gets a new zero IV because the IV is updated in place after every block;
		// reusing one array would start decryption from the last ciphertext block.
		assertEquals(0, chip.SM1(data, 32, JarJniApiProxy.ENCRYPT, cipher, (byte) 1, new byte[16]));
		assertEquals(0, chip.SM1(cipher, 32, JarJniApiProxy.DECRYPT, plain, (byte) 1, new byte[16]));
		assertFalse(Arrays.equals(data, cipher));
		assertArrayEquals(data, plain);
		cipher = new byte[32];
		plain = new byte[32];
		assertEquals(0, chip.SM1KEY(key, data, 32, JarJniApiProxy.ENCRYPT, cipher, new byte[16]));
		assertEquals(0, chip.SM1KEY(key, cipher, 32, JarJniApiProxy.DECRYPT, plain, new byte[16]));
		assertFalse(Arrays.equals(data, cipher));
		assertArrayEquals(data, plain);
		// 15 bytes is not a multiple of the 16-byte block, so both calls fail with ERR_PARAM.
		assertEquals(JarJniApiProxy.ERR_PARAM, chip.SM1(data, 15, JarJniApiProxy.ENCRYPT, cipher, (byte) 1, new byte[16]));
		assertEquals(JarJniApiProxy.ERR_PARAM, chip.SM1KEY(key, data, 15, JarJniApiProxy.ENCRYPT, cipher, new byte[16]));
	}

	@Test
	public void sm4ForCoverKeyFailsWithATfCard() {
		byte[] out = new byte[16];
		// The chip "b" in the reader has the same files, including its KEKs, yet the call fails
		// because the TF card is bound.
		assertEquals(JarJniApiProxy.ERR_PARAM, chip.SM4ForCoverKey(new byte[16], 16, JarJniApiProxy.ENCRYPT, out, (byte) 1, null));
	}

	@Test
	public void activateCardByUrl() {
		assertEquals(JarJniApiProxy.NOT_ACTIVATED, chip.GetActivateState());
		// A URL without https is refused, and the state stays NOT_ACTIVATED.
		assertEquals(JarJniApiProxy.ERR_PARAM, chip.ActivateCardByURL("localhost/activate"));
		assertEquals(JarJniApiProxy.NOT_ACTIVATED, chip.GetActivateState());
		assertEquals(0, chip.ActivateCardByURL("https://localhost/activate"));
		assertEquals(JarJniApiProxy.ACTIVATED, chip.GetActivateState());
	}
}
