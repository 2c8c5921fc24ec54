/*
 * Routes status pings before vanilla handles them. Entries marked Bedrock go to BedrockServerPing.
 * Entries that EditionDetect accepts (when not in Java-only mode) go through EditionDetect.ping,
 * along with a callback that reissues the Java ping. Everything else falls through to the vanilla
 * ping. Every started future is kept in one shared pending set, and removeAll cancels detection
 * and every future in it.
 */
package dev.talrorix.mixin.ui;

import dev.talrorix.ui.server.BedrockServerPing;
import dev.talrorix.ui.server.EditionDetect;
import dev.talrorix.ui.server.ServerEdition;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerStatusPinger;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.EventLoopGroupHolder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerStatusPinger.class)
public abstract class ServerStatusPingerMixin {

    /**
     * A concurrent key set, so futures can be added or removed from other threads without a lock.
     * Both the tracker and BedrockServerPing receive this same set.
     */
    @Unique private final Set<CompletableFuture<?>> talrorix$pending = ConcurrentHashMap.newKeySet();

    /** The single per-pinger dispatch (see {@link EditionDetect.Tracker}). */
    @Unique private final EditionDetect.Tracker talrorix$detect = new EditionDetect.Tracker(talrorix$pending);

    /**
     * The detection fallback calls this, so that call passes through talrorix$pingBedrock again
     * before vanilla runs.
     */
    @Shadow
    public abstract void pingServer(ServerData serverData, Runnable onPersistentDataChange, Runnable onPongResponse, EventLoopGroupHolder eventLoopGroupHolder) throws UnknownHostException;

    @Inject(method = "pingServer", at = @At("HEAD"), cancellable = true)
    private void talrorix$pingBedrock(final ServerData serverData, final Runnable onPersistentDataChange, final Runnable onPongResponse, final EventLoopGroupHolder eventLoopGroupHolder, final CallbackInfo ci) {
        if (ServerEdition.isBedrock(serverData)) {
            ci.cancel();
            BedrockServerPing.start(serverData, onPongResponse, talrorix$pending);
        } else if (!EditionDetect.javaOnly() && EditionDetect.eligible(serverData)) {
            ci.cancel();
            EditionDetect.ping(talrorix$detect, serverData, onPersistentDataChange, onPongResponse,
                () -> pingServer(serverData, onPersistentDataChange, onPongResponse, eventLoopGroupHolder));
        }
    }

    /** When the Java ping fails, edition detection gets to try Bedrock. */
    @Inject(method = "onPingFailed", at = @At("HEAD"))
    private void talrorix$askBedrockAfterJavaFailed(final Component failure, final ServerData serverData, final CallbackInfo ci) {
        // Called for every failed Java ping, whether or not detection started it. The tracker and
        // the entry are passed so detection can act on them.
        EditionDetect.javaFailed(talrorix$detect, serverData);
    }

    @Inject(method = "removeAll", at = @At("HEAD"))
    private void talrorix$cancelBedrockPings(final CallbackInfo ci) {
        talrorix$detect.cancelAll();
        // Iterates over a copy, so any cancellation callback that removes a future from the set
        // cannot disturb the loop. cancel(false) does not interrupt work that is already running.
        for (final var pending : new ArrayList<>(talrorix$pending)) {
            pending.cancel(false);
        }
        // Clears afterwards, so futures that were not removed during cancellation are dropped as
        // well.
        talrorix$pending.clear();
    }
}
