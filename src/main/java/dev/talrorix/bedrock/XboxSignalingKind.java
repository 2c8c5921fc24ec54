/*
 * Enumerates the signaling kinds that an Xbox NetherNet peer target can carry.
 */
package dev.talrorix.bedrock;

public enum XboxSignalingKind {
	WEBSOCKET,
	JSON_RPC
}
