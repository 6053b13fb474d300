/*
 * Stand-in for the key server's JCE client library (not available here): the state of one key
 * version (Active, Restricted or Retired).
 */
package com.ingrian.security.nae;

public class KeyInfoData {
	private final String state;

	KeyInfoData(String state) {
		this.state = state;
	}

	public String getKeyVersionState() {
		return state;
	}
}
