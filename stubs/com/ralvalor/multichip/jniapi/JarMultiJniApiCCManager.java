/* Stand-in for the card SDK's type 8 chip manager, not the maker's code: real SM4 with the chip's KEK. */
package com.ralvalor.multichip.jniapi;

public class JarMultiJniApiCCManager {
	private static final JarMultiJniApiCCManager instance = new JarMultiJniApiCCManager();

	public static JarMultiJniApiCCManager getInstance() {
		return instance;
	}

	/** flag and IV as JarJniApiProxy.SM1 takes them; no proxy gives ERR_PARAM. */
	public int SM4(JarJniApiProxy proxy, byte[] dataIn, int dataLen, int flag, byte[] dataOut, byte kID, byte[] IV) {
		return proxy == null ? JarJniApiProxy.ERR_PARAM : proxy.sm4(proxy.kek(kID), dataIn, dataLen, flag, dataOut, IV);
	}
}
