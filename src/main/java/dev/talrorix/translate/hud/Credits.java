/*
 * Turns the Bedrock credits roll into the Java win screen and maps its closing back to Bedrock,
 * keeping one per-session showing flag. onShowCredits sets the flag on START_CREDITS and sends the
 * Java win-game event. Any other status closes the Java screen through a custom payload, but only
 * while the flag is set. onClientCommand catches the Java respawn command while the flag is set,
 * clears the flag and sends Bedrock END_CREDITS, returning true only in that case.
 */
package dev.talrorix.translate.hud;

import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.entity.EntityTracker;
import dev.talrorix.translate.entity.TrackedEntity;

import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;

import org.cloudburstmc.protocol.bedrock.packet.ShowCreditsPacket;

/**
 * {@code ShowCreditsPacket}. {@code START_CREDITS} opens the Java win screen and {@link State}
 * remembers it; the Java respawn button then answers with {@code END_CREDITS} for the local player.
 */
public final class Credits {

    public static final class State {
        boolean showing;

        public boolean showing() { return showing; }
    }

    private Credits() {}

    static void onShowCredits(TalrorixSession session, ShowCreditsPacket packet) {
        State state = session.state(State.class);
        if (packet.getStatus() == ShowCreditsPacket.Status.START_CREDITS) {
            state.showing = true;
            session.sendJava(new ClientboundGameEventPacket(ClientboundGameEventPacket.WIN_GAME, 1f));
            DebugStats.inc("formhud.credits.start");
        } else if (state.showing) {
            state.showing = false;
            session.sendJava(new ClientboundCustomPayloadPacket(new HudPayloads.CloseCredits()));
            DebugStats.inc("formhud.credits.closed");
        }
    }

    static boolean onClientCommand(TalrorixSession session, ServerboundClientCommandPacket packet) {
        if (packet.getAction() != ServerboundClientCommandPacket.Action.PERFORM_RESPAWN) return false;
        State state = session.state(State.class);
        // Without an open credits screen this is an ordinary respawn, so it returns false and the
        // command is left alone.
        if (!state.showing) return false;
        state.showing = false;

        TrackedEntity local = session.state(EntityTracker.class).localPlayer();
        ShowCreditsPacket end = new ShowCreditsPacket();
        // The id comes from the tracked local player, then the start-game runtime id, and 0 when
        // neither is known yet.
        end.setRuntimeEntityId(local != null ? local.runtimeId
                : session.startGame() != null ? session.startGame().getRuntimeEntityId() : 0L);
        end.setStatus(ShowCreditsPacket.Status.END_CREDITS);
        session.sendBedrock(end);

        DebugStats.inc("formhud.credits.end");
        return true;
    }
}
