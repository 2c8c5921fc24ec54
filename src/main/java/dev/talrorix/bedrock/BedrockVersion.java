/*
 * Fixed protocol and network numbers for the supported Bedrock versions. Exactly two protocols are
 * accepted, each paired with its game version string.
 */
package dev.talrorix.bedrock;

public final class BedrockVersion {

	public static final String GAME_VERSION = "1.26.60";

	public static final int PROTOCOL = 2225;

	public static final String NEXT_GAME_VERSION = "1.26.70";
	public static final int NEXT_PROTOCOL = 2259;

	public static final int RAKNET_PROTOCOL = 11;

	public static final int DEFAULT_PORT = 19132;

	public static final int DEFAULT_PORT_V6 = 19133;

	/**
	 * BedrockPinger switches to LAN discovery when a ping targets this port.
	 */
	public static final int NETHERNET_LAN_PORT = 7551;

	public static final int MAX_CHUNK_RADIUS = 28;

	public static final int[] SUPPORTED_PROTOCOLS = {PROTOCOL, NEXT_PROTOCOL};

	private BedrockVersion() {
	}

	/**
	 * A linear scan; with two entries this is enough.
	 */
	public static boolean isSupported(int protocol) {
		for (int supported : SUPPORTED_PROTOCOLS) {
			if (supported == protocol) return true;
		}
		return false;
	}

	/**
	 * Returns null for any protocol not in SUPPORTED_PROTOCOLS, so callers must check for null.
	 */
	public static String gameVersion(int protocol) {
		if (protocol == PROTOCOL) return GAME_VERSION;
		if (protocol == NEXT_PROTOCOL) return NEXT_GAME_VERSION;
		return null;
	}
}
