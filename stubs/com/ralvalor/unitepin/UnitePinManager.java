/* Stand-in for the card SDK's unified PIN on the TF card, not the maker's code. */
package com.ralvalor.unitepin;

import android.content.Context;
import android.util.Pair;

import com.ralvalor.multi.unitepin.jar.MultiChipUnitePinManager;
import com.ralvalor.safekeyjar.XDJASafeTF;

/**
 * Sends PIN checks and changes to the TF card singleton as the PIN's bytes, and looks the PIN up
 * by that card's id.
 */
public class UnitePinManager {
	private static final UnitePinManager instance = new UnitePinManager();
	private Context context;

	public static UnitePinManager getInstance() {
		return instance;
	}

	public void init(Context context) {
		this.context = context;
	}

	public int uniteVerifyPin(int role, String pin) {
		byte[] bytes = pin.getBytes();
		return XDJASafeTF.getInstance().VerifyPIN(role, bytes, bytes.length);
	}

	public int uniteChangePin(int role, String oldPin, String newPin) {
		byte[] oldBytes = oldPin.getBytes();
		byte[] newBytes = newPin.getBytes();
		return XDJASafeTF.getInstance().ChangePIN(role, oldBytes, oldBytes.length, newBytes, newBytes.length);
	}

	public int uniteGetPin(int role, String[] pin) {
		Pair<Integer, String> found = MultiChipUnitePinManager.getInstance().getPin(context, XDJASafeTF.getInstance().getCardId().second, role);
		if (found.first == 0) {
			pin[0] = found.second;
		}
		return found.first;
	}
}
