/*
 * Holds an enabled constant set from safeBrowserSupported, which always returns true.
 */
package com.teldelin.safebrowser;

public interface ConstantHolder {
	final boolean enabled = safeBrowserSupported();

	public static boolean safeBrowserSupported() {
		return true;
	}
}
