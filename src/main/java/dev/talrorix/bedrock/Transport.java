/*
 * Enumerates the transport choices, with AUTO alongside the two concrete transports.
 */
package dev.talrorix.bedrock;

public enum Transport {
	AUTO,
	RAKNET,
	NETHERNET
}
