/* Stand-in for the card SDK's device info, not the maker's code: the fields that the library reads. */
package com.ralvalor.SafeKey;

public class XDJA_DEVINFO {
	public int cardtype;
	public byte[] cardid;
}
