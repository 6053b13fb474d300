/*
 * Stand-in for the key server's JCE client library (not available here): a failure with the
 * server's error code (1548 no certificate, 1552 private key not exportable).
 */
package com.ingrian.security.nae;

public class NAEException extends Exception {
	private final int errorCode;

	public NAEException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
