package dev.talrorix.bridge;

import dev.talrorix.Talrorix;
import dev.talrorix.TalrorixConfig;
import dev.talrorix.account.Account;
import dev.talrorix.account.AccountException;
import dev.talrorix.account.AccountManager;
import dev.talrorix.bedrock.BedrockConnectException;
import dev.talrorix.bedrock.BedrockConnector;
import dev.talrorix.bedrock.PeerRendezvous;
import dev.talrorix.data.DataLoader;
import dev.talrorix.debug.DebugProps;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.mixin.bridge.ConnectScreenAccessor;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.session.BedrockLink;
import dev.talrorix.session.ServerTarget;
import dev.talrorix.session.SessionManager;
import dev.talrorix.translate.join.DisconnectMessages;
import dev.talrorix.translate.join.JavaRegistries;
import dev.talrorix.translate.join.JoinController;
import dev.talrorix.translate.pack.BedrockPacks;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.ChatFormatting;
import net.minecraft.DefaultUncaughtExceptionHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientHandshakePacketListenerImpl;
import net.minecraft.client.multiplayer.LevelLoadTracker;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.TransferState;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.resources.server.ServerPackManager;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.login.LoginProtocols;
import net.minecraft.network.protocol.login.ServerboundHelloPacket;
import net.minecraft.server.level.ClientInformation;

import org.jspecify.annotations.Nullable;

/**
 * Connects {@code bedrock://} server-list entries through the vanilla connect screen.
 *
 * {@link #isBedrock} is the branch and {@link #start} runs the connection on a new thread through a
 * {@link JavaBridge} instead of TCP. Cancelling the connect screen sets {@code aborted}, which the
 * connector thread checks before each step.
 */
public final class BedrockConnect {
    /**
     * Shared by start and reconnect, so connector thread names stay unique across both.
     */
    private static final AtomicInteger THREADS = new AtomicInteger();
    /**
     * One budget of 120000 ms, two minutes, for the data and registry waits together.
     */
    private static final long DATA_WAIT_MS = 120_000L;

    private BedrockConnect() {
    }

    /**
     * Whether the entry is a Bedrock server: a {@code bedrock://} address marks the entry as Bedrock,
     * otherwise the stored flag answers.
     */
    public static boolean isBedrock(ServerData server) {
        if (server == null) {
            return false;
        }
        if (BedrockAddress.hasScheme(server.ip)) {
            // Stored as a side effect, so later checks on this entry answer true from the flag
            // alone.
            ServerDataExt.setBedrock(server, true);
            return true;
        }
        return ServerDataExt.isBedrock(server);
    }

    /**
     * Starts the connector thread for a Bedrock entry. A null {@code transfer} means a fresh connect as
     * opposed to a transfer.
     */
    public static void start(ConnectScreen screen, Minecraft minecraft, ServerAddress hostAndPort,
                             ServerData server, @Nullable TransferState transfer) {
        Thread thread = new Thread(
                () -> run(screen, minecraft, hostAndPort, server, transfer),
                "Talrorix Connector #" + THREADS.incrementAndGet()
        );
        // Daemon, so a connector thread stuck in a wait cannot keep the game from exiting.
        thread.setDaemon(true);
        // Anything thrown out of the connector thread is logged instead of lost.
        thread.setUncaughtExceptionHandler(new DefaultUncaughtExceptionHandler(Talrorix.LOG));
        thread.start();
    }

    private static void run(
            ConnectScreen screen,
            Minecraft minecraft,
            ServerAddress hostAndPort,
            ServerData server,
            @Nullable TransferState transfer
    ) {
        // Only a fresh connect uses the entry's rendezvous; a transfer never does.
        PeerRendezvous rendezvous = transfer == null ? ServerDataExt.rendezvous(server) : null;
        boolean started = false;
        try {
            started = open(screen, minecraft, hostAndPort, server, transfer, rendezvous);
        } finally {
            // Leave the host unless the session took ownership of it: an early return or a fault.
            if (rendezvous != null && !started) {
                release(rendezvous);
            }
        }
    }

    /** @return whether the session opened and the rendezvous now belongs to it. */
    private static boolean open(
            ConnectScreen screen,
            Minecraft minecraft,
            ServerAddress hostAndPort,
            ServerData server,
            @Nullable TransferState transfer,
            @Nullable PeerRendezvous rendezvous
    ) {
        ConnectScreenAccessor access = (ConnectScreenAccessor) screen;

        // A friend's session has no address to parse. Anything else is a typed host.
        ServerTarget target = rendezvous != null
                ? BedrockAddress.friendTarget(server.name)
                : BedrockAddress.target(server, hostAndPort, transfer != null);
        // Only a malformed typed address gives null; friendTarget never does.
        if (target == null) {
            fail(minecraft, access, ConnectScreen.UNKNOWN_HOST_MESSAGE);
            return false;
        }
        Talrorix.LOG.info("Connecting to Bedrock server {}", target);

        // awaitData has already shown its own failure, or the player cancelled.
        if (!awaitData(minecraft, screen)) {
            return false;
        }
        // The data wait can take up to two minutes, so a cancel made during it is checked here.
        if (access.talrorix$aborted()) {
            return false;
        }

        Account account;
        try {
            // A read failure's message may be null, and String.valueOf then shows "null".
            account = account();
        } catch (RuntimeException unreadable) {
            Talrorix.LOG.error("Could not read the Talrorix accounts", unreadable);
            fail(minecraft, access, Component.translatableWithFallback(
                    "talrorix.bridge.accounts_failed",
                    "Talrorix could not load its accounts: %s",
                    String.valueOf(unreadable.getMessage())
            ));
            return false;
        }
        if (account == null) {
            // No signed-in account: show the sign-in screen and stop
            // rather than going on to open a Bedrock session without one.
            minecraft.execute(() -> {
                // Runs later on the client thread, by which time the screen may be cancelled or
                // replaced.
                if (!access.talrorix$aborted() && minecraft.gui.screen() == screen) {
                    minecraft.gui.setScreen(new NoAccountScreen(access.talrorix$parent(), server));
                }
            });
            return false;
        }

        TalrorixSession session = new TalrorixSession(target, account);
        // A friend's session leaves the host once it ends, however it ends.
        releaseWhenClosed(session, rendezvous);
        // Before a bridge can exist.
        JoinController.prepare(session, viewDistance(minecraft));
        JavaBridge bridge;
        try {
            // Only the session exists at this point, so the failure is just shown on the connect
            // screen.
            bridge = JavaBridge.open(session);
        } catch (RuntimeException failure) {
            Talrorix.LOG.error("Could not open the in-memory connection", failure);
            fail(minecraft, access, Component.translatable("disconnect.genericReason",
                    String.valueOf(failure.getMessage())));
            return false;
        }

        Connection connection = bridge.connection();
        // Locked on the screen so a cancel arriving here always aborts the new connection.
        synchronized (screen) {
            if (access.talrorix$aborted()) {
                bridge.close(ConnectScreen.ABORT_CONNECTION);
                return false;
            }
            access.talrorix$setConnection(connection);
            // Inside the lock, so pack control is set up only for a connection the screen still
            // holds.
            minecraft.getDownloadedPackSource().configureForServerControl(
                    connection,
                    packPrompt(server.getResourcePackStatus())
            );
        }

        // Published before opening the Bedrock connection, which can complete on any thread.
        Context context = new Context(minecraft, server, access.talrorix$parent(), screen);
        bridge.context(context);
        // Set before the handshake starts, so the session is current once packets flow.
        SessionManager.setCurrent(session);

        // The final argument marks the login as a transfer when one is in progress.
        connection.initiateServerboundPlayConnection(
                target.host(),
                target.port(),
                LoginProtocols.SERVERBOUND,
                LoginProtocols.CLIENTBOUND,
                new ClientHandshakePacketListenerImpl(
                        connection,
                        minecraft,
                        server,
                        access.talrorix$parent(),
                        false,
                        null,
                        access::talrorix$updateStatus,
                        new LevelLoadTracker(),
                        transfer
                ),
                transfer != null
        );
        // The login is opened with the Java user's own name and profile id.
        connection.send(new ServerboundHelloPacket(minecraft.getUser().getName(), minecraft.getUser().getProfileId()));

        // The Java side is fully set up before the Bedrock side opens. Returning true tells run
        // not to release the rendezvous.
        connectBedrock(context, bridge, session, null, rendezvous);
        return true;
    }

    /** Leaves a friend's host rendezvous once its session ends, whether or not the connect ever lands. */
    static void releaseWhenClosed(TalrorixSession session, @Nullable PeerRendezvous rendezvous) {
        if (rendezvous != null) {
            // Release runs when the session closes, however it closes.
            session.whenClosed(() -> release(rendezvous));
        }
    }

    /** Leaves a friend's session. Best effort: a failed release is only logged. */
    static void release(PeerRendezvous rendezvous) {
        try {
            // Only runtime failures are caught; an Error still propagates to the caller.
            rendezvous.release();
        } catch (RuntimeException failure) {
            Talrorix.LOG.warn("Leaving the friend's session failed: {}", failure.toString());
        }
    }

    /**
     * Opens a new Bedrock session to {@code next} over the existing Java connection, on a fresh
     * connector thread.
     */
    static void reconnect(
            Context context,
            JavaBridge bridge,
            TalrorixSession next,
            @Nullable TransferProgress transfer
    ) {
        // The Java player's own view distance where it is known.
        ClientInformation java = bridge.peer().information();
        // Prepared on the calling thread before the connector thread starts, as open does for the
        // first connect.
        JoinController.prepare(next, java != null ? java.viewDistance() : viewDistance(context.minecraft()));

        Thread thread = new Thread(
                () -> connectBedrock(context, bridge, next, transfer, null),
                "Talrorix Connector #" + THREADS.incrementAndGet()
        );
        thread.setDaemon(true);
        thread.setUncaughtExceptionHandler(new DefaultUncaughtExceptionHandler(Talrorix.LOG));
        thread.start();
    }

    /**
     * Opens the Bedrock connection for {@code session} and binds it to the bridge. Runs on a connector
     * thread, for the first connect and for every reconnection.
     */
    private static void connectBedrock(
            Context context,
            JavaBridge bridge,
            TalrorixSession session,
            @Nullable TransferProgress transfer,
            @Nullable PeerRendezvous rendezvous
    ) {
        // The session may have closed before this thread got to run, for example on a cancel.
        if (session.isClosed()) {
            return;
        }
        SessionListener listener = new SessionListener(session, context.minecraft(), context.screen(), transfer);
        ClientInformation java = bridge.peer().information();
        int viewDistance = java != null ? java.viewDistance() : viewDistance(context.minecraft());
        BedrockConnector.ConnectRequest request = new BedrockConnector.ConnectRequest(
                session.target(),
                session.account(),
                TalrorixConfig.get().transport,
                BedrockPacks.handler(),
                viewDistance,
                rendezvous // non-null only for a fresh friend join.
        );
        listener.watch();

        CompletableFuture<BedrockLink> future;
        try {
            future = BedrockConnector.connect(request, listener);
        } catch (Throwable startFailure) {
            // Starting the connection can throw outright instead of failing the future.
            Talrorix.LOG.error("Could not start the Bedrock connection to {}", session.target(), startFailure);
            session.disconnect(connectFailure(session, transfer, failure(startFailure)));
            return;
        }

        // cancel(false) does not interrupt a connect already running; it only completes the future
        // as cancelled.
        session.whenClosed(() -> {
            if (!future.isDone()) {
                Talrorix.LOG.debug("Session to {} ended while connecting; aborting the Bedrock connection",
                        session.target());
                future.cancel(false);
            }
        });
        // May run on whatever thread completes the future.
        future.whenComplete((link, error) -> {
            if (error != null) {
                // A session closed while connecting has already reported its reason.
                if (session.isClosed()) {
                    return;
                }
                Throwable cause = unwrap(error);
                Talrorix.LOG.warn("Bedrock connection to {} failed: {}", session.target(), cause.toString());
                // An account error takes the sign-in path. Any other BedrockConnectException
                // carries its own reason text.
                AccountException account = cause instanceof BedrockConnectException failed
                        ? failed.accountError() : null;
                if (account != null) {
                    accountFailure(context, session, transfer, account);
                    return;
                }
                session.disconnect(connectFailure(
                        session,
                        transfer,
                        cause instanceof BedrockConnectException failed
                                ? DisconnectMessages.text(session, failed.reason(), failed.translatable())
                                : failure(cause)
                ));
                return;
            }
            session.attachBedrock(link);
            if (session.isClosed()) {
                // Closed while the link was attaching: drop the link instead of binding it.
                link.close("closed");
                return;
            }
            DebugStats.note("bridge.protocol", String.valueOf(link.protocolVersion()));
            // Bound last, and only once the link is attached to a session that is still open.
            bridge.bindExecutor(session, link.executor());
        });
    }

    /**
     * A failure the player can act on: sign-in wants a screen instead of a dead-end log line.
     * Everything else tears the session down and lets the disconnect screen say so.
     */
    private static void accountFailure(
            Context context,
            TalrorixSession session,
            @Nullable TransferProgress transfer,
            AccountException account
    ) {
        DebugStats.inc("bridge.accountFailures");
        Component reason = accountText(account);

        ConnectScreen screen = context.screen();
        Minecraft minecraft = context.minecraft();

        // The sign-in screen is offered only for a fresh connect with a live screen. Transfers,
        // other account errors and a missing screen or client just disconnect with the reason.
        if (!account.needsSignIn() || transfer != null || screen == null || minecraft == null) {
            session.disconnect(connectFailure(session, transfer, reason));
            return;
        }

        URI help = helpPage(account);
        minecraft.execute(() -> {
            ConnectScreenAccessor access = (ConnectScreenAccessor) screen;
            if (minecraft.gui.screen() != screen || access.talrorix$aborted()) {
                // The player moved on. There is no screen left to take it over.
                session.disconnect(reason);
                return;
            }
            // The connect screen is about to be replaced, so it no longer holds the connection.
            access.talrorix$setConnection(null);
            session.disconnect(reason);
            minecraft.gui.setScreen(new NoAccountScreen(
                    access.talrorix$parent(),
                    context.server(),
                    Component.translatableWithFallback(
                            "talrorix.bridge.sign_in.title",
                            "Microsoft sign-in needed"
                    ),
                    reason,
                    help
            ));
        });
    }

    /**
     * The sentence to show: what is wrong, then a clickable address when there is somewhere to go.
     */
    static Component accountText(AccountException account) {
        MutableComponent text = Component.translatableWithFallback(account.translationKey(), account.english());
        URI help = helpPage(account);
        if (help == null) {
            return text;
        }
        // The visible text is the raw helpUrl; a click opens the parsed URI.
        return text.append("\n").append(Component.literal(account.helpUrl())
                .withStyle(style -> style.withClickEvent(new ClickEvent.OpenUrl(help))
                        .withUnderlined(true)
                        .withColor(ChatFormatting.AQUA)));
    }

    /** The failure's help page, or null when it has none to offer. */
    private static @Nullable URI helpPage(AccountException account) {
        String address = account.helpUrl();
        if (address == null || address.isBlank()) {
            return null;
        }
        try {
            // A relative address has no scheme and is refused below, as is any scheme other than
            // http or https.
            URI uri = new URI(address);
            // Only web links are offered for opening.
            String scheme = uri.getScheme();
            return "https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme) ? uri : null;
        } catch (URISyntaxException ignored) {
            return null;
        }
    }

    /**
     * The reason a connect attempt failed; during a transfer it names the server the transfer was
     * headed for.
     */
    static Component connectFailure(
            TalrorixSession session,
            @Nullable TransferProgress transfer,
            Component reason
    ) {
        if (transfer == null) {
            return reason;
        }
        // Counted only for failures during a transfer.
        DebugStats.inc("bridge.transferFailures");
        return Component.translatableWithFallback(
                "talrorix.bridge.transfer_connect_failed",
                "Could not transfer to %s: %s",
                session.target().toString(),
                reason
        );
    }

    /**
     * Blocks, off the client thread, until the Bedrock data and the Java-facing registries are in hand,
     * the player cancels, or the wait times out.
     */
    private static boolean awaitData(Minecraft minecraft, ConnectScreen screen) {
        ConnectScreenAccessor access = (ConnectScreenAccessor) screen;

        // The loading status is shown only when something is still loading.
        if (!DataLoader.isReady() || !JavaRegistries.isLoaded()) {
            Component status = Component.translatableWithFallback("talrorix.bridge.status.data", "Loading Bedrock data...");
            minecraft.execute(() -> {
                if (minecraft.gui.screen() == screen) {
                    access.talrorix$updateStatus(status);
                }
            });
        }

        // Set once for both loops. If the data takes 100 s, the registries get about 20 s.
        long deadline = System.currentTimeMillis() + DATA_WAIT_MS;
        while (true) {
            if (access.talrorix$aborted()) {
                return false;
            }
            try {
                // Polled in 250 ms slices, so a cancel is seen within about a quarter second.
                DataLoader.awaitReady(250, TimeUnit.MILLISECONDS);
                break;
            } catch (TimeoutException waiting) {
                if (System.currentTimeMillis() > deadline) {
                    fail(minecraft, access, Component.translatableWithFallback(
                            "talrorix.bridge.data_timeout",
                            "Talrorix's Bedrock data took too long to load."
                    ));
                    return false;
                }
            } catch (InterruptedException cancelled) {
                // Restores the interrupt flag and stops without showing any screen.
                Thread.currentThread().interrupt();
                return false;
            } catch (Exception failed) {
                // A data failure is only logged and the connect goes on to the registries, unlike
                // a registry failure below.
                Talrorix.LOG.error("Talrorix data failed to load", failed);
                break;
            }
        }

        JavaRegistries.loadInBackground();
        while (true) {
            if (access.talrorix$aborted()) {
                return false;
            }
            try {
                JavaRegistries.ready().get(250, TimeUnit.MILLISECONDS);
                return true;
            } catch (TimeoutException waiting) {
                if (System.currentTimeMillis() > deadline) {
                    fail(minecraft, access, Component.translatableWithFallback(
                            "talrorix.bridge.data_timeout",
                            "Talrorix's Bedrock data took too long to load."
                    ));
                    return false;
                }
            } catch (InterruptedException cancelled) {
                Thread.currentThread().interrupt();
                return false;
            } catch (ExecutionException failed) {
                // The registry load itself failed. This is reported at once rather than waiting
                // out the deadline.
                fail(minecraft, access, Component.translatableWithFallback(
                        "talrorix.bridge.data_failed",
                        "Talrorix's Bedrock data failed to load; see the log."
                ));
                return false;
            }
        }
    }

    /** The acting account, or null when none is signed in; the offline debug switch adds an offline one. */
    private static Account account() {
        if (DebugProps.forceOffline()) {
            // The debug switch takes precedence over the selected account.
            return AccountManager.addOffline(DebugProps.offlineName());
        }
        return AccountManager.selected();
    }

    private static int viewDistance(Minecraft minecraft) {
        return minecraft.options.renderDistance().get();
    }

    /** Maps the entry's resource pack setting to the pack prompt state. */
    private static ServerPackManager.PackPromptStatus packPrompt(ServerData.ServerPackStatus status) {
        // With no default branch, a new status constant stops this from compiling until it is
        // mapped.
        return switch (status) {
            case ENABLED -> ServerPackManager.PackPromptStatus.ALLOWED;
            case DISABLED -> ServerPackManager.PackPromptStatus.DECLINED;
            case PROMPT -> ServerPackManager.PackPromptStatus.PENDING;
        };
    }

    private static void fail(Minecraft minecraft, ConnectScreenAccessor access, Component reason) {
        minecraft.execute(() -> {
            // After a cancel the player's current screen is left alone.
            if (!access.talrorix$aborted()) {
                minecraft.gui.setScreen(new DisconnectedScreen(
                        access.talrorix$parent(),
                        access.talrorix$connectFailedTitle(),
                        reason
                ));
            }
        });
    }

    private static Throwable unwrap(Throwable error) {
        Throwable cause = error;
        // Strips nested future wrappers, stopping at one that has no cause.
        while ((cause instanceof CompletionException || cause instanceof ExecutionException)
                && cause.getCause() != null) {
            cause = cause.getCause();
        }
        return cause;
    }

    private static Component failure(Throwable error) {
        Throwable cause = unwrap(error);
        // A missing or blank message falls back to the class name, for example "TimeoutException".
        String message = cause.getMessage() != null && !cause.getMessage().isBlank()
                ? cause.getMessage()
                : cause.getClass().getSimpleName();
        return Component.translatable("disconnect.genericReason", message);
    }

    /** Everything the connector thread closes over. */
    record Context(
            Minecraft minecraft,
            ServerData server,
            Screen parent,
            @Nullable ConnectScreen screen
    ) {
    }
}
