/*
 * Stand-in for the card SDK's chip manager, not the maker's code: every subfolder but tf of the
 * card reader folder that the system property ckms.card names is one chip, its folder name the id.
 */
package com.ralvalor.multichip.jniapi;

import android.content.Context;
import android.util.Pair;

import com.ralvalor.multichip.param.JniApiParam;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JarMultiJniApiManager {
	private static final JarMultiJniApiManager instance = new JarMultiJniApiManager();

	public static JarMultiJniApiManager getInstance() {
		return instance;
	}

	private static File reader() {
		return new File(System.getProperty("ckms.card", ""));
	}

	public Pair<Integer, List<JniApiParam>> getAll(Context context) {
		File[] cards = reader().listFiles(File::isDirectory);
		if (cards == null) {
			return new Pair<>(JarJniApiProxy.ERR_NO_CARD, null);
		}
		Arrays.sort(cards);
		List<JniApiParam> chips = new ArrayList<>();
		for (File card : cards) {
			if (!card.getName().equals("tf")) {
				int chipType = Integer.parseInt(new JarJniApiProxy(context, card).props().getProperty("chipType"));
				chips.add(new JniApiParam(chipType, card.getName()));
			}
		}
		return new Pair<>(0, chips);
	}

	public Pair<Integer, JarJniApiProxy> make(Context context, String cardId) {
		File card = new File(reader(), cardId);
		return card.isDirectory() ? new Pair<>(0, new JarJniApiProxy(context, card)) : new Pair<>(JarJniApiProxy.ERR_NO_CARD, null);
	}
}
