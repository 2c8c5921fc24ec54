/*
 * Starts a Bedrock connection without blocking the caller: connect hands a ConnectFlow to a
 * network worker thread and returns its future at once, and the flow completes that future with a
 * link or an error while reporting to the listener. ConnectRequest bundles what the flow needs.
 */
package dev.talrorix.bedrock;

import dev.talrorix.account.Account;
import dev.talrorix.bedrock.connection.ConnectFlow;
import dev.talrorix.bedrock.transport.NetLoops;
import dev.talrorix.session.BedrockLink;
import dev.talrorix.session.ServerTarget;

import java.util.concurrent.CompletableFuture;

public final class BedrockConnector {

	private BedrockConnector() {
	}

	public static CompletableFuture<BedrockLink> connect(ConnectRequest request, BedrockListener listener) {
		CompletableFuture<BedrockLink> result = new CompletableFuture<>();
		NetLoops.worker().execute(new ConnectFlow(request, listener, result));
		return result;
	}

	/**
	 * The shorter constructor leaves rendezvous null, for connections that need no peer
	 * rendezvous.
	 */
	public record ConnectRequest(ServerTarget target, Account account, Transport transport, PackHandler packs,
			int viewDistance, PeerRendezvous rendezvous) {

		public ConnectRequest(ServerTarget target, Account account, Transport transport,
				PackHandler packs, int viewDistance) {
			this(target, account, transport, packs, viewDistance, null);
		}
	}
}
