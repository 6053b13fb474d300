/*
 * Stand-in for the key server's JCE client library (not available here): the client key alias
 * and password, looked up in Key_Store_Location when a session opens.
 */
package com.ingrian.security.nae;

public class NAEClientCertificate {
	final String alias;
	final char[] password;

	public NAEClientCertificate(String alias, char[] password) {
		this.alias = alias;
		this.password = password;
	}
}
