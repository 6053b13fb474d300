/*
 * Stand-in for the key server's JCE client library (not available here): the private half of a
 * key pair. export() gives the PKCS#1 RSAPrivateKey; without export=all both exports fail with
 * error code 1552.
 */
package com.ingrian.security.nae;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Map;

public class NAEPrivateKey extends NAEKey {
	NAEPrivateKey(NAESession session, Map<String, String> rec, int version) {
		super(session, rec, version);
	}

	/** The PKCS#1 key inside the stored PKCS#8 PrivateKeyInfo: its last field, an OCTET STRING. */
	@Override
	byte[] material() {
		byte[] p8 = base64(rec.get("private"));
		int i = 2 + lengthBytes(p8, 1);
		i += 2 + lengthBytes(p8, i + 1) + length(p8, i + 1);
		i += 2 + lengthBytes(p8, i + 1) + length(p8, i + 1);
		int start = i + 2 + lengthBytes(p8, i + 1);
		return Arrays.copyOfRange(p8, start, start + length(p8, i + 1));
	}

	private static int lengthBytes(byte[] der, int at) {
		return (der[at] & 0x80) == 0 ? 0 : der[at] & 0x7f;
	}

	private static int length(byte[] der, int at) {
		int n = lengthBytes(der, at);
		if (n == 0) return der[at];
		int len = 0;
		for (int j = 1; j <= n; j++) len = (len << 8) | (der[at + j] & 0xff);
		return len;
	}

	public boolean canUsePrivate() {
		return state().equals("Active");
	}

	public PrivateKey exportJCEKey() throws NAEException {
		if (!isExportable()) throw notExportable();
		try {
			return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(base64(rec.get("private"))));
		} catch (Exception e) {
			throw new NAEException(0, "Export: " + e);
		}
	}
}
