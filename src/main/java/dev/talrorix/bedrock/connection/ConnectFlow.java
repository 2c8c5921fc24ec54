package dev.talrorix.bedrock.connection;

import dev.talrorix.Talrorix;
import dev.talrorix.account.AccountException;
import dev.talrorix.account.XboxCredentials;
import dev.talrorix.bedrock.BedrockConnectException;
import dev.talrorix.bedrock.BedrockConnector;
import dev.talrorix.bedrock.BedrockListener;
import dev.talrorix.bedrock.BedrockVersion;
import dev.talrorix.bedrock.ConnectStage;
import dev.talrorix.bedrock.DisconnectReasons;
import dev.talrorix.bedrock.PeerRendezvous;
import dev.talrorix.bedrock.PeerTarget;
import dev.talrorix.bedrock.Transport;
import dev.talrorix.bedrock.codec.Codecs;
import dev.talrorix.bedrock.login.ClientEnvironment;
import dev.talrorix.bedrock.login.LoginIdentity;
import dev.talrorix.bedrock.login.LoginIdentitySource;
import dev.talrorix.bedrock.login.SkinData;
import dev.talrorix.bedrock.transport.HttpSignaling;
import dev.talrorix.bedrock.transport.JoinProbe;
import dev.talrorix.bedrock.transport.LanDiscovery;
import dev.talrorix.bedrock.transport.NetLoops;
import dev.talrorix.bedrock.transport.NetherNetSupport;
import dev.talrorix.bedrock.transport.RakNetPing;
import dev.talrorix.bedrock.transport.ServiceDiscovery;
import dev.talrorix.bedrock.transport.ServiceEndpoints;
import dev.talrorix.bedrock.transport.XboxSignaling;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.BedrockLink;
import dev.talrorix.session.ServerTarget;

import io.netty.channel.EventLoop;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import org.cloudburstmc.netty.channel.nethernet.signaling.HttpSignalingSettings;
import org.cloudburstmc.protocol.bedrock.codec.BedrockCodec;

/** Everything we try to work out before we know what to dial. */
public final class ConnectFlow implements Runnable {
	/** How long each status query gets to answer. */
	private static final Duration STATUS_TIMEOUT = Duration.ofMillis(2500);

	/** How long to wait for the skin before sending Steve. */
	private static final long SKIN_WAIT_MS = 5000;

	/** How long to wait for the RakNet pong once the NetherNet probe has answered. */
	private static final long PONG_GRACE_MS = 500;

	private final BedrockConnector.ConnectRequest request;
	private final BedrockListener listener;
	private final CompletableFuture<BedrockLink> result;

	public ConnectFlow(
		BedrockConnector.ConnectRequest request,
		BedrockListener listener,
		CompletableFuture<BedrockLink> result
	) {
		this.request = request;
		this.listener = listener;
		this.result = result;
	}

	@Override
	public void run() {
		try {
			this.connect();
		} catch (BedrockConnectException e) {
			this.result.completeExceptionally(e);
		} catch (Throwable t) {
			Talrorix.LOG.error("Bedrock connect to {} failed", this.request.target(), t);
			this.result.completeExceptionally(new BedrockConnectException(
				"disconnectionScreen.cantConnect", true, String.valueOf(t.getMessage()), t
			));
		}
	}

	private void connect() throws BedrockConnectException {
		ServerTarget target = this.request.target();

		ClientEnvironment environment = ClientEnvironment.current();
		// Started now so the skin loads while we sign in.
		CompletableFuture<SkinData> skin = environment.skin();
		// A failed join releases the rendezvous.
		PeerRendezvous rendezvous = this.request.rendezvous();
		if (rendezvous != null) {
			// Cancellation also arrives as a failure, so a cancelled join releases the rendezvous
			// too. This is registered before sign-in so that every later failure is covered.
			this.result.whenComplete((link, failure) -> {
				if (failure != null) rendezvous.release();
			});
		}

		LoginIdentity identity = this.identity();
		// The future is already done, so the join just stops without completing it.
		if (this.stopped("signing in")) return;

		if (rendezvous != null) {
			this.connectFriend(rendezvous, identity, environment, skin);
			return;
		}

		String host = target.host();
		// A port of 0 or below means the default Bedrock port 19132.
		int port = target.port() > 0 ? target.port() : BedrockVersion.DEFAULT_PORT;
		this.connectAddress(host, port, identity, environment, skin, null, -1);
	}

	/**
	 * A host we can dial: find the address and transport it wants, then open the session.
	 *
	 * @param peerNonce a nonce the rendezvous gave us, or null
	 * @param peerProtocol a protocol it advertised along with that endpoint, or -1
	 */
	private void connectAddress(
		String host,
		int port,
		LoginIdentity identity,
		ClientEnvironment environment,
		CompletableFuture<SkinData> skin,
		String peerNonce,
		int peerProtocol
	) throws BedrockConnectException {
		this.listener.onStage(ConnectStage.PROBING);

		InetSocketAddress address = new InetSocketAddress(host, port);
		// The constructor attempts to resolve the host. An unresolved host is never dialled, and a
		// friend's host is never named in the error.
		if (address.isUnresolved()) {
			throw new BedrockConnectException(
				"talrorix.net.connect.unknown_host", true, "Unknown host " + this.label(host)
			);
		}

		Choice choice = this.choose(host, address);
		// A nonce handed out by the rendezvous must travel with the plan.
		TransportPlan plan = peerNonce == null ? choice.plan : choice.plan.withNonce(peerNonce);
		// The status reply wins over the rendezvous hint. A status protocol of 0 or -1 falls back
		// to the hint, which may itself be -1.
		int preferred = choice.statusProtocol > 0 ? choice.statusProtocol : peerProtocol;

		// An address from a rendezvous is keyed by its hash.
		String key = this.request.rendezvous() == null ? host + ":" + port : TransportPlan.hashedKey(host + ":" + port);
		int protocol = Codecs.select(preferred, key);
		BedrockCodec codec = Codecs.forProtocol(protocol);

		Talrorix.LOG.info(
			"Joining {} over {} with protocol {} (status said {})",
			this.request.target(), plan.describe(), protocol, preferred
		);

		if (this.stopped("probing")) return;

		this.open(plan, codec, identity, environment, skin, choice.silent, null, null);
	}

	/** A friend's world or a Realm, reached through its rendezvous. */
	private void connectFriend(
		PeerRendezvous rendezvous,
		LoginIdentity identity,
		ClientEnvironment environment,
		CompletableFuture<SkinData> skin
	) throws BedrockConnectException {
		XboxCredentials credentials = XboxCredentials.of(this.request.account());
		PeerRendezvous.Kind kind = rendezvous.kind();
		boolean realm = kind == PeerRendezvous.Kind.REALM;
		// Checked before any stage is shown: a join through a rendezvous cannot proceed without
		// Xbox credentials.
		if (credentials == null) {
			String reason = DisconnectReasons.forPeer("talrorix.net.xbox.needs_microsoft", kind);
			throw new BedrockConnectException(reason, true,
				realm ? "A Realm join needs a Microsoft account" : "A friend join needs a Microsoft account");
		}

		this.listener.onStage(realm ? ConnectStage.JOINING_REALM : ConnectStage.JOINING_SESSION);

		PeerTarget peer;
		try {
			peer = rendezvous.resolve(this.request.account(), this::stage);
		} catch (BedrockConnectException e) {
			// Passed through unchanged so its reason is kept.
			throw e;
		} catch (InterruptedIOException e) {
			throw new BedrockConnectException(
				"disconnectionScreen.disconnected", true, "Joining the friend's session was interrupted", e
			);
		} catch (IOException e) {
			// An exception without a message is reported by its class name.
			String reason = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
			throw new BedrockConnectException(reason, false, "Joining the friend's session failed: " + reason, e);
		}

		if (peer == null) {
			String reason = DisconnectReasons.forPeer("talrorix.net.xbox.host_gone", kind);
			throw new BedrockConnectException(reason, true, "The rendezvous named no way to connect");
		}

		DebugStats.inc("net.xbox.rendezvous");
		if (this.stopped("joining the friend's session")) return;

		// There is no default branch, so every PeerTarget variant has to be handled here for this
		// to compile.
		switch (peer) {
			case PeerTarget.Direct direct -> {
				DebugStats.note("net.xbox.target", "address");

				// Same default as a typed address: 0 or below means 19132.
				int port = direct.port() > 0 ? direct.port() : BedrockVersion.DEFAULT_PORT;
				this.connectAddress(direct.host(), port, identity, environment, skin, direct.nonce(), direct.protocolHint());
			}
			case PeerTarget.XboxNetherNet xbox -> this.connectXbox(xbox, credentials, identity, environment, skin);
		}
	}

	private void connectXbox(
		PeerTarget.XboxNetherNet peer,
		XboxCredentials credentials,
		LoginIdentity identity,
		ClientEnvironment environment,
		CompletableFuture<SkinData> skin
	) throws BedrockConnectException {
		DebugStats.note("net.xbox.target", peer.kind().name().toLowerCase(Locale.ROOT));

		// Checked before any signaling or token work starts.
		requireNetherNet();

		this.listener.onStage(ConnectStage.CONNECTING);

		TransportPlan plan = TransportPlan.xbox(peer.kind(), peer.remoteId(), peer.nonce());

		int protocol = Codecs.select(peer.protocolHint(), plan.addressKey(null));
		BedrockCodec codec = Codecs.forProtocol(protocol);

		// A dev credential may only talk to a local signaling endpoint.
		URI base = ServiceDiscovery.signalingBase("1.26.60");
		String localId = HttpSignaling.newNetworkId();
		URI endpoint = ServiceEndpoints.route(XboxSignaling.endpoint(peer.kind(), base, localId));
		// A failing locality check becomes a cantConnect error before any token is fetched.
		if (credentials.devOnly()) {
			try {
				ServiceEndpoints.checkLocal(endpoint);
			} catch (IOException e) {
				throw new BedrockConnectException("disconnectionScreen.cantConnect", true, e.getMessage(), e);
			}
		}

		// A services token the signaling refuses is renewed once before the join gives up.
		XboxSignaling signaling = null;
		String token = null;
		// At most two attempts. Only a SIGN_IN refusal on the first attempt renews the services
		// token and retries; any other problem, or a second refusal, ends the join.
		for (int attempt = 0; attempt < 2 && signaling == null; attempt++) {
			token = this.signalingToken(credentials);
			XboxSignaling candidate = new XboxSignaling(peer.kind(), endpoint, localId, token, peer.remoteId());
			XboxSignaling.Problem problem = this.awaitOpen(candidate);
			if (problem == null) {
				signaling = candidate;
			} else if (problem.failure() == XboxSignaling.Failure.SIGN_IN && attempt == 0) {
				Talrorix.LOG.info("The signaling service refused the Minecraft services token (HTTP {}); starting a new session", problem.code());
				credentials.invalidateMinecraftServices();
			} else {
				// A join the caller already ended also shows up here as a problem, so it returns
				// quietly instead of reporting a failure for it.
				if (this.stopped("opening the signaling")) return;
				throw BedrockConnection.describeXboxFailure(problem,
					"Xbox signaling for " + plan.addressKey(null) + " failed", null, this.peerKind());
			}
		}

		if (signaling == null) {
			XboxSignaling.Problem problem = new XboxSignaling.Problem(
				XboxSignaling.Failure.SIGN_IN, -1, "refused twice"
			);
			throw BedrockConnection.describeXboxFailure(problem,
				"Xbox signaling for " + plan.addressKey(null) + " failed", null, this.peerKind());
		}

		// These are captured by the retry supplier: the token is the one that actually opened the
		// signaling, which may be the renewed one.
		final String laterToken = token;
		final XboxSignaling first = signaling;

		Talrorix.LOG.info(
			"Joining {} over {} with protocol {} (the session said {})",
			this.request.target(), plan.describe(), protocol, peer.protocolHint()
		);

		// The signaling has not been handed to a connection yet, so it must be closed here.
		if (this.stopped("opening the signaling")) {
			first.close();
			return;
		}

		// A retry opens its own signaling with the same endpoint, id and token.
		this.open(plan, codec, identity, environment, skin, false, first,
			() -> new XboxSignaling(peer.kind(), endpoint, localId, laterToken, peer.remoteId()));
	}

	/** What kind of thing the join is, for the words that go to the player. */
	private PeerRendezvous.Kind peerKind() {
		PeerRendezvous rendezvous = this.request.rendezvous();
		return rendezvous == null ? PeerRendezvous.Kind.FRIEND_WORLD : rendezvous.kind();
	}

	/** The Minecraft services token the signaling session is opened with. */
	private String signalingToken(XboxCredentials credentials) throws BedrockConnectException {
		try {
			return credentials.minecraftServicesAuthorization();
		} catch (AccountException e) {
			throw new BedrockConnectException(
				e.english(), false, "Getting the Minecraft services token failed: " + e.english(), e
			);
		}
	}

	/**
	 * Wait for a signaling connection to open. Returns where it gave up, or null once it is open.
	 *
	 * <p>A join that completes or is cancelled meanwhile stops the wait.
	 */
	private XboxSignaling.Problem awaitOpen(XboxSignaling signaling) {
		CompletableFuture<?> open = signaling.start();
		while (true) {
			try {
				// Waits in 100 ms slices so a cancelled or completed join is noticed. There is no
				// overall deadline here: only opening, failing, the join ending or an interrupt
				// ends the wait.
				open.get(100, TimeUnit.MILLISECONDS);
				return null;
			} catch (TimeoutException e) {
				if (this.result.isDone()) {
					signaling.close();
					return new XboxSignaling.Problem(XboxSignaling.Failure.SERVICE_UNREACHABLE, -1, "the join was cancelled");
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				signaling.close();
				return new XboxSignaling.Problem(XboxSignaling.Failure.SERVICE_UNREACHABLE, -1, "interrupted");
			} catch (ExecutionException | CancellationException e) {
				signaling.close();
				// The signaling's own problem is preferred, since it is more specific than the
				// exception message; the message is used only when it recorded none.
				XboxSignaling.Problem problem = signaling.problem();
				return problem != null
					? problem
					: new XboxSignaling.Problem(XboxSignaling.Failure.SERVICE_UNREACHABLE, -1, String.valueOf(e.getMessage()));
			}
		}
	}

	/** With a skin in hand, hand everything to a session on a loop of its own. */
	private void open(
		TransportPlan plan,
		BedrockCodec codec,
		LoginIdentity identity,
		ClientEnvironment environment,
		CompletableFuture<SkinData> skin,
		boolean bindStatusPort,
		XboxSignaling xboxSignaling,
		java.util.function.Supplier<XboxSignaling> retrySignaling
	) {
		SkinData skinData;
		try {
			// Waits up to 5000 ms. Any failure, timeout or interrupt falls back to Steve rather
			// than failing the join.
			skinData = skin.get(SKIN_WAIT_MS, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			Talrorix.LOG.debug("Skin was not ready in time, sending Steve", e);
			skinData = SkinData.steve();
		}

		// Until the connection is built, nothing else owns the signaling, so it is closed here
		// when the join has stopped.
		if (this.stopped("getting the skin")) {
			if (xboxSignaling != null) xboxSignaling.close();
			return;
		}

		EventLoop loop = NetLoops.nextLoop();
		BedrockConnection connection = new BedrockConnection(
			this.request, this.listener, identity, skinData, environment.languageCode(), plan, codec, loop, this.result
		);
		// Set only when neither status query answered. The Xbox path always passes false.
		if (bindStatusPort) connection.nothingAnswered();
		if (xboxSignaling != null) connection.useXboxSignaling(xboxSignaling, retrySignaling);

		// Cancelling the future the caller is holding stops the connection too.
		this.result.whenComplete((link, failure) -> {
			if (this.result.isCancelled()) connection.abort();
		});

		// The connection opens on its own event loop, and this thread returns right away.
		loop.execute(connection::open);
	}

	/**
	 * Listener failures are logged and swallowed so they cannot abort the rendezvous resolve this
	 * is passed to.
	 */
	private void stage(ConnectStage stage) {
		try {
			this.listener.onStage(stage);
		} catch (Throwable t) {
			Talrorix.LOG.error("Bedrock listener failed on stage {}", stage, t);
		}
	}

	/** What to call the host in an error: a friend's address is another user's, so it is never shown. */
	private String label(String host) {
		return this.request.rendezvous() == null ? host : "the friend's host";
	}

	/** Whether the caller's future is already done, logging where the join stopped if so. */
	private boolean stopped(String after) {
		if (!this.result.isDone()) return false;
		Talrorix.LOG.info("Join to {} stopped after {}: the caller {} it",
			this.request.target(), after, this.result.isCancelled() ? "cancelled" : "already completed");
		return true;
	}

	/** Signs the account in, or makes an offline identity for an account that cannot sign in. */
	private LoginIdentity identity() throws BedrockConnectException {
		// Only accounts that can sign in build their own identity; all others get an ephemeral
		// offline one named after the account.
		if (this.request.account() instanceof LoginIdentitySource source) {
			if (source.needsNetworkAuth()) {
				this.listener.onStage(ConnectStage.AUTHENTICATING);
			}

			try {
				LoginIdentity identity = source.prepareLogin();
				DebugStats.note("net.auth", identity.selfSigned() ? "offline" : "xbox");
				return identity;
			} catch (IOException e) {
				String reason = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
				throw new BedrockConnectException(reason, false, "Sign-in for " + this.request.account().displayName() + " failed: " + reason, e);
			}
		}

		DebugStats.note("net.auth", "offline");
		return LoginIdentitySource.ephemeralOffline(this.request.account().displayName());
	}

	/**
	 * @param plan where to connect
	 * @param statusProtocol the protocol the server advertised, or -1
	 */
	private record Choice(TransportPlan plan, int statusProtocol, boolean silent) {
		/**
		 * A choice made from an answered query is not silent by default.
		 */
		Choice(TransportPlan plan, int statusProtocol) {
			this(plan, statusProtocol, false);
		}
	}

	/**
	 * Asks the server what it speaks, over RakNet and over NetherNet, and picks a transport from
	 * the answers.
	 */
	private Choice choose(String host, InetSocketAddress address) throws BedrockConnectException {
		String shown = this.label(host);

		// A NetherNet LAN host is dialled on port 7551, its protocol taken from LAN discovery.
		if (LanDiscovery.isNetherNetLan(host, address.getPort())) {
			this.requireNetherNet();
			InetSocketAddress lan = new InetSocketAddress(address.getAddress(), BedrockVersion.NETHERNET_LAN_PORT);
			int protocol = -1;
			try {
				// A failed or silent discovery leaves the protocol at -1.
				protocol = LanDiscovery.query(address.getAddress(), STATUS_TIMEOUT).get().protocol();
			} catch (Exception e) {
				Talrorix.LOG.debug("No NetherNet discovery answer from {}", shown);
			}
			return new Choice(TransportPlan.lan(host, lan), protocol);
		}

		// A missing transport means AUTO.
		Transport transport = this.request.transport() == null ? Transport.AUTO : this.request.transport();
		// The probe and the NetherNet session share one network id.
		String networkId = HttpSignaling.newNetworkId();

		// A transport pinned by the caller skips the other transport's query.
		CompletableFuture<RakNetPing.Pong> rak = transport == Transport.NETHERNET
			? CompletableFuture.failedFuture(new IllegalStateException("not pinged"))
			: RakNetPing.ping(address, STATUS_TIMEOUT);

		CompletableFuture<JoinProbe.Result> probe = transport == Transport.RAKNET
			? CompletableFuture.failedFuture(new IllegalStateException("not probed"))
			: JoinProbe.probe(address, STATUS_TIMEOUT, networkId);

		// Once the probe has answered, the pong only gets a short grace period.
		JoinProbe.Result answer = await(probe, STATUS_TIMEOUT.toMillis() + 1000);
		// Both queries were started together, so these waits overlap. If the probe answered, the
		// pong gets only 500 ms more; otherwise it gets the full 3500 ms (2500 + 1000), as the
		// probe did.
		RakNetPing.Pong pong = await(rak, answer != null ? PONG_GRACE_MS : STATUS_TIMEOUT.toMillis() + 1000);
		// The status may name another port to connect on.
		InetSocketAddress rakAddress = pong == null
			? address
			: new InetSocketAddress(address.getAddress(), pong.status().followPort(address.getPort()));
		int pongProtocol = pong == null ? -1 : pong.status().protocol();

		if (pong != null) {
			DebugStats.note("net.status", pong.status().protocol() + " " + pong.status().version());
			DebugStats.note("net.rakPingMs", Long.toString(pong.rttMs()));
		}

		// Neither query was answered.
		boolean silent = answer == null && pong == null;
		switch (transport) {
			case RAKNET:
				return new Choice(TransportPlan.rakNet(host, rakAddress), pongProtocol, silent);
			case NETHERNET:
				this.requireNetherNet();
				// With RAKNET not pinged, the pong is always null here, so the protocol comes from
				// the probe or is -1. If the probe was silent, the scheme is left to AUTO.
				return new Choice(
					TransportPlan.netherNet(host, address, answer == null
						? HttpSignalingSettings.Scheme.AUTO
						: answer.https() ? HttpSignalingSettings.Scheme.HTTPS : HttpSignalingSettings.Scheme.HTTP,
						null, networkId),
					answer == null || answer.protocol() <= 0 ? pongProtocol : answer.protocol(),
					silent
				);
			default: // AUTO
				if (answer != null) {
					String unavailable = NetherNetSupport.unavailableReason();
					if (unavailable == null) {
						int protocol = answer.protocol() > 0 ? answer.protocol() : pongProtocol;
						// NetherNet is preferred. The RakNet address is passed along only when the
						// pong answered, so there is a known fallback.
						return new Choice(TransportPlan.netherNet(host, address, answer.https()
							? HttpSignalingSettings.Scheme.HTTPS
							: HttpSignalingSettings.Scheme.HTTP, pong == null ? null : rakAddress, networkId), protocol);
					}
					// Without NetherNet, a server that also answered the RakNet ping is joined over RakNet.
					if (pong == null) {
						throw new BedrockConnectException("This server only accepts NetherNet, which cannot run on this system: " + unavailable,
							false, shown + " answered only the NetherNet probe; " + unavailable);
					}
					Talrorix.LOG.warn("{} serves NetherNet but NetherNet is unavailable here ({}); trying RakNet", shown, unavailable);
					return new Choice(TransportPlan.rakNet(host, rakAddress), pongProtocol, silent);
				}
				if (pong == null && NetherNetSupport.available()) {
					Talrorix.LOG.info("{} answered neither status query in time; trying NetherNet with its own probe, then RakNet", shown);
					DebugStats.inc("net.silentStatus");
					// With no status at all, the protocol is -1 and the plan falls back to the
					// same address over RakNet.
					return new Choice(TransportPlan.netherNet(host, address, HttpSignalingSettings.Scheme.AUTO, address, networkId), -1, true);
				}
				// Also reached when nothing answered and NetherNet is unavailable; then silent is
				// true.
				return new Choice(TransportPlan.rakNet(host, rakAddress), pongProtocol, silent);
		}
	}

	private static void requireNetherNet() throws BedrockConnectException {
		String unavailable = NetherNetSupport.unavailableReason();
		if (unavailable != null) {
			throw new BedrockConnectException(
				"NetherNet is not available on this system: " + unavailable, false, unavailable
			);
		}
	}

	/** Null when the future fails or does not complete in time. */
	private static <T> T await(CompletableFuture<T> future, long millis) {
		try {
			return future.get(millis, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			// Restores the interrupt flag for the caller, then treats the wait as unanswered.
			Thread.currentThread().interrupt();
			return null;
		} catch (TimeoutException | ExecutionException e) {
			// A pre-failed future, such as a transport that was not queried, counts as no answer.
			return null;
		}
	}
}
