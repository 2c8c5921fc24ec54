/*
 * Describes which peer to connect to: a NetherNet remote reached through Xbox signaling, or a
 * direct host and port. Both carry a protocol hint and nonce, and the constructors reject a null
 * kind and a null or blank remote id or host.
 */
package dev.talrorix.bedrock;

public sealed interface PeerTarget permits PeerTarget.XboxNetherNet, PeerTarget.Direct {

	int protocolHint();

	String nonce();

	/** Peer reached over NetherNet through Xbox signaling. */
	record XboxNetherNet(
		XboxSignalingKind kind,
		String remoteId,
		int protocolHint,
		String nonce
	) implements PeerTarget {
		public XboxNetherNet {
			if (kind == null) throw new IllegalArgumentException("kind");
			if (remoteId == null || remoteId.isBlank()) throw new IllegalArgumentException("remoteId");
		}
	}

	/** Peer reached directly by host and port. */
	record Direct(String host, int port, int protocolHint, String nonce) implements PeerTarget {
		public Direct {
			if (host == null || host.isBlank()) throw new IllegalArgumentException("host");
		}
	}
}
