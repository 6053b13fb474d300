/*
 * Stand-in for the key server's JCE client library (not available here): the certificate of a
 * key pair. A pair stored without cert= fails with error code 1548.
 */
package com.ingrian.security.nae;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.util.Base64;

public class NAECertificate {
	private final NAEPrivateKey pair;

	public NAECertificate(String name, NAESession session) throws NAEException {
		pair = NAEKey.getPrivateKey(name, session);
	}

	private byte[] der() throws NAEException {
		if (!pair.rec.containsKey("cert")) throw new NAEException(1548, "Certificate: no certificate for " + pair.getName());
		return NAEKey.base64(pair.rec.get("cert"));
	}

	private static String pem(String type, byte[] der) {
		return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der)
				+ "\n-----END " + type + "-----\n";
	}

	public PublicKey getPublicKey() throws NAEException {
		try {
			return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der())).getPublicKey();
		} catch (NAEException e) {
			throw e;
		} catch (Exception e) {
			throw new NAEException(0, "Certificate: " + e);
		}
	}

	public byte[] certificateExport() throws NAEException {
		return pem("CERTIFICATE", der()).getBytes(StandardCharsets.US_ASCII);
	}

	/** "PEM-PKCS#1": the certificate followed by the PKCS#1 private key, both in PEM. */
	public byte[] export(String format, char[] password) throws NAEException {
		if (!"PEM-PKCS#1".equals(format)) throw new NAEException(0, "Export: unsupported format " + format);
		return (pem("CERTIFICATE", der()) + pem("RSA PRIVATE KEY", pair.export())).getBytes(StandardCharsets.US_ASCII);
	}
}
