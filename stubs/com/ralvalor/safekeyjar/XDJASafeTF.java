/*
 * Stand-in for the card SDK's TF card, not the maker's code: the card is the subfolder tf of the
 * card reader folder that the system property ckms.card names; its card work is JarJniApiProxy's.
 * The activation server is not rebuilt and nothing is contacted: a well-formed http or https URL
 * marks the card activated.
 */
package com.ralvalor.safekeyjar;

import android.content.Context;

import com.ralvalor.multichip.jniapi.JarJniApiProxy;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

public class XDJASafeTF extends JarJniApiProxy {
	private static final XDJASafeTF instance = new XDJASafeTF();

	private XDJASafeTF() {
		super(null, null);
	}

	public static XDJASafeTF getInstance() {
		return instance;
	}

	public void init(Context context) {
		this.context = context;
		dir = new File(System.getProperty("ckms.card"), "tf");
	}

	public int detectSafeCard() {
		return dir.isDirectory() ? 0 : ERR_NO_CARD;
	}

	public int ActivateCardByURL(String url) {
		try {
			URL address = new URL(url);
			if (!address.getProtocol().matches("https?") || address.getHost().isEmpty()) {
				return ERR_PARAM;
			}
		} catch (MalformedURLException e) {
			return ERR_PARAM;
		}
		Properties p = props();
		p.setProperty("activateState", String.valueOf(ACTIVATED));
		save(p);
		return 0;
	}
}
