/*
 * Plain stand-in for the IBM CCA hardware provider (no such hardware here): names a key held by
 * the provider under a label.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.spec.KeySpec;

public class KeyLabelKeySpec implements KeySpec {
	private final String label;

	public KeyLabelKeySpec(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
