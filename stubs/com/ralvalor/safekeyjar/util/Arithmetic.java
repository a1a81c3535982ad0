/* Stand-in for the card SDK's helpers, not the maker's code. */
package com.ralvalor.safekeyjar.util;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class Arithmetic {
	/** The file id {0x00, containNo * 8 + type}: each container has its own eight file ids. */
	public static byte[] convertToFid(int containNo, int type) {
		return new byte[] {0x00, (byte) (containNo * 8 + type)};
	}

	/** The certificate in the first len bytes of buf, or null when they are none. */
	public static X509Certificate getX509Certificate(byte[] buf, int len) {
		try {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(buf, 0, len));
		} catch (CertificateException e) {
			return null;
		}
	}
}
