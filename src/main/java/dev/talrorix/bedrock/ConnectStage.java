/*
 * Ordered stages of joining a server. Each stage carries English status text and a translation key
 * built from its constant name.
 */
package dev.talrorix.bedrock;

import java.util.Locale;

public enum ConnectStage {
	AUTHENTICATING("Signing in to Xbox Live..."),
	PROBING("Finding the server..."),
	CONNECTING("Connecting..."),
	LOGGING_IN("Logging in..."),
	ENCRYPTING("Securing the connection..."),
	RESOURCE_PACKS("Checking resource packs..."),
	DOWNLOADING_PACKS("Downloading resource packs..."),
	JOINING("Joining world..."),
	JOINING_SESSION("Joining your friend's game..."),
	JOINING_REALM("Joining the Realm..."),
	STARTING_REALM("Waiting for the Realm to start...");

	private final String english;

	ConnectStage(String english) {
		this.english = english;
	}

	/**
	 * English text to show for this stage, next to the key from translationKey.
	 */
	public String english() {
		return this.english;
	}

	/**
	 * Derived from the constant name, e.g. DOWNLOADING_PACKS gives
	 * "talrorix.connect.downloading_packs", so renaming a constant changes its key.
	 */
	public String translationKey() {
		return "talrorix.connect." + this.name().toLowerCase(Locale.ROOT);
	}
}
