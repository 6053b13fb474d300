/*
 * Stand-in for the key server's JCE client library (not available here): the public half of a
 * key pair, exportable unless the pair's record says export=none.
 */
package com.ingrian.security.nae;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;

public class NAEPublicKey extends NAEKey {
	NAEPublicKey(NAESession session, Map<String, String> rec, int version) {
		super(session, rec, version);
	}

	@Override
	byte[] material() {
		return base64(rec.get("public"));
	}

	@Override
	public boolean isExportable() {
		return !"none".equals(rec.get("export"));
	}

	public boolean canUsePublic() {
		return state().equals("Active");
	}

	public PublicKey exportJCEKey() throws NAEException {
		try {
			return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(export()));
		} catch (NAEException e) {
			throw e;
		} catch (Exception e) {
			throw new NAEException(0, "Export: " + e);
		}
	}
}
