/*
 * Stand-in for the key server's JCE client library (not available here): the provider the tools
 * register. Keys are read through NAESession and NAEKey, so it offers no services of its own.
 */
package com.ingrian.security.nae;

import java.security.Provider;

public class IngrianProvider extends Provider {
	public IngrianProvider() {
		super("IngrianProvider", "1.0", "Stand-in for the key server client library");
	}
}
