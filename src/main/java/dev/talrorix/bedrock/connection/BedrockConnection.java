/*
 * Drives one client connection to a Bedrock server over RakNet or one of three NetherNet kinds
 * (HTTP signaling, LAN discovery, Xbox signaling), from opening the transport through the login
 * handshake to handing packets to a listener. open() builds a fresh Attempt and a Netty bootstrap
 * for the current plan; the Attempt, as the initializer's SessionHooks, adds counting, event and
 * error handlers and starts the session, whose Handler routes every packet into onPacket. Before
 * StartGame, packets pass through a small state machine (network settings, login, encryption, play
 * status, resource packs), and others are retained in the attempt's early buffer and delivered
 * after StartGame. Each callback compares its Attempt with the live one and checks the ended flag,
 * so an attempt superseded by a codec retry or a RakNet fallback stays silent. Endings funnel
 * through fail, finish or abort, which flip ended at most once, release resources, and then either
 * fail the opened future or tell the listener.
 */
package dev.talrorix.bedrock.connection;

import dev.talrorix.Talrorix;
import dev.talrorix.bedrock.BedrockConnectException;
import dev.talrorix.bedrock.BedrockConnector;
import dev.talrorix.bedrock.BedrockListener;
import dev.talrorix.bedrock.BedrockVersion;
import dev.talrorix.bedrock.ClientDevice;
import dev.talrorix.bedrock.ConnectStage;
import dev.talrorix.bedrock.DisconnectReasons;
import dev.talrorix.bedrock.PeerRendezvous;
import dev.talrorix.bedrock.codec.Codecs;
import dev.talrorix.bedrock.codec.LenientDefinitions;
import dev.talrorix.bedrock.codec.ThresholdCompression;
import dev.talrorix.bedrock.login.ClientData;
import dev.talrorix.bedrock.login.HandshakeCrypto;
import dev.talrorix.bedrock.login.LoginIdentity;
import dev.talrorix.bedrock.login.SkinData;
import dev.talrorix.bedrock.transport.TalrorixNetherNetInitializer;
import dev.talrorix.bedrock.transport.TalrorixRakInitializer;
import dev.talrorix.bedrock.transport.HttpSignaling;
import dev.talrorix.bedrock.transport.RakNetPing;
import dev.talrorix.bedrock.transport.ServerIdentity;
import dev.talrorix.bedrock.transport.SessionHooks;
import dev.talrorix.bedrock.transport.XboxSignaling;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.debug.PacketTrace;
import dev.talrorix.session.BedrockLink;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPromise;
import io.netty.channel.ConnectTimeoutException;
import io.netty.channel.EventLoop;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.handler.codec.CorruptedFrameException;
import io.netty.util.ReferenceCountUtil;

import java.net.ConnectException;
import java.net.SocketAddress;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.SecretKey;

import org.cloudburstmc.netty.channel.TransportDisconnectReason;
import org.cloudburstmc.netty.channel.nethernet.NetherNetChannel;
import org.cloudburstmc.netty.channel.nethernet.NetherNetChannelFactory;
import org.cloudburstmc.netty.channel.nethernet.config.NetherChannelOption;
import org.cloudburstmc.netty.channel.nethernet.config.NetherNetAddress;
import org.cloudburstmc.netty.channel.nethernet.signaling.NetherNetClientSignaling;
import org.cloudburstmc.netty.channel.nethernet.signaling.NetherNetDiscoverySignaling;
import org.cloudburstmc.netty.channel.raknet.RakChannel;
import org.cloudburstmc.netty.channel.raknet.RakChannelFactory;
import org.cloudburstmc.netty.channel.raknet.config.RakChannelOption;
import org.cloudburstmc.netty.util.nethernet.OperatorIdentity;
import org.cloudburstmc.protocol.bedrock.BedrockClientSession;
import org.cloudburstmc.protocol.bedrock.codec.BedrockCodec;
import org.cloudburstmc.protocol.bedrock.codec.BedrockCodecHelper;
import org.cloudburstmc.protocol.bedrock.codec.BedrockPacketDefinition;
import org.cloudburstmc.protocol.bedrock.codec.PacketSerializeException;
import org.cloudburstmc.protocol.bedrock.data.DisconnectFailReason;
import org.cloudburstmc.protocol.bedrock.data.EncodingSettings;
import org.cloudburstmc.protocol.bedrock.data.auth.TokenPayload;
import org.cloudburstmc.protocol.bedrock.netty.BedrockBatchWrapper;
import org.cloudburstmc.protocol.bedrock.netty.BedrockPacketWrapper;
import org.cloudburstmc.protocol.bedrock.packet.BedrockPacket;
import org.cloudburstmc.protocol.bedrock.packet.BedrockPacketHandler;
import org.cloudburstmc.protocol.bedrock.packet.CameraPresetsPacket;
import org.cloudburstmc.protocol.bedrock.packet.ClientCacheStatusPacket;
import org.cloudburstmc.protocol.bedrock.packet.ClientToServerHandshakePacket;
import org.cloudburstmc.protocol.bedrock.packet.DisconnectPacket;
import org.cloudburstmc.protocol.bedrock.packet.ItemComponentPacket;
import org.cloudburstmc.protocol.bedrock.packet.LoginPacket;
import org.cloudburstmc.protocol.bedrock.packet.NetworkSettingsPacket;
import org.cloudburstmc.protocol.bedrock.packet.NetworkStackLatencyPacket;
import org.cloudburstmc.protocol.bedrock.packet.PacketViolationWarningPacket;
import org.cloudburstmc.protocol.bedrock.packet.PlayStatusPacket;
import org.cloudburstmc.protocol.bedrock.packet.RequestChunkRadiusPacket;
import org.cloudburstmc.protocol.bedrock.packet.RequestNetworkSettingsPacket;
import org.cloudburstmc.protocol.bedrock.packet.ResourcePackChunkDataPacket;
import org.cloudburstmc.protocol.bedrock.packet.ResourcePackDataInfoPacket;
import org.cloudburstmc.protocol.bedrock.packet.ResourcePackStackPacket;
import org.cloudburstmc.protocol.bedrock.packet.ResourcePacksInfoPacket;
import org.cloudburstmc.protocol.bedrock.packet.ServerToClientHandshakePacket;
import org.cloudburstmc.protocol.bedrock.packet.StartGamePacket;
import org.cloudburstmc.protocol.bedrock.packet.TransferPacket;
import org.cloudburstmc.protocol.common.PacketSignal;

/**
 * One Bedrock connection's lifecycle: open the transport, walk the Bedrock handshake,
 * deliver packets. The codec retry ({@link Codecs}) and the NetherNet -> RakNet fallback
 * both build a fresh {@link Attempt} on the same connection.
 */
public final class BedrockConnection implements BedrockLink
{
	/**
	 * Passed with the identity's key pair and login token to OperatorIdentity.fromToken for every
	 * NetherNet plan kind.
	 */
	public static final String AUTH_DOMAIN = "https://authorization.franchise.minecraft-services.net/";
	/**
	 * The RakNet connect timeout; the NetherNet kinds set their own CONNECT_TIMEOUT_MILLIS in
	 * open().
	 */
	private static final long CONNECT_TIMEOUT_MS = 10_000;
	private static final long RAKNET_SESSION_TIMEOUT_MS = 15_000;
	/**
	 * Per-handshake limits: HTTP signaling allows one handshake of 15 s, LAN discovery up to three
	 * of 5 s, Xbox signaling NETHERNET_XBOX_ATTEMPTS of 20 s each.
	 */
	private static final int NETHERNET_HANDSHAKE_TIMEOUT_MS = 15_000;
	private static final int NETHERNET_LAN_HANDSHAKE_TIMEOUT_MS = 5_000;
	private static final int NETHERNET_XBOX_HANDSHAKE_TIMEOUT_MS = 20_000;
	private static final int NETHERNET_XBOX_ATTEMPTS = 2;
	/**
	 * How many client internal addresses the RakNet connection request announces.
	 */
	private static final int RAKNET_SYSTEM_ADDRESSES = 20;
	/** Login gives up after this many ms without the handshake's milestones. */
	private static final long LOGIN_TIMEOUT_MS = 30_000;
	/**
	 * A letter, then word characters, then at least one dot segment: "disconnect.kicked" matches,
	 * while "kicked" and "You were kicked" do not.
	 */
	private static final Pattern LANG_KEY = Pattern.compile("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+");
	/**
	 * Finds a three-digit status anywhere in exception text, e.g. "... HTTP 503 ..." yields group
	 * "503"; only the first match is used.
	 */
	private static final Pattern HTTP_STATUS = Pattern.compile("HTTP (\\d{3})");

	/** Operator keys seen per address in this process, to notice a key that changes between attempts. */
	private static final Map<String, String> SERVER_KEYS = new ConcurrentHashMap<>();

	private final BedrockConnector.ConnectRequest request;
	private final BedrockListener listener;
	private final LoginIdentity identity;
	private final SkinData skin;
	private final String language;
	private final EventLoop loop;
	/**
	 * Completed with this connection when a Bedrock session starts, or exceptionally if the
	 * connection ends before that; see fail and finish.
	 */
	private final CompletableFuture<BedrockLink> opened;
	/**
	 * Turns true on the first of finish, fail or abort; the compareAndSet in each makes the later
	 * ones return, and every callback checks it.
	 */
	private final AtomicBoolean ended = new AtomicBoolean();
	/** The remote as shown in errors and logs. */
	private final String addressKey;

	/**
	 * Replaced by a RakNet plan on fallback and by another codec on a codec retry; volatile so
	 * readers on other threads see the replacement.
	 */
	private volatile TransportPlan plan;
	private volatile BedrockCodec codec;
	/** The live attempt - read from other threads by {@link #send}, {@link #latencyMs} and {@link #close}. */
	private volatile Attempt attempt;
	
	/**
	 * Numbering for each Attempt, plus the once-per-connection guards for the codec retry and the
	 * RakNet fallback.
	 */
	private int attempts;
	private boolean codecRetried;
	private boolean fellBackToRakNet;
	/** Set when nothing answered at all; a timeout then reads as "no answer". */
	private boolean nothingAnswered;
	/** Packets arrive in bursts; flush once per event-loop turn, not per packet. */
	private boolean flushScheduled;
	/**
	 * Once-a-second latency note, started at the first session start and cancelled when the
	 * connection ends.
	 */
	private ScheduledFuture<?> statsTask;
	/** A signaling binding created before connecting - used once, then {@link #xboxSignalings}
	 * supplies fresh ones. */
	private volatile XboxSignaling preconnected;
	/** Supplies fresh signaling bindings for later Xbox attempts. */
	private volatile Supplier<XboxSignaling> xboxSignalings;

	public BedrockConnection(BedrockConnector.ConnectRequest request, BedrockListener listener, LoginIdentity identity,
		SkinData skin, String language, TransportPlan plan, BedrockCodec codec, EventLoop loop,
		CompletableFuture<BedrockLink> opened)
	{
		this.request = request;
		this.listener = listener;
		this.identity = identity;
		this.skin = skin;
		this.language = language;
		this.plan = plan;
		this.codec = codec;
		this.loop = loop;
		this.opened = opened;
		// Computed once from the first plan, so after a RakNet fallback the connection is still
		// logged under the same name.
		this.addressKey = addressKey(request, plan);
	}

	/** What the remote is called in errors and logs: the plan's key for Xbox peers, a hashed
	 * host and port for rendezvous, otherwise the typed target. */
	static String addressKey(BedrockConnector.ConnectRequest request, TransportPlan plan)
	{
		// E.g. a target of host h and port 19132 gives "h:19132", which is returned when neither
		// branch below applies.
		var typed = request.target().host() + ":" + request.target().port();
		
		if (plan.kind() == TransportPlan.Kind.NETHERNET_XBOX)
		{
			// Xbox plans derive the key themselves, receiving the typed form as input.
			return plan.addressKey(typed);
		}
		else if (request.rendezvous() != null && plan.address() != null)
		{
			// Rendezvous targets are named by the resolved host and port passed through hashedKey,
			// not by what was typed.
			return TransportPlan.hashedKey(plan.host() + ":" + plan.address().getPort());
		}
		
		return typed;
	}

	/**
	 * Seed the first Xbox attempt with an already built signaling binding, with a factory
	 * for later attempts.
	 */
	void useXboxSignaling(XboxSignaling first, Supplier<XboxSignaling> later)
	{
		// Both are consumed by nextXboxSignaling; if neither is set when an Xbox attempt opens,
		// the connection fails as service unreachable.
		this.preconnected = first;
		this.xboxSignalings = later;
	}

	// BedrockLink

	@Override
	public Executor executor()
	{
		return loop;
	}
	
	@Override
	public boolean inExecutor()
	{
		return loop.inEventLoop();
	}
	
	@Override
	public void send(BedrockPacket packet)
	{
		// Calls on the event loop write inline; other threads hand the write to the loop, so the
		// write and its flush bookkeeping run there.
		if (loop.inEventLoop())
		{
			write(packet, false);
		}
		else
		{
			loop.execute(() -> write(packet, false));
		}
	}
	
	@Override
	public void sendImmediately(BedrockPacket packet)
	{
		if (loop.inEventLoop())
		{
			// Same marshalling as send, but the write is flushed at once instead of at the end of
			// the loop turn.
			write(packet, true);
		}
		else
		{
			loop.execute(() -> write(packet, true));
		}
	}
	
	@Override
	public int protocolVersion()
	{
		// Reflects the current codec, which a codec retry may have swapped.
		return this.codec.getProtocolVersion();
	}
	
	@Override
	public BedrockCodecHelper codecHelper()
	{
		var currentAttempt = this.attempt;
		
		// Only valid once onSessionStarted has stored the session on the live attempt; during a
		// codec retry the attempt field is briefly null.
		if (currentAttempt == null || currentAttempt.session == null)
			throw new IllegalStateException("The Bedrock session has not started yet");
		
		return currentAttempt.session.getPeer().getCodecHelper();
	}
	
	@Override
	public boolean isConnected()
	{
		var currentAttempt = this.attempt;
		
		// All four must hold, so an ended connection reads as disconnected even while its channel
		// is still closing.
		return !this.ended.get()
			&& currentAttempt != null
			&& currentAttempt.channel != null
			&& currentAttempt.channel.isActive();
	}
	
	@Override
	public void close(String reason)
	{
		// A no-op after the end; otherwise the disconnect is queued and finish reports the end
		// right away without waiting for it.
		if (this.ended.get())
			return;
		
		var currentAttempt = this.attempt;
		
		if (currentAttempt != null && currentAttempt.channel != null)
		{
			Channel channel = currentAttempt.channel;
			// Flushing first lets packets still queued by send() go out ahead of the disconnect.
			Runnable disconnect = () ->
			{
				if (channel.isActive())
				{
					channel.flush();
				}
				channel.disconnect();
			};
			
			if (this.loop.inEventLoop())
			{
				disconnect.run();
			}
			else
			{
				this.loop.execute(disconnect);
			}
		}
		
		// Reported as not caused by the server, with fail reason UNKNOWN; a null reason becomes an
		// empty string, and if no session started yet the opened future fails instead of the
		// listener being told.
		this.finish(reason == null ? "" : reason, false, false, DisconnectFailReason.UNKNOWN);
	}

	/** Cancel: close the channel and free the attempt's buffers, but report nothing. */
	public void abort()
	{
		// Shares the ended flag with finish and fail, so whichever runs first wins and the others
		// return; neither the listener nor the opened future is touched here.
		if (!this.ended.compareAndSet(false, true))
			return;
		
		this.stopStats();
		var currentAttempt = this.attempt;
		if (currentAttempt != null && currentAttempt.channel != null)
		{
			// Closed at once, with no disconnect and no two-second grace as in finish.
			currentAttempt.channel.close();
		}
		
		if (currentAttempt != null)
		{
			// release() works on the attempt's early buffer and pack phase, so it is handed to the
			// event loop.
			this.loop.execute(currentAttempt::release);
		}
		
		this.closeUnusedSignaling();
		this.releaseRendezvous();
	}

	/** Closes the early signaling binding if nothing claimed it. */
	private void closeUnusedSignaling()
	{
		// Cleared before closing, so a later read finds null rather than the closed binding.
		var unused = this.preconnected;
		this.preconnected = null;
		
		if (unused != null)
		{
			unused.close();
		}
	}

	/** Leaves the rendezvous, if any; a failure is only logged. */
	private void releaseRendezvous()
	{
		var rendezvous = this.request.rendezvous();
		
		if (rendezvous == null)
			return;
		
		try
		{
			// Called only from abort, fail and finish, each behind the ended flag, so it runs at
			// most once per connection; a throw here must not stop the rest of the shutdown.
			rendezvous.release();
		}
		catch (Throwable t)
		{
			Talrorix.LOG.error("Leaving the friend's session failed", t);
		}
	}

	@Override
	public long latencyMs()
	{
		var currentAttempt = this.attempt;
		
		// -1 means no figure: no attempt yet, no channel, or a channel of neither transport type.
		if (currentAttempt == null || currentAttempt.channel == null)
			return -1L;
		
		if (currentAttempt.channel instanceof RakChannel rak)
			return rak.getPing();
		
		if (currentAttempt.channel instanceof NetherNetChannel netherNet)
			return netherNet.getPing();
		
		return -1L;
	}
	
	public TransportPlan plan()
	{
		return this.plan;
	}

	/** Marks that nothing answered; see {@link #describeConnectFailure}. */
	void nothingAnswered()
	{
		// Read only by describeConnectFailure, where it turns a silent timeout or refusal into the
		// no-answer reason.
		this.nothingAnswered = true;
	}
	
	// Connecting

	public void open()
	{
		if (this.ended.get())
			return;
		
		// Every call, including the codec retry and the RakNet fallback, gets a new Attempt with
		// the next number; callbacks carrying the previous attempt then fail the identity check
		// against this.attempt.
		Attempt next = new Attempt(++this.attempts);
		this.attempt = next;
		this.stage(ConnectStage.CONNECTING);
		DebugStats.note("net.transport", this.plan.describe());
		DebugStats.note("net.codec", this.codec.getProtocolVersion() + " (" + this.codec.getMinecraftVersion() + ")");
		
		// Each plan kind sets its own channel factory, options and initializer; each initializer
		// receives the attempt.
		Bootstrap bootstrap = new Bootstrap().group(this.loop);
		
		switch (this.plan.kind())
		{
			case RAKNET ->
				{
					// The RakNet protocol version follows the codec, so a codec retry changes it
					// too; the guid is fetched anew for every attempt.
					bootstrap
						.channelFactory(RakChannelFactory.client(NioDatagramChannel.class))
						.option(RakChannelOption.RAK_PROTOCOL_VERSION, this.codec.getRaknetProtocolVersion())
						.option(RakChannelOption.RAK_GUID, RakNetPing.nextConnectionGuid())
						.option(RakChannelOption.RAK_CLIENT_INTERNAL_ADDRESSES, RAKNET_SYSTEM_ADDRESSES)
						.option(RakChannelOption.RAK_COMPATIBILITY_MODE, true)
						.option(RakChannelOption.RAK_IP_DONT_FRAGMENT, true)
						.option(RakChannelOption.RAK_CONNECT_TIMEOUT, CONNECT_TIMEOUT_MS)
						.option(RakChannelOption.RAK_SESSION_TIMEOUT, RAKNET_SESSION_TIMEOUT_MS)
						.handler(new TalrorixRakInitializer(next));
				}
			case NETHERNET_HTTP ->
				{
					// Kept on the attempt so onNetworkSettings can read the scheme it actually
					// spoke; it reports the server's identity to onServerIdentity.
					next.signaling = new HttpSignaling(this.plan.scheme(), this.plan.networkId(), this::onServerIdentity);
					bootstrap
						.channelFactory(NetherNetChannelFactory.client(next.signaling))
						.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 25_000)
						.option(NetherChannelOption.NETHER_CLIENT_HANDSHAKE_TIMEOUT_MS, NETHERNET_HANDSHAKE_TIMEOUT_MS)
						.option(NetherChannelOption.NETHER_CLIENT_MAX_HANDSHAKE_ATTEMPTS, 1)
						.option(NetherChannelOption.NETHER_CLIENT_IDENTITY,
							// Sign with the Bedrock key and embed the login token so the server can authenticate us
							OperatorIdentity.fromToken(this.identity.keyPair(), this.identity.token(), AUTH_DOMAIN))
						.handler(new TalrorixNetherNetInitializer(next));
				}
			case NETHERNET_LAN ->
				{
					// LAN discovery builds a new signaling from the supplier and tries the
					// handshake up to three times at 5 s each.
					bootstrap
						.channelFactory(NetherNetChannelFactory.client((Supplier<NetherNetClientSignaling>) NetherNetDiscoverySignaling::new))
						.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 25_000)
						.option(NetherChannelOption.NETHER_CLIENT_HANDSHAKE_TIMEOUT_MS, NETHERNET_LAN_HANDSHAKE_TIMEOUT_MS)
						.option(NetherChannelOption.NETHER_CLIENT_MAX_HANDSHAKE_ATTEMPTS, 3)
						.option(NetherChannelOption.NETHER_CLIENT_IDENTITY,
							// Sign with the Bedrock key and embed the login token so the server can authenticate us
							OperatorIdentity.fromToken(this.identity.keyPair(), this.identity.token(), AUTH_DOMAIN))
						.handler(new TalrorixNetherNetInitializer(next));
				}
			case NETHERNET_XBOX ->
				{
					// The preconnected binding if still active, else a fresh started one; null
					// only when no factory was given.
					next.xbox = this.nextXboxSignaling();
					
					if (next.xbox == null)
					{
						// Fails the connection outright: no channel exists yet, so this skips
						// onConnectFailed and any fallback.
						this.fail(new BedrockConnectException("talrorix.net.xbox.service_unreachable", true,
							"No Xbox signaling for " + this.addressKey));
						return;
					}
					else
					{
						next.xbox.onAnswer(this::onServerIdentity);
						
						bootstrap
							.channelFactory(NetherNetChannelFactory.client(next.xbox))
							.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, NETHERNET_XBOX_HANDSHAKE_TIMEOUT_MS * 2 + 10_000)
							.option(NetherChannelOption.NETHER_CLIENT_HANDSHAKE_TIMEOUT_MS, NETHERNET_XBOX_HANDSHAKE_TIMEOUT_MS)
							.option(NetherChannelOption.NETHER_CLIENT_MAX_HANDSHAKE_ATTEMPTS, NETHERNET_XBOX_ATTEMPTS)
							.option(NetherChannelOption.NETHER_CLIENT_IDENTITY,
								OperatorIdentity.fromToken(this.identity.keyPair(), this.identity.token(), AUTH_DOMAIN))
							.handler(new TalrorixNetherNetInitializer(next));
					}
				}
			default ->
				{
				}
		}
		
		// Xbox routes by the host's network id; the other transports dial the address directly
		SocketAddress remote = this.plan.kind() == TransportPlan.Kind.NETHERNET_XBOX
			? new NetherNetAddress(this.plan.remoteId())
			: this.plan.address();
		
		ChannelFuture connect;
		
		try
		{
			// Bootstrap.connect can throw synchronously, for instance on an incomplete bootstrap;
			// that case takes the same path as a failed future.
			connect = bootstrap.connect(remote);
		}
		catch (Throwable t)
		{
			// Route the failure through the normal error mapping
			this.onConnectFailed(next, t);
			return;
		}
		
		// Stored before the listeners are added, so close(), abort() and write() can reach the
		// channel while the connect is pending.
		next.channel = connect.channel();
		
		// Only failure is handled here; the session is started through the attempt's SessionHooks
		// methods.
		connect.addListener(f ->
		{
			if (!f.isSuccess())
			{
				this.onConnectFailed(next, f.cause());
			}
		});
		
		// Fires for every way the channel closes; onChannelGone ignores it unless the connect
		// succeeded and no session started.
		next.channel.closeFuture().addListener(f -> this.onChannelGone(next, connect));
	}

	/** The early binding when still active, else a fresh one from the factory. */
	private XboxSignaling nextXboxSignaling()
	{
		// Cleared first, so the early binding is used at most once, whether it is handed out or
		// closed below.
		var first = this.preconnected;
		this.preconnected = null;
		
		if (first != null && first.isActive())
			return first;
		
		if (first != null) // reserved but dead before its first use
		{
			first.close();
		}
		var factory = this.xboxSignalings;
		
		if (factory == null)
			return null;
		
		var fresh = factory.get();
		// Fresh bindings are started here, while the preconnected one is returned as it is.
		fresh.start();
		return fresh;
	}

	// Channel lifecycle

	private void onChannelGone(Attempt gone, ChannelFuture connect)
	{
		if (gone != this.attempt || this.ended.get())
			return;
		
		// A started session reports its own end; a failed connect already reported through onConnectFailed
		if (gone.session != null || !connect.isSuccess())
			return;
		
		String detail = this.plan.describe() + " connection to " + this.addressKey + " closed before the Bedrock session started";
		Talrorix.LOG.warn(detail);
		
		// The transport's own reason wins over the generic screen
		String key = gone.transportReason != null
			? DisconnectReasons.forTransport(gone.transportReason)
			: "disconnectionScreen.cantConnect";
		
		// fail() completes the opened future exceptionally if it is still pending; after a session
		// has already opened it on an earlier attempt, it reports through finish.
		this.fail(new BedrockConnectException(key, true, detail));
	}

	private void onConnectFailed(Attempt failed, Throwable cause)
	{
		if (failed != this.attempt || this.ended.get())
			return;
		
		// NetherNet failed: fall back to RakNet once, if the plan has an address for it
		if (this.plan.kind() == TransportPlan.Kind.NETHERNET_HTTP && this.plan.rakNetFallback() != null && !this.fellBackToRakNet)
		{
			this.fellBackToRakNet = true;
			Talrorix.LOG.warn("NetherNet join to {} failed ({}); trying RakNet", this.addressKey, cause.getMessage());
			DebugStats.inc("net.nethernetFallbacks");
			// The new plan is RakNet to the same host at the fallback address, and open() builds a
			// fresh attempt on it, which makes the failed attempt's later callbacks stale.
			this.plan = TransportPlan.rakNet(this.plan.host(), this.plan.rakNetFallback());
			this.open();
			return;
		}
		
		BedrockConnectException failure = this.describeConnectFailure(failed, cause);
		Talrorix.LOG.warn("Could not connect to {} over {}: {}", this.addressKey, this.plan.describe(), failure.getMessage());
		this.fail(failure);
	}

	private void onServerIdentity(ServerIdentity.Outcome outcome)
	{
		// Never ends the connection: an outcome is only noted, counted per status and logged.
		DebugStats.note("net.serverIdentity", outcome.describe());
		DebugStats.inc("net.serverIdentity." + outcome.status().name().toLowerCase(Locale.ROOT));
		
		if (outcome.status() != ServerIdentity.Status.VERIFIED)
		{
			Talrorix.LOG.warn("{} answered without a valid operator identity ({}); the retail client would refuse it", this.addressKey, outcome.describe());
			return;
		}
		
		// Xbox plans are only logged, so their keys never enter SERVER_KEYS.
		if (this.plan.kind() == TransportPlan.Kind.NETHERNET_XBOX)
		{
			Talrorix.LOG.debug("{} identifies as operator key {}", this.addressKey, outcome.keySha256());
			return;
		}
		
		// put returns the key last seen for this address: null on first contact is logged at info,
		// a different hash counts as a key change, the same hash logs nothing.
		String previous = SERVER_KEYS.put(this.addressKey, outcome.keySha256());
		
		if (previous != null && !previous.equals(outcome.keySha256()))
		{
			DebugStats.inc("net.serverKeyChanged");
			Talrorix.LOG.warn("{} answered with a different operator key than before in this session ({} -> {})", this.addressKey, previous, outcome.keySha256());
		}
		else if (previous == null)
		{
			Talrorix.LOG.info("{} identifies as operator key {}{}", this.addressKey, outcome.keySha256(),
				outcome.domain().isEmpty() ? "" : " (" + outcome.domain() + ")");
		}
	}

	/**
	 * Turn a connect failure into the reason shown to the player: Xbox signaling findings,
	 * the transport's own reason, HTTP status codes, then timeouts and refusals.
	 */
	private BedrockConnectException describeConnectFailure(Attempt failed, Throwable cause)
	{
		// An exception without a message falls back to its simple class name, so the matching
		// below always has text.
		String message = cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage();
		
		// Keep the raw network id out of any text that reaches the screen
		if (this.plan.remoteId() != null)
		{
			// Every occurrence is replaced, so neither the detail nor the matching below sees the
			// raw id.
			message = message.replace(this.plan.remoteId(), "the host");
		}
		
		String detail = this.plan.describe() + " connection to " + this.addressKey + " failed: " + message;
		
		// An Xbox attempt's reason comes only from its signaling's problem, never from the checks
		// below; without a rendezvous the failure is read as a friend world.
		if (failed.xbox != null)
		{
			return describeXboxFailure(failed.xbox.problem(), detail, cause,
				this.request.rendezvous() == null ? PeerRendezvous.Kind.FRIEND_WORLD : this.request.rendezvous().kind());
		}
		
		// Next in order is the transport's own reason, if TransportEvents captured one.
		if (failed.transportReason != null)
			return new BedrockConnectException(DisconnectReasons.forTransport(failed.transportReason), true, detail, cause);
		
		Matcher status = HTTP_STATUS.matcher(message);
		
		if (status.find())
		{
			// E.g. "HTTP 403" gives notAllowed, 401 notAuthenticated, 503 serverFull, and any
			// other code cantConnect.
			return switch (status.group(1))
			{
				case "401" ->
					new BedrockConnectException("disconnectionScreen.notAuthenticated", true, detail, cause);
				case "403" ->
					new BedrockConnectException("disconnectionScreen.notAllowed", true, detail, cause);
				case "503" ->
					new BedrockConnectException("disconnectionScreen.serverFull", true, detail, cause);
				default ->
					new BedrockConnectException("disconnectionScreen.cantConnect", true, detail, cause);
			};
		}
		
		// A missing native library keeps its raw text
		if (cause instanceof ConnectException && message.contains("native library"))
			return new BedrockConnectException(message, false, detail, cause);
		
		// Silence plus a timeout or refusal: nobody answered at all
		boolean silence = cause instanceof ConnectTimeoutException
			|| cause instanceof ConnectException
			|| message.toLowerCase(Locale.ROOT).contains("timed out");
		
		// Worked cases: a ConnectTimeoutException with nothingAnswered set gives no_answer;
		// without it, it falls through to timeout; a ConnectException whose text lacks "timed out"
		// and without nothingAnswered gives cantConnect.
		if (this.nothingAnswered && silence)
		{
			return new BedrockConnectException("talrorix.net.connect.no_answer", true, detail, cause);
		}
		
		if (!(cause instanceof ConnectTimeoutException) && !message.toLowerCase(Locale.ROOT).contains("timed out"))
			return new BedrockConnectException("disconnectionScreen.cantConnect", true, detail, cause);
		
		return new BedrockConnectException("disconnectionScreen.timeout", true, detail, cause);
	}

	/**
	 * An Xbox-signaled failure viewed through its rendezvous kind; the reason is replaced only
	 * when {@link DisconnectReasons#forPeer} maps it to a different key.
	 */
	static BedrockConnectException describeXboxFailure(XboxSignaling.Problem problem, String detail, Throwable cause, PeerRendezvous.Kind kind)
	{
		// If forPeer returns the same key the original exception is kept; otherwise a new one
		// carries the new key with the same message and cause.
		var described = describeXboxFailure(problem, detail, cause);
		var key = DisconnectReasons.forPeer(described.reason(), kind);
		
		return key.equals(described.reason())
			? described
			: new BedrockConnectException(key, true, described.getMessage(), described.getCause());
	}

	/** Maps the signaling's own finding to a reason; no finding reads as unreachable. */
	static BedrockConnectException describeXboxFailure(XboxSignaling.Problem problem, String detail, Throwable cause)
	{
		// A null problem means the signaling recorded no finding, counted as noRoute.
		if (problem == null)
		{
			DebugStats.inc("net.xbox.noRoute");
			return new BedrockConnectException("talrorix.net.xbox.unreachable", true, detail, cause);
		}
		
		String why = detail + " (" + problem.detail() + ")";
		// A switch expression over the enum with no default, so it only compiles while every
		// Failure value is covered.
		String key = switch (problem.failure())
		{
			case SIGN_IN, TURN_AUTH -> "talrorix.net.xbox.sign_in";
			case SERVICE_UNREACHABLE -> "talrorix.net.xbox.service_unreachable";
			case PEER_NOT_FOUND -> "talrorix.net.xbox.host_gone";
			case CONNECT_ERROR ->
				{
					// Show the error code and its name in the detail
					why = detail + " (CONNECTERROR " + problem.code() + " " + DisconnectReasons.sessionErrorName(problem.code()) + ")";
					yield DisconnectReasons.forConnectError(problem.code());
				}
		};
		
		// Counted per failure kind, e.g. PEER_NOT_FOUND becomes net.xbox.failures.peer_not_found.
		DebugStats.inc("net.xbox.failures." + problem.failure().name().toLowerCase(Locale.ROOT));
		return new BedrockConnectException(key, true, why, cause);
	}

	/**
	 * Start the Bedrock handshake: install the codec and handler, send
	 * {@code RequestNetworkSettingsPacket} and arm the login deadline.
	 */
	private void onSessionStarted(Attempt started, BedrockClientSession session)
	{
		// A session from a superseded or ended attempt is disconnected rather than left open.
		if (started != this.attempt || this.ended.get())
		{
			session.disconnect();
			return;
		}
		
		started.session = session;
		// The codec is set before the helper is configured and the handler is installed before the
		// first write, so the reply to RequestNetworkSettings reaches onPacket.
		session.setCodec(this.codec);
		
		BedrockCodecHelper helper = session.getPeer().getCodecHelper();
		helper.setEncodingSettings(EncodingSettings.CLIENT);
		LenientDefinitions.install(helper);
		session.setPacketHandler(new Handler(started));
		started.phase = Phase.NETWORK_SETTINGS;
		this.startStats();
		
		RequestNetworkSettingsPacket requestSettings = new RequestNetworkSettingsPacket();
		requestSettings.setProtocolVersion(this.codec.getProtocolVersion());
		// Flushed at once; the server's NetworkSettings answer moves the attempt to
		// onNetworkSettings.
		this.write(requestSettings, true);
		
		// A remote that connects and never finishes the login must not hold the session forever
		started.loginDeadline = this.loop.schedule(() -> this.onLoginTimeout(started), LOGIN_TIMEOUT_MS, TimeUnit.MILLISECONDS);
		
		// The future completes at session start, before login; from then on failures reach the
		// listener instead. A codec retry's second session finds it already done.
		if (!this.opened.isDone())
		{
			this.opened.complete(this);
		}
	}

	private void onLoginTimeout(Attempt waiting)
	{
		if (waiting != this.attempt || this.ended.get() || waiting.loginSuccess)
			return;
		
		// Names the missing milestone: NetworkSettings if settings never arrived, else the login
		// success.
		String step = waiting.networkSettings ? "PlayStatus LOGIN_SUCCESS" : "NetworkSettings";
		Talrorix.LOG.warn("{} sent no {} within {} s of the {} connection; giving up", this.addressKey, step, LOGIN_TIMEOUT_MS / 1000, this.plan.describe());
		DebugStats.inc("net.loginTimeouts");
		
		if (waiting.channel != null)
		{
			waiting.channel.disconnect();
		}
		
		// Ends with the translatable timeout reason, not attributed to the server.
		this.finish("disconnectionScreen.timeout", true, false, DisconnectFailReason.UNKNOWN);
	}

	/** Whether the given attempt is still the live one. */
	boolean isCurrent(Object which)
	{
		// Used by the resource-pack host so its callbacks stop after a retry, a fallback or the
		// end.
		return which == this.attempt && !this.ended.get();
	}

	// Handshake + play loop

	private void onPacket(Attempt from, BedrockPacket packet)
	{
		if (from != this.attempt || this.ended.get())
			return;
		
		// Counted before any routing, including packets that are only buffered.
		countIn(packet);
		
		// The remote reporting that a packet of ours broke its codec
		if (packet instanceof PacketViolationWarningPacket violation)
		{
			this.reportViolation(violation);
		}
		
		// After StartGame every packet goes straight to the listener, in arrival order.
		if (from.phase == Phase.PLAY)
		{
			// Item registry and camera presets change what the codec can read and write
			this.installDefinitions(from, packet);
			
			// A LOGIN_SUCCESS during play gets its cache status reply here, since onPlayStatus is
			// only reached before play.
			if (packet instanceof PlayStatusPacket status && status.getStatus() == PlayStatusPacket.Status.LOGIN_SUCCESS)
			{
				ClientCacheStatusPacket cache = new ClientCacheStatusPacket();
				cache.setSupported(false);
				this.send(cache);
			}
			
			this.deliver(packet);
			
			// Delivered first, so the listener sees the DisconnectPacket before onKick ends the
			// connection.
			if (packet instanceof DisconnectPacket kick)
			{
				this.onKick(from, kick);
			}
			
			return;
		}
		
		// Before play the handshake packets are consumed here and not delivered; only a transfer
		// reaches the listener early.
		switch (packet)
		{
			case NetworkSettingsPacket settings -> this.onNetworkSettings(from, settings);
			case ServerToClientHandshakePacket handshake -> this.onHandshake(from, handshake);
			case PlayStatusPacket status -> this.onPlayStatus(from, status);
			case DisconnectPacket kick -> this.onEarlyKick(from, kick);
			case ResourcePacksInfoPacket info -> from.packs().onInfo(info);
			case ResourcePackDataInfoPacket info -> from.packs().onDataInfo(info);
			case ResourcePackChunkDataPacket chunk -> from.packs().onChunk(chunk);
			case ResourcePackStackPacket stack -> from.packs().onStack(stack);
			case StartGamePacket startGame -> this.onStartGame(from, startGame);
			// Latency probes are answered right away
			case NetworkStackLatencyPacket latency -> this.echoLatency(latency);
			// A transfer is delivered at once instead of waiting for StartGame
			case TransferPacket transfer -> this.deliver(transfer);
			default ->
				{
					// Definitions are applied on arrival even though the packet waits, so later
					// packets decode with them.
					this.installDefinitions(from, packet);
					
					// Kept until StartGame, so it must be retained
					from.early.add(ReferenceCountUtil.retain(packet));
				}
		}
	}

	/** Apply the compression settings and start the login step. */
	private void onNetworkSettings(Attempt from, NetworkSettingsPacket settings)
	{
		// Duplicates are ignored; once set, onEarlyKick stops trying codec retries and the login
		// timeout names the next milestone.
		if (from.networkSettings)
			return;
		
		from.networkSettings = true;
		
		ThresholdCompression compression = new ThresholdCompression(settings.getCompressionAlgorithm(), settings.getCompressionThreshold());
		// Installed before the LoginPacket is written, so the login follows the negotiated
		// algorithm and threshold.
		from.session.getPeer().setCompression(compression);
		DebugStats.note("net.compression", compression.algorithm() + " from " + compression.threshold() + " bytes");
		
		LoginPacket login = new LoginPacket();
		login.setProtocolVersion(this.codec.getProtocolVersion());
		login.setAuthPayload(new TokenPayload(this.identity.token(), this.identity.authType()));
		// The server address in the client data follows the scheme the signaling actually spoke
		var spoken = from.signaling != null ? from.signaling.resolvedScheme() : this.plan.scheme();
		// Without an HTTP signaling on the attempt, the plan's configured scheme is used.
		login.setClientJwt(ClientData.jwt(this.identity, this.skin, this.codec.getMinecraftVersion(), this.plan.serverAddress(spoken), this.language, this.plan.nonce()));
		from.phase = Phase.LOGIN;
		this.stage(ConnectStage.LOGGING_IN);
		this.write(login, true);
	}

	/** The ECDH key exchange that enables encryption. */
	private void onHandshake(Attempt from, ServerToClientHandshakePacket handshake)
	{
		// Only the first handshake packet is acted on.
		if (from.encrypted)
			return;
		
		from.encrypted = true;
		
		// NetherNet is already encrypted by DTLS - only acknowledge
		if (this.plan.netherNet())
		{
			Talrorix.LOG.debug("{} sent ServerToClientHandshake over NetherNet; DTLS already encrypts", this.addressKey);
			this.write(new ClientToServerHandshakePacket(), true);
			return;
		}
		
		this.stage(ConnectStage.ENCRYPTING);
		
		try
		{
			// The server's JWT yields its public key and salt; key agreement with the identity's
			// private key derives the shared secret.
			HandshakeCrypto.ServerHandshake server = HandshakeCrypto.parse(handshake.getJwt());
			SecretKey key = HandshakeCrypto.deriveKey(this.identity.keyPair().getPrivate(), server.serverKey(), server.salt());
			// The cipher is added to the pipeline before the reply below is written, so the reply
			// already passes through it.
			HandshakeCrypto.install(from.channel.pipeline(), key);
		}
		catch (GeneralSecurityException | RuntimeException e)
		{
			// Any parse or key error closes the channel and ends the connection with the no-reason
			// screen.
			Talrorix.LOG.error("Encryption handshake with {} failed", this.addressKey, e);
			from.channel.close();
			this.finish("disconnectionScreen.noReason", true, false, DisconnectFailReason.UNKNOWN);
			return;
		}
		
		DebugStats.note("net.encryption", "AES-256-CTR");
		this.write(new ClientToServerHandshakePacket(), true);
	}

	private void onPlayStatus(Attempt from, PlayStatusPacket packet)
	{
		PlayStatusPacket.Status status = packet.getStatus();
		
		// A status the codec could not map is ignored.
		if (status == null)
			return;
		
		switch (status)
		{
			case LOGIN_SUCCESS ->
				{
					// Repeats are ignored, so the deadline cancel and cache reply happen once per
					// attempt.
					if (from.loginSuccess)
						return;
					
					from.loginSuccess = true;
					
					from.cancelLoginDeadline();
					
					ClientCacheStatusPacket cache = new ClientCacheStatusPacket();
					cache.setSupported(false);
					this.send(cache);
					
					// The stage switches to RESOURCE_PACKS only if the pack phase has not already
					// finished.
					if (!from.packs().completed())
					{
						this.stage(ConnectStage.RESOURCE_PACKS);
					}
				}
			// Delivered after StartGame through the early buffer
			case PLAYER_SPAWN -> from.early.add(packet);
			// A version rejection before login may be retried with another codec
			default ->
				{
					// direction is null for statuses that are not a version rejection; those, and
					// any rejection after login or after the one retry, end the connection with
					// byServer true.
					Codecs.Direction direction = Codecs.direction(status);
					
					if (!from.loginSuccess && direction != null && this.retryCodec(from, direction, "PlayStatus " + status))
						return;
					
					String reason = DisconnectReasons.forPlayStatus(status);
					from.channel.disconnect();
					this.finish(reason, true, true, DisconnectFailReason.UNKNOWN);
				}
		}
	}

	/** A kick before {@code NetworkSettings} may be a codec rejection worth one retry. */
	private void onEarlyKick(Attempt from, DisconnectPacket kick)
	{
		// Later kicks, and kicks without a codec direction, go straight to onKick.
		if (!from.networkSettings)
		{
			Codecs.Direction direction = Codecs.direction(kick);
			
			if (direction != null && this.retryCodec(from, direction, "Disconnect " + kick.getReason()))
				return;
		}
		
		this.onKick(from, kick);
	}

	/**
	 * Reconnects once with the codec {@link Codecs#retryProtocol} suggests, on a fresh
	 * {@link Attempt}. Returns false when already retried or no other protocol fits.
	 */
	private boolean retryCodec(Attempt from, Codecs.Direction direction, String why)
	{
		// E.g. the server rejects protocol P: retryProtocol gives another number, the codec is
		// swapped and open() starts the next attempt; a second rejection then ends the connection.
		if (this.codecRetried)
			return false;
		
		int next = Codecs.retryProtocol(this.codec.getProtocolVersion(), direction);
		
		if (next < 0)
			return false;
		
		this.codecRetried = true;
		DebugStats.inc("net.codecRetries");
		Talrorix.LOG.info("{} rejected protocol {} ({}); reconnecting with {}", this.addressKey, this.codec.getProtocolVersion(), why, next);
		// Cleared before the channel closes, so onChannelGone and onClosed for the old attempt see
		// it is no longer current and stay silent.
		this.attempt = null;
		// Frees its early packets and pack state and cancels its login deadline before the old
		// channel goes.
		from.release();
		from.channel.close();
		this.codec = Codecs.forProtocol(next);
		this.open();
		return true;
	}

	private void onStartGame(Attempt from, StartGamePacket startGame)
	{
		// Switching to PLAY routes every later packet straight to the listener.
		from.phase = Phase.PLAY;
		BedrockCodecHelper helper = from.session.getPeer().getCodecHelper();
		// The block id mode from StartGame is handed to the lenient definitions in the codec
		// helper.
		LenientDefinitions.onStartGame(helper, startGame.isBlockNetworkIdsHashed());
		DebugStats.note("net.blockIds", startGame.isBlockNetworkIdsHashed() ? "hashed" : "sequential");
		// The protocol that reached StartGame is recorded with Codecs under this connection's
		// address key.
		Codecs.remember(this.addressKey, this.codec.getProtocolVersion());
		this.stage(ConnectStage.JOINING);
		
		// Ask for the chunk radius right away
		RequestChunkRadiusPacket radius = new RequestChunkRadiusPacket();
		// Clamped to 2..MAX_CHUNK_RADIUS, e.g. a view distance of 1 is sent as 2.
		radius.setRadius(Math.clamp(this.request.viewDistance(), 2, BedrockVersion.MAX_CHUNK_RADIUS));
		radius.setMaxRadius(BedrockVersion.MAX_CHUNK_RADIUS);
		this.send(radius);
		
		// StartGame is delivered before the packets buffered ahead of it
		this.deliver(startGame);
		
		// Copied and cleared before the drain, so a release() run by a listener mid-drain finds
		// nothing and each drained packet is released once, in the finally below.
		List<BedrockPacket> early = new ArrayList<>(from.early);
		from.early.clear();
		
		for (BedrockPacket packet : early)
		{
			try
			{
				// A listener may end the connection mid-drain; the rest is only released
				if (this.attempt != from || this.ended.get())
					continue;
				
				this.deliver(packet);
			}
			finally
			{
				ReferenceCountUtil.release(packet); // the retain() from onPacket
			}
		}
	}

	private void installDefinitions(Attempt from, BedrockPacket packet)
	{
		// Needs the session's codec helper, so it does nothing before a session exists.
		if (from.session == null)
			return;
		
		if (packet instanceof ItemComponentPacket items)
		{
			// The item list is fed into the codec helper through LenientDefinitions.
			LenientDefinitions.onItemRegistry(from.session.getPeer().getCodecHelper(), items.getItems());
			DebugStats.note("net.items", Integer.toString(items.getItems().size()));
		}
		else if (packet instanceof CameraPresetsPacket presets)
		{
			LenientDefinitions.onCameraPresets(from.session.getPeer().getCodecHelper(), presets.getPresets());
		}
	}

	private void reportViolation(PacketViolationWarningPacket violation)
	{
		DebugStats.inc("net.packetViolations");
		// The causing id is looked up in the current codec; an unknown id is shown as its number,
		// a known one by the type name of a newly created instance.
		BedrockPacketDefinition<?> cause = this.codec.getPacketDefinition(violation.getPacketCauseId());
		String name = cause == null ? Integer.toString(violation.getPacketCauseId()) : ((BedrockPacket) cause.getFactory().get()).getPacketType().getName();
		Talrorix.LOG.warn("{} reports a {} {} violation in our {} packet: {}", this.addressKey,
			violation.getSeverity(), violation.getType(), name, violation.getContext());
	}

	private void echoLatency(NetworkStackLatencyPacket packet)
	{
		// Only answer requests that come from the server
		if (!packet.isFromServer())
			return;
		
		NetworkStackLatencyPacket echo = new NetworkStackLatencyPacket();
		// The echo's timestamp is the received one scaled by the device's multiplier.
		echo.setTimestamp(packet.getTimestamp() * ClientDevice.NETWORK_STACK_LATENCY_MULTIPLIER);
		echo.setFromServer(true);
		this.write(echo, true);
	}

	private void deliver(BedrockPacket packet)
	{
		try
		{
			this.listener.onPacket(packet);
		}
		catch (Throwable t) // a faulty consumer must not kill the session's event loop
		{
			Talrorix.LOG.error("Bedrock listener failed on {}", packet.getPacketType(), t);
		}
	}

	private void onKick(Attempt from, DisconnectPacket kick)
	{
		String reason;
		boolean translatable;
		// A skipped or blank message falls back to the mapped fail reason, always translatable;
		// custom text is translatable only if it looks like a key, e.g. "disconnect.kicked" yes,
		// "Server closed" no.
		CharSequence text = kick.isMessageSkipped() ? null : kick.getKickMessage(CharSequence.class);
		
		if (text != null && !text.toString().isBlank())
		{
			reason = text.toString();
			translatable = isLangKey(reason);
		}
		else
		{
			reason = DisconnectReasons.forFailReason(kick.getReason());
			translatable = true;
		}
		DebugStats.inc("net.kicks");
		Talrorix.LOG.info("Kicked by {}: {} ({})", this.addressKey, reason, kick.getReason());
		
		from.channel.disconnect();
		// Reported as caused by the server; a null fail reason is passed on as UNKNOWN.
		this.finish(reason, translatable, true, kick.getReason() == null ? DisconnectFailReason.UNKNOWN : kick.getReason());
	}
	
	/*
	 * Lifecycle
	 */

	private void onClosed(Attempt closed, CharSequence reason)
	{
		if (closed != this.attempt) // a superseded attempt's session
			return;
		
		// Released before the ended check, so buffers are freed whichever path ended the
		// connection.
		closed.release();
		
		if (this.ended.get()) // already finished elsewhere
			return;
		
		// Prefer the transport's own disconnect reason
		var transport = closed.transportReason;
		var key = transport != null ? DisconnectReasons.forTransport(transport) : "disconnectionScreen.disconnected";
		// A local disconnect or shutdown is not counted as the server's doing; any other reason,
		// or none, is. E.g. no transport reason gives "disconnectionScreen.disconnected" with
		// byServer true.
		var byServer = transport != TransportDisconnectReason.DISCONNECTED && transport != TransportDisconnectReason.SHUTTING_DOWN;
		Talrorix.LOG.info("Bedrock connection to {} closed: {} ({})", this.addressKey, reason, transport);
		this.finish(key, true, byServer, DisconnectFailReason.UNKNOWN);
	}

	void failPacks(String detail)
	{
		// Called through the resource-pack host; disconnects the live channel and ends with the
		// resource-pack screen.
		var currentAttempt = this.attempt;
		
		Talrorix.LOG.warn("Resource packs from {} failed: {}", this.addressKey, detail);
		
		if (currentAttempt != null && currentAttempt.channel != null)
		{
			currentAttempt.channel.disconnect();
		}
		this.finish("disconnectionScreen.resourcePack", true, false, DisconnectFailReason.UNKNOWN);
	}

	private void fail(BedrockConnectException failure)
	{
		// Before a session starts, the failure itself completes the opened future, keeping its
		// detail and cause; afterwards only its reason key reaches the listener through finish.
		if (!this.opened.isDone())
		{
			if (this.ended.compareAndSet(false, true))
			{
				this.stopStats();
				this.closeUnusedSignaling();
				this.releaseRendezvous();
				this.opened.completeExceptionally(failure);
			}
			
			return;
		}
		
		this.finish(failure.reason(), failure.translatable(), false, DisconnectFailReason.UNKNOWN);
	}

	private void finish(String reason, boolean translatable, boolean byServer, DisconnectFailReason failReason)
	{
		if (!this.ended.compareAndSet(false, true))
			return;
		
		this.stopStats();
		this.closeUnusedSignaling();
		this.releaseRendezvous();
		
		// Release the attempt's buffers on the event loop
		var currentAttempt = this.attempt;
		
		if (currentAttempt != null)
		{
			if (this.loop.inEventLoop())
			{
				currentAttempt.release();
			}
			else
			{
				this.loop.execute(currentAttempt::release);
			}

			// Give a pending disconnect two seconds, then close the channel regardless
			Channel channel = currentAttempt.channel;
			if (channel != null)
			{
				// The forced close runs two seconds later whether or not the disconnect went
				// through.
				this.loop.schedule(() -> { if (channel.isOpen()) channel.close(); }, 2, TimeUnit.SECONDS);
			}
		}
		
		// Translatable keys are noted in their English form.
		DebugStats.note("net.disconnect", translatable ? DisconnectReasons.english(reason) : reason);
		
		// Without a started session there is no listener report; the opened future fails with the
		// reason instead.
		if (!this.opened.isDone())
		{
			this.opened.completeExceptionally(new BedrockConnectException(reason, translatable,
				"Connection to " + this.addressKey + " ended: " + reason));
		}
		else
		{
			try
			{
				this.listener.onDisconnect(reason, translatable, byServer, failReason);
			}
			catch (Throwable t)
			{
				Talrorix.LOG.error("Bedrock listener failed on disconnect", t);
			}
		}
	}

	// Output

	/** Queues the packet; flushes at once when asked, otherwise once per event-loop turn. */
	private void write(BedrockPacket packet, boolean flushNow)
	{
		var currentAttempt = this.attempt;
		
		// Packets sent before the session starts or after the end are dropped; write takes over
		// the packet, so it is released here.
		if (this.ended.get() || currentAttempt == null || currentAttempt.session == null || !currentAttempt.channel.isActive())
		{
			ReferenceCountUtil.safeRelease(packet); // a packet for a dead channel never writes
			return;
		}
		
		countOut(packet);
		// With the void promise, write failures surface through the pipeline's exceptionCaught,
		// which reaches the Errors handler.
		currentAttempt.channel.write(BedrockPacketWrapper.create(0, 0, 0, packet, null), currentAttempt.channel.voidPromise());
		
		if (flushNow)
		{
			currentAttempt.channel.flush();
		}
		else if (!this.flushScheduled)
		{
			// Sends in one loop turn share a single queued flush, e.g. ten sends produce ten
			// writes and one flush.
			this.flushScheduled = true;
			this.loop.execute(this::flush);
		}
	}

	private void flush()
	{
		// Cleared before flushing, so the next write schedules a new flush.
		this.flushScheduled = false;
		var currentAttempt = this.attempt;
		
		if (currentAttempt != null && currentAttempt.channel != null && currentAttempt.channel.isActive())
		{
			currentAttempt.channel.flush();
		}
	}

	void stage(ConnectStage stage)
	{
		try
		{
			this.listener.onStage(stage);
		}
		catch (Throwable t) // a faulty consumer must not abort the connection it observes
		{
			Talrorix.LOG.error("Bedrock listener failed on stage {}", stage, t);
		}
	}
	
	private void startStats()
	{
		// A retry's second session keeps the existing task.
		if (this.statsTask != null)
			return;
		
		// Runs on the event loop every second, first after one second.
		this.statsTask = this.loop.scheduleAtFixedRate(() -> DebugStats.note("net.rtt", this.latencyMs() + " ms"), 1, 1, TimeUnit.SECONDS);
	}

	private void stopStats()
	{
		ScheduledFuture<?> task = this.statsTask;
		
		if (task != null)
		{
			// Cancelled without interrupting; the field keeps the cancelled task.
			task.cancel(false);
		}
	}
	
	/*
	 * Counting
	 */

	private static void countIn(BedrockPacket packet)
	{
		DebugStats.inc("net.packets.in");
		PacketTrace.inbound(packet);
	}

	private static void countOut(BedrockPacket packet)
	{
		DebugStats.inc("net.packets.out");
		PacketTrace.outbound(packet);
	}

	/** Translation keys ({@code disconnect.kicked}) are dot paths; other text is shown as is. */
	static boolean isLangKey(String text)
	{
		return LANG_KEY.matcher(text).matches();
	}

	// Internal

	enum Phase
	{
		/**
		 * CONNECTING until session start, NETWORK_SETTINGS then, LOGIN after NetworkSettings, PLAY
		 * from StartGame; onPacket and Errors only tell PLAY from the rest.
		 */
		CONNECTING, NETWORK_SETTINGS, LOGIN, PLAY
	}

	/**
	 * One try at the Bedrock handshake over one channel.
	 */
	final class Attempt implements SessionHooks
	{
		/**
		 * Taken from the connection's counter, starting at 1.
		 */
		final int number;
		/**
		 * Packets held until StartGame; those added by onPacket's default case carry an extra
		 * retain released after delivery or in release().
		 */
		final List<BedrockPacket> early = new ArrayList<>();
		
		/**
		 * Written from open() and the session callbacks and read by the public methods from other
		 * threads, hence volatile.
		 */
		volatile Channel channel;
		volatile BedrockClientSession session;
		Phase phase = Phase.CONNECTING;
		/**
		 * Handshake flags, each set once so repeats of the same packet are ignored.
		 */
		boolean networkSettings;
		boolean encrypted;
		boolean loginSuccess;
		/**
		 * First transport disconnect reason, written by TransportEvents; null if the transport
		 * reported none.
		 */
		volatile TransportDisconnectReason transportReason;
		/**
		 * Set according to the plan kind: signaling for HTTP plans, xbox for Xbox plans.
		 */
		volatile HttpSignaling signaling;
		volatile XboxSignaling xbox;
		/** Ends the attempt if the login does not complete in time. */
		ScheduledFuture<?> loginDeadline;
		private ResourcePackPhase packs;

		Attempt(int number)
		{
			this.number = number;
		}

		/** Created on first use. */
		ResourcePackPhase packs()
		{
			// The host's isCurrent is tied to this attempt, so it turns false after a retry, a
			// fallback or the end.
			if (this.packs == null)
			{
				var owner = this;
				this.packs = new ResourcePackPhase(new ResourcePackPhase.Host()
				{
					@Override
					public boolean isCurrent()
					{
						return BedrockConnection.this.isCurrent(owner);
					}
					
					@Override
					public void send(BedrockPacket packet)
					{
						BedrockConnection.this.send(packet);
					}
					
					@Override
					public void stage(ConnectStage step)
					{
						BedrockConnection.this.stage(step);
					}
					
					@Override
					public void failPacks(String detail)
					{
						BedrockConnection.this.failPacks(detail);
					}
				}, BedrockConnection.this.loop, BedrockConnection.this.request.packs(), BedrockConnection.this.request.target());
			}
			
			return this.packs;
		}

		void release()
		{
			// Releases the early buffer, cancels the login deadline and closes any pack phase; the
			// channel is left alone.
			for (BedrockPacket packet : this.early)
			{
				ReferenceCountUtil.safeRelease(packet);
			}
			
			this.early.clear();
			
			this.cancelLoginDeadline();
			
			if (this.packs != null)
			{
				this.packs.close();
			}
		}

		void cancelLoginDeadline()
		{
			if (this.loginDeadline != null)
			{
				this.loginDeadline.cancel(false);
			}
		}

		@Override
		public void pipelineReady(Channel channel)
		{
			// The byte counter sits right after the transport's frame codec (RakNet or NetherNet)
			String frame = channel.pipeline().get("frame-id-codec") != null ? "frame-id-codec" : "nethernet-frame-codec";
			channel.pipeline().addAfter(frame, "talrorix-bytes", new ByteCounter());
			// Placed before bedrock-peer, so it sees user events before that handler does.
			channel.pipeline().addBefore("bedrock-peer", "talrorix-transport-events", new TransportEvents(this));
			// Last in the pipeline, so exceptions not handled earlier reach it.
			channel.pipeline().addLast("talrorix-errors", new Errors(this));
		}

		@Override
		public void sessionStarted(BedrockClientSession session)
		{
			// The transport calls this once the Bedrock session exists.
			BedrockConnection.this.onSessionStarted(this, session);
		}
	}

	private final class Handler implements BedrockPacketHandler
	{
		private final Attempt owner;

		Handler(Attempt owner)
		{
			this.owner = owner;
		}

		@Override
		public PacketSignal handlePacket(BedrockPacket packet)
		{
			// Every packet is marked handled after onPacket has routed or dropped it.
			BedrockConnection.this.onPacket(this.owner, packet);
			return PacketSignal.HANDLED;
		}

		@Override
		public void onDisconnect(CharSequence reason)
		{
			// The session's end goes through onClosed, which ignores superseded attempts.
			BedrockConnection.this.onClosed(this.owner, reason);
		}
	}

	private static final class TransportEvents extends ChannelInboundHandlerAdapter
	{
		private final Attempt owner;

		TransportEvents(Attempt owner)
		{
			this.owner = owner;
		}

		@Override
		public void userEventTriggered(ChannelHandlerContext ctx, Object event) throws Exception
		{
			// The transport reports its disconnect reason as a user event - keep the first one
			if (event instanceof TransportDisconnectReason reason && this.owner.transportReason == null)
			{
				this.owner.transportReason = reason;
			}
			
			// Passed on so later handlers still see the event.
			super.userEventTriggered(ctx, event);
		}
	}

	/** Counts compressed batch bytes in both directions. */
	private static final class ByteCounter extends ChannelDuplexHandler
	{
		@Override
		public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception
		{
			// Only batches with a compressed buffer are counted; readableBytes counts what remains
			// to read at this point.
			if (msg instanceof BedrockBatchWrapper batch && batch.getCompressed() != null)
			{
				DebugStats.add("net.bytes.in", batch.getCompressed().readableBytes());
			}
			
			super.channelRead(ctx, msg);
		}

		@Override
		public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception
		{
			if (msg instanceof BedrockBatchWrapper batch && batch.getCompressed() != null)
			{
				DebugStats.add("net.bytes.out", batch.getCompressed().readableBytes());
			}
			
			super.write(ctx, msg, promise);
		}
	}

	/** Pipeline errors end up here. */
	private final class Errors extends ChannelInboundHandlerAdapter
	{
		private final Attempt owner;
		
		Errors(Attempt owner)
		{
			this.owner = owner;
		}
		
		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)
		{
			// Errors from a superseded or ended attempt are dropped.
			if (this.owner != BedrockConnection.this.attempt || BedrockConnection.this.ended.get())
				return;
			
			// A packet that failed to decode is skipped during play; a framing fault ends the connection
			boolean packetOnly = hasCause(cause, PacketSerializeException.class) && !hasCause(cause, CorruptedFrameException.class);
			
			// E.g. a PacketSerializeException during play is logged and skipped; the same
			// exception before StartGame, or one with a CorruptedFrameException in its chain, ends
			// the connection.
			if (packetOnly && this.owner.phase == Phase.PLAY)
			{
				DebugStats.inc("net.decodeErrors");
				Talrorix.LOG.warn("Skipped a Bedrock packet from {} that failed to decode: {}", BedrockConnection.this.addressKey, rootMessage(cause));
				return;
			}
			
			Talrorix.LOG.error("Bedrock connection to {} failed", BedrockConnection.this.addressKey, cause);
			// Closed at once rather than disconnected.
			ctx.channel().close();
			BedrockConnection.this.finish("disconnectionScreen.noReason", true, false, DisconnectFailReason.UNKNOWN);
		}
		
		private static boolean hasCause(Throwable error, Class<? extends Throwable> type)
		{
			// Walks the cause chain; the self-cause check stops at a throwable that names itself
			// as its cause.
			for (Throwable t = error; t != null; t = t.getCause())
			{
				if (type.isInstance(t))
					return true;
				if (t.getCause() == t)
					break;
			}
			
			return false;
		}

		private static String rootMessage(Throwable error)
		{
			Throwable root = error;
			
			// Follows the chain to its last cause; e.g. a 400-character root message is cut to 300
			// characters plus "...", and a null message prints as "null".
			while (root.getCause() != null && root.getCause() != root)
			{
				root = root.getCause();
			}
			String message = String.valueOf(root.getMessage());
			return root.getClass().getSimpleName() + ": " + (message.length() > 300 ? message.substring(0, 300) + "..." : message);
		}
	}
}
