/* Stand-in for the card SDK's chip description, not the maker's code. */
package com.ralvalor.multichip.param;

public class JniApiParam {
	public int chipType;
	public String cardId;

	public JniApiParam(int chipType, String cardId) {
		this.chipType = chipType;
		this.cardId = cardId;
	}
}
