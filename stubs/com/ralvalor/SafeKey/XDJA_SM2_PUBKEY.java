/* Stand-in for the card SDK's SM2 public key, not the maker's code: x and y, 32 bytes each. */
package com.ralvalor.SafeKey;

public class XDJA_SM2_PUBKEY {
	public byte[] x;
	public byte[] y;
}
