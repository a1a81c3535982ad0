/*
 * Stand-in for the card SDK's unified PIN store, not the maker's code: per card id and role, the
 * PIN that last verified, in the app's SharedPreferences.
 */
package com.ralvalor.multi.unitepin.jar;

import android.content.Context;
import android.util.Pair;

public class MultiChipUnitePinManager {
	public static final String PREFS = "ckms_unite_pin";
	public static final int ERR_NO_PIN = -20006;
	private static final MultiChipUnitePinManager instance = new MultiChipUnitePinManager();

	public static MultiChipUnitePinManager getInstance() {
		return instance;
	}

	public void putPin(Context context, String cardId, int role, String pin) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(cardId + "." + role, pin).apply();
	}

	public Pair<Integer, String> getPin(Context context, String cardId, int role) {
		String pin = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(cardId + "." + role, null);
		return new Pair<>(pin == null ? ERR_NO_PIN : 0, pin);
	}
}
