/*
 * Pings a Bedrock server on a network worker thread. The NetherNet LAN port is queried through LAN
 * discovery; any other port gets a RakNet ping and a join probe at the same time, and their
 * answers are merged into one PingResult. The future fails with a TimeoutException when neither
 * probe answered, and with a BedrockConnectException for an unknown host or a setup error.
 */
package dev.talrorix.bedrock;

import dev.talrorix.bedrock.transport.JoinProbe;
import dev.talrorix.bedrock.transport.LanDiscovery;
import dev.talrorix.bedrock.transport.NetLoops;
import dev.talrorix.bedrock.transport.RakNetPing;
import dev.talrorix.bedrock.transport.StatusLine;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import org.cloudburstmc.netty.channel.nethernet.signaling.PongData;

public final class BedrockPinger {

	/**
	 * How long to keep waiting for the other probe once one has answered.
	 */
	private static final long GRACE_MS = 750;

	private BedrockPinger() {
	}

	/**
	 * Without this catch, a RuntimeException thrown by start on the worker would leave the
	 * returned future waiting forever.
	 */
	public static CompletableFuture<PingResult> ping(String host, int port, Duration timeout) {
		CompletableFuture<PingResult> result = new CompletableFuture<>();
		NetLoops.worker().execute(() -> {
			try {
				start(host, port, timeout, result);
			} catch (RuntimeException e) {
				result.completeExceptionally(new BedrockConnectException("disconnectionScreen.cantConnect", true,
						"Pinging " + host + ":" + port + " failed: " + e.getMessage(), e));
			}
		});
		return result;
	}

	/**
	 * Both probes are fired together; once either answers, the other gets a short grace period.
	 */
	private static void start(String host, int port, Duration timeout, CompletableFuture<PingResult> result) {
		// The constructor tries to resolve the name, which blocks, and this is why it runs on the
		// worker thread; isUnresolved reports a failed lookup.
		InetSocketAddress address = new InetSocketAddress(host, port);
		if (address.isUnresolved()) {
			result.completeExceptionally(new BedrockConnectException("talrorix.net.connect.unknown_host", true,
					"Unknown host " + host));
			return;
		}

		if (port == BedrockVersion.NETHERNET_LAN_PORT) {
			// The LAN answer is rebuilt so that the host and port match what the caller asked for.
			LanDiscovery.query(address.getAddress(), timeout)
					.thenApply(ping -> withHost(ping, host, port))
					.whenComplete((ping, error) -> complete(result, ping, error));
			return;
		}

		CompletableFuture<RakNetPing.Pong> rak = RakNetPing.ping(address, timeout);
		CompletableFuture<JoinProbe.Result> probe = JoinProbe.probe(address, timeout);

		// The handle calls turn failures into normal completion, so allOf waits for both probes to
		// finish however they end.
		CompletableFuture<Void> settled = CompletableFuture.allOf(rak.handle((v, e) -> null), probe.handle((v, e) -> null));
		// thenRun fires only when a probe succeeds, so a failure does not start the grace period.
		// For example, if RakNet answers at 100 ms, settled completes by about 850 ms unless the
		// join probe finishes first. Completing an already completed future does nothing, so the
		// second schedule is harmless.
		Runnable grace = () -> NetLoops.group().schedule(() -> settled.complete(null), GRACE_MS, TimeUnit.MILLISECONDS);
		rak.thenRun(grace);
		probe.thenRun(grace);

		settled.whenComplete((v, error) -> {
			// Only probes that finished normally by this moment count; one still running after the
			// grace period is ignored.
			RakNetPing.Pong pong = rak.isDone() && !rak.isCompletedExceptionally() ? rak.join() : null;
			JoinProbe.Result answer = probe.isDone() && !probe.isCompletedExceptionally() ? probe.join() : null;
			if (pong == null && answer == null) {
				result.completeExceptionally(new TimeoutException("No answer from " + host + ":" + port));
				return;
			}
			result.complete(combine(host, port, pong, answer));
		});
	}

	/**
	 * Prefers the join probe's status; the transport is NetherNet whenever the join probe answered,
	 * and the latency comes from RakNet when it answered.
	 */
	static PingResult combine(String host, int port, RakNetPing.Pong pong, JoinProbe.Result probe) {
		// Callers pass at least one non-null answer; when pong is null, the latency is read from
		// the probe.
		Transport transport = probe != null ? Transport.NETHERNET : Transport.RAKNET;
		long latency = pong != null ? pong.rttMs() : probe.rttMs();
		PongData status = probe == null ? null : probe.status();
		if (status != null) {
			return new PingResult(host, port, "MCPE", status.serverName(), status.levelName(),
					JoinProbe.protocolOf(status), JoinProbe.versionOf(status),
					status.playerCount(), status.maxPlayerCount(),
					LanDiscovery.gameModeName(status.gameType()), latency, transport, pong != null);
		}
		if (pong != null) {
			StatusLine line = pong.status();
			return new PingResult(host, port, line.edition(), line.motd(), line.subMotd(),
					line.protocol(), line.version(), line.players(), line.maxPlayers(),
					line.gameMode(), latency, transport, true);
		}
		// The probe answered without status and RakNet did not answer, so the only known facts are
		// latency and transport; -1 and empty strings fill the rest.
		return new PingResult(host, port, "MCPE", "", "", -1, "", -1, -1, "", latency, transport, false);
	}

	/**
	 * Copies every field except host and port, which come from the caller.
	 */
	private static PingResult withHost(PingResult ping, String host, int port) {
		return new PingResult(host, port, ping.edition(), ping.motd(), ping.subMotd(),
				ping.protocol(), ping.version(), ping.players(), ping.maxPlayers(),
				ping.gameMode(), ping.latencyMs(), ping.transport(), ping.rakNetAnswered());
	}

	private static void complete(CompletableFuture<PingResult> result, PingResult ping, Throwable error) {
		if (error != null) result.completeExceptionally(error);
		else result.complete(ping);
	}

	public static AutoCloseable discoverLan(Consumer<PingResult> found) {
		// The returned handle is closed to stop discovery; found is called for each server seen.
		return LanDiscovery.start(found);
	}

	public record PingResult(String host, int port, String edition, String motd, String subMotd,
			int protocol, String version, int players, int maxPlayers, String gameMode, long latencyMs,
			Transport transport, boolean rakNetAnswered) {

		/**
		 * rakNetAnswered is inferred from the transport: true only for RAKNET.
		 */
		public PingResult(String host, int port, String edition, String motd, String subMotd, int protocol,
				String version, int players, int maxPlayers, String gameMode, long latencyMs, Transport transport) {
			this(host, port, edition, motd, subMotd, protocol, version, players, maxPlayers,
					gameMode, latencyMs, transport, transport == Transport.RAKNET);
		}
	}
}
