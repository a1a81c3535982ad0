/*
 * Stand-in for the card SDK's chip proxy, not the maker's code. The card is a folder on disk (see
 * README): card.properties holds chipType, cardType, cardId, maxTries, pin.<role>, tries.<role>,
 * kek.<id> (hex) and activateState; every other file is one chip file, named by its file id in hex.
 * The crypto is real (BouncyCastle, the JDK). SM1 is unpublished: SM4 is computed in its place.
 * dataType of SM2Sign and SM2SignVerify: any value is taken as plain data (SM3 with the default
 * user id). SM2 key files: public x||y, private d, 32 bytes each; SM2 ciphertext: C1C3C2, C1 as
 * 04||x||y.
 */
package com.ralvalor.multichip.jniapi;

import android.content.Context;
import android.util.Pair;

import com.ralvalor.SafeKey.XDJA_DEVINFO;
import com.ralvalor.SafeKey.XDJA_SM2_PRIKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PUBKEY;
import com.ralvalor.multi.unitepin.jar.MultiChipUnitePinManager;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.Bytes;
import org.bouncycastle.util.encoders.Hex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

public class JarJniApiProxy {
	public static final int ERR_NO_CARD = -1;
	public static final int ERR_NO_FILE = -5;
	/** Bad length, key, KEK id, URL or ciphertext, or no proxy. */
	public static final int ERR_PARAM = -6;
	public static final int ERR_VERIFY = -7;
	/** Private-key use before a PIN has verified on the card. */
	public static final int ERR_NOT_VERIFIED = -15;
	public static final int ERR_PIN_WRONG = -16;
	public static final int ERR_PIN_LOCKED = -17;
	public static final int NOT_ACTIVATED = 0;
	public static final int ACTIVATED = 1;
	/** flag of SM1, SM1KEY and SM4; any other flag decrypts. */
	public static final int ENCRYPT = 0;
	public static final int DECRYPT = 1;

	private static final ECDomainParameters SM2 = new ECDomainParameters(GMNamedCurves.getByName("sm2p256v1"));
	/** Card folders on which a PIN has verified in this process. */
	private static final Set<String> verified = ConcurrentHashMap.newKeySet();

	protected Context context;
	protected File dir;

	public JarJniApiProxy(Context context, File dir) {
		this.context = context;
		this.dir = dir;
	}

	protected Properties props() {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(new File(dir, "card.properties"))) {
			p.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return p;
	}

	protected void save(Properties p) {
		try (OutputStream out = new FileOutputStream(new File(dir, "card.properties"))) {
			p.store(out, "Stand-in card (see README)");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private File file(byte[] fid) {
		return new File(dir, String.format("%02x%02x", fid[0], fid[1]));
	}

	private byte[] read(byte[] fid) {
		try {
			return file(fid).isFile() ? Files.readAllBytes(file(fid).toPath()) : null;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private void write(byte[] fid, byte[] data) {
		try {
			Files.write(file(fid).toPath(), data);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private boolean unlocked() {
		return verified.contains(dir.getAbsolutePath());
	}

	private static int result(byte[] data, byte[] out, int[] outLen) {
		System.arraycopy(data, 0, out, 0, data.length);
		outLen[0] = data.length;
		return 0;
	}

	public int GetDevInfo(XDJA_DEVINFO devInfo) {
		Properties p = props();
		devInfo.cardtype = Integer.parseInt(p.getProperty("cardType"));
		devInfo.cardid = p.getProperty("cardId").getBytes();
		return 0;
	}

	public Pair<Integer, String> getCardId() {
		return new Pair<>(0, props().getProperty("cardId"));
	}

	public int GetPinTryCount(int pinRole) {
		return Integer.parseInt(props().getProperty("tries." + pinRole, "0"));
	}

	public int VerifyPIN(int pinRole, byte[] pin, int pinLen) {
		Properties p = props();
		int tries = Integer.parseInt(p.getProperty("tries." + pinRole, "0"));
		if (tries <= 0) {
			return ERR_PIN_LOCKED;
		}
		String given = new String(pin, 0, pinLen);
		boolean right = given.equals(p.getProperty("pin." + pinRole));
		p.setProperty("tries." + pinRole, right ? p.getProperty("maxTries") : String.valueOf(tries - 1));
		save(p);
		if (!right) {
			return ERR_PIN_WRONG;
		}
		verified.add(dir.getAbsolutePath());
		MultiChipUnitePinManager.getInstance().putPin(context, p.getProperty("cardId"), pinRole, given);
		return 0;
	}

	public int ChangePIN(int pinRole, byte[] oldPin, int oldLen, byte[] newPin, int newLen) {
		int ret = VerifyPIN(pinRole, oldPin, oldLen);
		if (ret == 0) {
			Properties p = props();
			p.setProperty("pin." + pinRole, new String(newPin, 0, newLen));
			save(p);
		}
		return ret;
	}

	public int ReadCert(byte[] fid, byte[] certBuf, int[] certLen) {
		byte[] cert = read(fid);
		return cert == null ? ERR_NO_FILE : result(cert, certBuf, certLen);
	}

	public int GenSM2KeyPair(byte[] pubfid, byte[] prifid, XDJA_SM2_PUBKEY pubkey, XDJA_SM2_PRIKEY prikey) {
		ECKeyPairGenerator generator = new ECKeyPairGenerator();
		generator.init(new ECKeyGenerationParameters(SM2, new SecureRandom()));
		AsymmetricCipherKeyPair pair = generator.generateKeyPair();
		ECPoint q = ((ECPublicKeyParameters) pair.getPublic()).getQ();
		pubkey.x = q.getAffineXCoord().getEncoded();
		pubkey.y = q.getAffineYCoord().getEncoded();
		prikey.d = BigIntegers.asUnsignedByteArray(32, ((ECPrivateKeyParameters) pair.getPrivate()).getD());
		write(pubfid, Arrays.concatenate(pubkey.x, pubkey.y));
		write(prifid, prikey.d);
		return 0;
	}

	private ECPublicKeyParameters sm2PublicKey(byte[] fid, XDJA_SM2_PUBKEY pubkey) {
		byte[] xy = pubkey != null ? Arrays.concatenate(pubkey.x, pubkey.y) : read(fid);
		return xy == null ? null : new ECPublicKeyParameters(SM2.getCurve().decodePoint(Arrays.prepend(xy, (byte) 4)), SM2);
	}

	private ECPrivateKeyParameters sm2PrivateKey(byte[] fid) {
		byte[] d = read(fid);
		return d == null ? null : new ECPrivateKeyParameters(new BigInteger(1, d), SM2);
	}

	public int SM2Sign(byte[] pubfid, byte[] prifid, int dataType, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
		if (!unlocked()) {
			return ERR_NOT_VERIFIED;
		}
		ECPrivateKeyParameters key = sm2PrivateKey(prifid);
		if (key == null) {
			return ERR_NO_FILE;
		}
		SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
		signer.init(true, key);
		signer.update(dataIn, 0, inLen);
		try {
			return result(signer.generateSignature(), dataOut, outLen);
		} catch (CryptoException e) {
			return ERR_PARAM;
		}
	}

	public int SM2SignVerify(byte[] pubfid, int dataType, XDJA_SM2_PUBKEY pubkey, byte[] dataIn, int inLen, byte[] signatureData) {
		ECPublicKeyParameters key = sm2PublicKey(pubfid, pubkey);
		if (key == null) {
			return ERR_NO_FILE;
		}
		SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
		signer.init(false, key);
		signer.update(dataIn, 0, inLen);
		return signer.verifySignature(signatureData) ? 0 : ERR_VERIFY;
	}

	public int SM2Encrypt(byte[] fid, XDJA_SM2_PUBKEY pubkey, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
		ECPublicKeyParameters key = sm2PublicKey(fid, pubkey);
		if (key == null) {
			return ERR_NO_FILE;
		}
		return sm2(new ParametersWithRandom(key, new SecureRandom()), dataIn, inLen, dataOut, outLen);
	}

	public int SM2Decrypt(byte[] fid, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
		if (!unlocked()) {
			return ERR_NOT_VERIFIED;
		}
		ECPrivateKeyParameters key = sm2PrivateKey(fid);
		return key == null ? ERR_NO_FILE : sm2(key, dataIn, inLen, dataOut, outLen);
	}

	private static int sm2(CipherParameters key, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
		SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
		engine.init(key instanceof ParametersWithRandom, key);
		try {
			return result(engine.processBlock(dataIn, 0, inLen), dataOut, outLen);
		} catch (InvalidCipherTextException e) {
			return ERR_PARAM;
		}
	}

	/** Raw RSA with the PKCS#8 DER private key in fid; no padding. */
	public int RSAPriKeyCalc(byte[] fid, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
		return unlocked() ? rsa(read(fid), true, dataIn, inLen, dataOut, outLen) : ERR_NOT_VERIFIED;
	}

	/** Raw RSA with the X.509 DER public key in fid, or in pubkey when one is given; no padding. */
	public int RSAPubKeyCalc(byte[] fid, byte[] pubkey, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
		return rsa(pubkey != null ? pubkey : read(fid), false, dataIn, inLen, dataOut, outLen);
	}

	private static int rsa(byte[] der, boolean privateKey, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
		if (der == null) {
			return ERR_NO_FILE;
		}
		try {
			KeyFactory factory = KeyFactory.getInstance("RSA");
			Key key = privateKey ? factory.generatePrivate(new PKCS8EncodedKeySpec(der))
					: factory.generatePublic(new X509EncodedKeySpec(der));
			Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return result(cipher.doFinal(dataIn, 0, inLen), dataOut, outLen);
		} catch (GeneralSecurityException e) {
			return ERR_PARAM;
		}
	}

	public int SM3(byte[] dataIn, int inLen, byte[] dataOut) {
		SM3Digest digest = new SM3Digest();
		digest.update(dataIn, 0, inLen);
		digest.doFinal(dataOut, 0);
		return 0;
	}

	/** SM4 in place of SM1 with the key tmpKey. */
	public int SM1KEY(byte[] tmpKey, byte[] dataIn, int inLen, int flag, byte[] dataOut, byte[] IV) {
		return sm4(tmpKey, dataIn, inLen, flag, dataOut, IV);
	}

	/** SM4 in place of SM1 with the card's KEK kID. */
	public int SM1(byte[] dataIn, int inLen, int flag, byte[] dataOut, byte kID, byte[] IV) {
		return sm4(kek(kID), dataIn, inLen, flag, dataOut, IV);
	}

	byte[] kek(byte kID) {
		String key = props().getProperty("kek." + kID);
		return key == null ? null : Hex.decode(key);
	}

	/** ECB for a null or empty IV, else CBC with the IV updated in place for the next call. */
	int sm4(byte[] key, byte[] dataIn, int inLen, int flag, byte[] dataOut, byte[] IV) {
		if (key == null || key.length != 16 || inLen % 16 != 0) {
			return ERR_PARAM;
		}
		boolean encrypt = flag == ENCRYPT;
		boolean cbc = IV != null && IV.length > 0;
		SM4Engine engine = new SM4Engine();
		engine.init(encrypt, new KeyParameter(key));
		for (int off = 0; off < inLen; off += 16) {
			byte[] block = Arrays.copyOfRange(dataIn, off, off + 16);
			byte[] input = block.clone();
			if (cbc && encrypt) {
				Bytes.xorTo(16, IV, block);
			}
			engine.processBlock(block, 0, block, 0);
			if (cbc && !encrypt) {
				Bytes.xorTo(16, IV, block);
			}
			if (cbc) {
				System.arraycopy(encrypt ? block : input, 0, IV, 0, 16);
			}
			System.arraycopy(block, 0, dataOut, off, 16);
		}
		return 0;
	}

	public int GetActivateState() {
		return Integer.parseInt(props().getProperty("activateState"));
	}
}
