/* Stand-in for the card SDK's answer with text, not the maker's code. */
package com.ralvalor.safekeyjar.util;

public class StringResult {
	private final int code;
	private final String result;

	public StringResult(int code, String result) {
		this.code = code;
		this.result = result;
	}

	public int getCode() {
		return code;
	}

	public String getResult() {
		return result;
	}
}
