/*
 * Stand-in for the key server's JCE client library (not available here): the properties file
 * (NAE_IP.1, NAE_Port, Key_Store_Location, Key_Store_Password) and, for ssl/mtls, the client key.
 */
package com.ingrian.security.nae;

public class SessionLevelConfig {
	final String propertiesFile;
	final NAEClientCertificate clientCert;

	public SessionLevelConfig(String propertiesFile) {
		this(propertiesFile, null);
	}

	public SessionLevelConfig(String propertiesFile, NAEClientCertificate clientCert) {
		this.propertiesFile = propertiesFile;
		this.clientCert = clientCert;
	}
}
