/*
 * Calls MultiJniApiExtra directly on the JarJniApiProxy of chip "a", which the manager builds from
 * the reader folder, bypassing CKMSChip. Container 0 holds the sample card's RSA key pair, and
 * container 1 gets SM2 keys only in the tests that need them. Each test runs round trips in which
 * one call's output and length feed the next, and checks the results against the JDK or the
 * matching opposite call. The shared len array carries each result length from one call to the
 * next.
 */
package com.ralvalor.ckms.chip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ralvalor.SafeKey.XDJA_SM2_PRIKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PUBKEY;
import com.ralvalor.multichip.jniapi.JarJniApiProxy;
import com.ralvalor.multichip.jniapi.JarMultiJniApiManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/** MultiJniApiExtra on the proxy of a chip that holds the sample card's RSA keys in container 0. */
@RunWith(RobolectricTestRunner.class)
public class MultiJniApiExtraTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * JUnit creates a new instance for each test, so data and len start fresh even when a test
	 * changes data[0].
	 */
	private final MultiJniApiExtra extra = new MultiJniApiExtra();
	private final byte[] data = "data for the chip".getBytes();
	private final int[] len = new int[1];
	private File card;
	private JarJniApiProxy proxy;

	@Before
	public void makeProxy() throws Exception {
		card = Cards.chip(Cards.reader(tmp, false), "a", 4, 1792);
		// The manager's make returns a Pair, and only its second element, the proxy for the chip
		// folder "a", is kept.
		proxy = JarMultiJniApiManager.getInstance().make(RuntimeEnvironment.getApplication(), "a").second;
	}

	/** SM2 keys for container 1, whose certificate of type 2 is {0, 10}. */
	private void generateSm2Keys() {
		// Key files {0, 11} and {0, 12} follow the certificate file {0, 10} of container 1, where
		// the SM2 calls for container 1 then look for them.
		assertEquals(0, proxy.GenSM2KeyPair(new byte[] {0, 11}, new byte[] {0, 12}, new XDJA_SM2_PUBKEY(), new XDJA_SM2_PRIKEY()));
	}

	@Test
	public void rsaPriKeyCalcGivesAPkcs1Signature() throws Exception {
		byte[] block = new byte[128];
		byte[] out = new byte[128];
		// The 17 bytes of data become one 128-byte block, the size of the sample RSA key.
		assertEquals(0, extra.rsaPriKeyCalc(proxy, Cards.PIN, 1, data, block, len, 0, 1));
		assertEquals(128, len[0]);
		assertEquals(0, extra.rsaPubKeyCalc(proxy, block, out, len, 0, 1));
		// The public calculation recovers the 17 original bytes, and len[0] then gives their
		// count.
		assertArrayEquals(data, Arrays.copyOf(out, len[0]));
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		// File 0003 holds the X.509 DER public key; the stub's private calculation is raw RSA, so
		// a valid PKCS#1 block here means rsaPriKeyCalc added the padding itself.
		cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Files.readAllBytes(new File(card, "0003").toPath()))));
		assertArrayEquals(data, cipher.doFinal(block));
	}

	@Test
	public void rsaPubKeyCalcEncryptsForThePrivateKey() {
		byte[] block = new byte[128];
		byte[] out = new byte[128];
		// The public calculation comes first and needs no PIN; the private one then verifies the
		// PIN itself.
		assertEquals(0, extra.rsaPubKeyCalc(proxy, data, block, len, 0, 1));
		assertEquals(128, len[0]);
		assertEquals(0, extra.rsaPriKeyCalc(proxy, Cards.PIN, 1, block, out, len, 0, 1));
		assertArrayEquals(data, Arrays.copyOf(out, len[0]));
	}

	@Test
	public void sm2EncryptThenDecrypt() {
		generateSm2Keys();
		// 256 bytes is more than enough: C1 (65 bytes as 04||x||y), C3 (32) and the 17 data bytes
		// give 114.
		byte[] cipher = new byte[256];
		byte[] plain = new byte[256];
		assertEquals(0, extra.sm2Encrypt(proxy, 1, Cards.PIN, 1, 1, data, data.length, cipher, len));
		// len[0] passes the ciphertext length in, and the call then overwrites it with the plain
		// length, 17.
		assertEquals(0, extra.sm2Decrypt(proxy, 1, Cards.PIN, 1, 1, cipher, len[0], plain, len));
		assertArrayEquals(data, Arrays.copyOf(plain, len[0]));
	}

	@Test
	public void sm2SignThenVerify() {
		generateSm2Keys();
		byte[] signature = new byte[64];
		assertEquals(0, extra.sm2Sign(proxy, 1, Cards.PIN, 1, 1, 0, data, data.length, signature, len));
		assertEquals(0, extra.sm2SignVerify(proxy, 1, Cards.PIN, 1, 1, 0, data, data.length, signature));
		// Changing one byte of the data must make the same signature fail with ERR_VERIFY.
		data[0]++;
		assertEquals(JarJniApiProxy.ERR_VERIFY, extra.sm2SignVerify(proxy, 1, Cards.PIN, 1, 1, 0, data, data.length, signature));
	}

	@Test
	public void wrongPinAndCertTypeErrors() {
		byte[] out = new byte[128];
		// A wrong PIN lowers the try count from 10 to 9 and the next wrong one to 8, well short of
		// a lock.
		assertEquals(JarJniApiProxy.ERR_PIN_WRONG, extra.rsaPriKeyCalc(proxy, "000000", 1, data, out, len, 0, 1));
		assertEquals(JarJniApiProxy.ERR_PIN_WRONG, extra.sm2Decrypt(proxy, 1, "000000", 0, 1, out, 128, out, len));
		// len starts at 0, so this shows that neither call with a wrong PIN wrote a length.
		assertEquals(0, len[0]);
		// With the right PIN, certificate type 3 is refused with -10008 for RSA and -10005 for the
		// SM2 calls below.
		assertEquals(-10008, extra.rsaPriKeyCalc(proxy, Cards.PIN, 1, data, out, len, 0, 3));
		assertEquals(-10008, extra.rsaPubKeyCalc(proxy, data, out, len, 0, 3));
		assertEquals(-10005, extra.sm2Encrypt(proxy, 1, Cards.PIN, 0, 3, data, data.length, out, len));
		assertEquals(-10005, extra.sm2Decrypt(proxy, 1, Cards.PIN, 0, 3, out, 128, out, len));
		assertEquals(-10005, extra.sm2Sign(proxy, 1, Cards.PIN, 0, 3, 0, data, data.length, out, len));
		assertEquals(-10005, extra.sm2SignVerify(proxy, 1, Cards.PIN, 0, 3, 0, data, data.length, out));
	}
}
