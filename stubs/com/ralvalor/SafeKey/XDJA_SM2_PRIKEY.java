/* Stand-in for the card SDK's SM2 private key, not the maker's code: d, 32 bytes. */
package com.ralvalor.SafeKey;

public class XDJA_SM2_PRIKEY {
	public byte[] d;
}
