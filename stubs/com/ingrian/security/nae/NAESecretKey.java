/*
 * Stand-in for the key server's JCE client library (not available here): a secret key. An
 * Active version encrypts and decrypts, a Restricted one only decrypts, a Retired one neither.
 */
package com.ingrian.security.nae;

import java.util.Map;

public class NAESecretKey extends NAEKey {
	NAESecretKey(NAESession session, Map<String, String> rec, int version) {
		super(session, rec, version);
	}

	public boolean canEncrypt() {
		return state().equals("Active");
	}

	public boolean canDecrypt() {
		return state().equals("Active") || state().equals("Restricted");
	}
}
