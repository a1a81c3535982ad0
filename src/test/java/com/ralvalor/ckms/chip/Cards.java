package com.ralvalor.ckms.chip;

import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

/** Card readers for tests: copies of the sample card in stubs/card, with chips made from its TF card. */
final class Cards {
	/**
	 * The role 1 PIN of the sample card.
	 */
	static final String PIN = "111111";

	/** A new reader folder, with the sample TF card when tf is true; the property ckms.card names it. */
	static File reader(TemporaryFolder tmp, boolean tf) throws IOException {
		File reader = tmp.newFolder();
		if (tf) {
			copy(new File(reader, "tf"));
		}
		// Each call points ckms.card at the new folder, so a later reader replaces an earlier one
		// for the code under test.
		System.setProperty("ckms.card", reader.getPath());
		return reader;
	}

	/** A chip in the reader: the sample card's files, with its own chip type, card type and card id. */
	static File chip(File reader, String name, int chipType, int cardType) throws IOException {
		File chip = new File(reader, name);
		copy(chip);
		set(chip, "chipType", chipType);
		set(chip, "cardType", cardType);
		set(chip, "cardId", cardId(name));
		return chip;
	}

	static String cardId(String name) {
		// Pads or cuts the name to 32 characters: "a" gives "a" and 31 zeros.
		return (name + "00000000000000000000000000000000").substring(0, 32);
	}

	private static void copy(File to) throws IOException {
		to.mkdirs();
		// The path is relative to the working directory; run from elsewhere, listFiles gives null
		// and the loop throws NullPointerException.
		for (File file : new File("stubs/card/tf").listFiles()) {
			// Files.copy fails if the target exists, so a name can be used only once per reader.
			Files.copy(file.toPath(), new File(to, file.getName()).toPath());
		}
	}

	static String get(File card, String key) throws IOException {
		return load(card).getProperty(key);
	}

	static void set(File card, String key, Object value) throws IOException {
		Properties p = load(card);
		p.setProperty(key, String.valueOf(value));
		try (OutputStream out = new FileOutputStream(new File(card, "card.properties"))) {
			p.store(out, null);
		}
	}

	private static Properties load(File card) throws IOException {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(new File(card, "card.properties"))) {
			p.load(in);
		}
		return p;
	}
}
