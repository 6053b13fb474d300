/*
 * Stand-in for the key server's JCE client library (not available here): a key's custom
 * attributes, name to value.
 */
package com.ingrian.security.nae;

import java.util.Hashtable;

public class CustomAttributes {
	private final Hashtable<String, String> attributes = new Hashtable<String, String>();

	CustomAttributes() {
	}

	public CustomAttributes(String name, String value) {
		attributes.put(name, value);
	}

	public Hashtable<String, String> getAttributes() {
		return attributes;
	}
}
