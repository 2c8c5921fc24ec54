/*
 * Registers the HUD translators and holds the small handlers that need no class of their own. Each
 * Bedrock HUD packet is routed to a static handler here or in a sibling class, which answers with
 * Java packets or Talrorix custom payloads. One Java packet, the respawn command, is routed the
 * other way so credits can be closed on Bedrock. Bedrock packets with no Java counterpart get a
 * handler that only counts them and logs each type once. Session start sends a reset payload so
 * the client HUD begins empty.
 */
package dev.talrorix.translate.hud;

import dev.talrorix.Talrorix;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.TranslatorModule;
import dev.talrorix.translate.TranslatorRegistry;
import dev.talrorix.translate.chat.BedrockText;
import dev.talrorix.translate.entity.EntityMappings;
import dev.talrorix.translate.hud.client.ClientHud;

import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;
import net.minecraft.world.effect.MobEffect;

import org.cloudburstmc.protocol.bedrock.data.HudElement;
import org.cloudburstmc.protocol.bedrock.data.HudVisibility;
import org.cloudburstmc.protocol.bedrock.packet.AwardAchievementPacket;
import org.cloudburstmc.protocol.bedrock.packet.BedrockPacket;
import org.cloudburstmc.protocol.bedrock.packet.BossEventPacket;
import org.cloudburstmc.protocol.bedrock.packet.CameraAimAssistActorPriorityPacket;
import org.cloudburstmc.protocol.bedrock.packet.CameraAimAssistPacket;
import org.cloudburstmc.protocol.bedrock.packet.CameraAimAssistPresetsPacket;
import org.cloudburstmc.protocol.bedrock.packet.CameraInstructionPacket;
import org.cloudburstmc.protocol.bedrock.packet.CameraPresetsPacket;
import org.cloudburstmc.protocol.bedrock.packet.CameraShakePacket;
import org.cloudburstmc.protocol.bedrock.packet.CameraSplinePacket;
import org.cloudburstmc.protocol.bedrock.packet.ChangeDimensionPacket;
import org.cloudburstmc.protocol.bedrock.packet.ClientboundDebugRendererPacket;
import org.cloudburstmc.protocol.bedrock.packet.ClientboundMatchmakingStatePacket;
import org.cloudburstmc.protocol.bedrock.packet.ClientboundTextureShiftPacket;
import org.cloudburstmc.protocol.bedrock.packet.DebugDrawerPacket;
import org.cloudburstmc.protocol.bedrock.packet.GameRulesChangedPacket;
import org.cloudburstmc.protocol.bedrock.packet.GraphicsParameterOverridePacket;
import org.cloudburstmc.protocol.bedrock.packet.LocatorBarPacket;
import org.cloudburstmc.protocol.bedrock.packet.OnScreenTextureAnimationPacket;
import org.cloudburstmc.protocol.bedrock.packet.PlayerFogPacket;
import org.cloudburstmc.protocol.bedrock.packet.PlayerListPacket;
import org.cloudburstmc.protocol.bedrock.packet.PlayerVideoCapturePacket;
import org.cloudburstmc.protocol.bedrock.packet.RemoveEntityPacket;
import org.cloudburstmc.protocol.bedrock.packet.RemoveObjectivePacket;
import org.cloudburstmc.protocol.bedrock.packet.SetDisplayObjectivePacket;
import org.cloudburstmc.protocol.bedrock.packet.SetHudPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetScorePacket;
import org.cloudburstmc.protocol.bedrock.packet.SetScoreboardIdentityPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetTitlePacket;
import org.cloudburstmc.protocol.bedrock.packet.ShowCreditsPacket;
import org.cloudburstmc.protocol.bedrock.packet.ShowProfilePacket;
import org.cloudburstmc.protocol.bedrock.packet.ShowStoreOfferPacket;
import org.cloudburstmc.protocol.bedrock.packet.ToastRequestPacket;

/** formHUD server translators. */
public final class HudModule implements TranslatorModule {

    /**
     * Static, so it is shared by all sessions and each key is logged once per process rather than
     * once per session. add on this concurrent set returns true only for the first caller, so
     * exactly one log line is written per key. Keys are the ignored packet classes, plus
     * OnScreenTextureAnimationPacket for unmapped animation effects.
     */
    private static final Set<Class<?>> LOGGED = ConcurrentHashMap.newKeySet();

    /** Per-session HUD element visibility ({@code SetHudPacket}). */
    public static final class State {
        /**
         * Starts empty, meaning nothing is hidden. onSetHud changes it in place, and hidden()
         * exposes this same live set rather than a copy.
         */
        final EnumSet<HudElement> hidden = EnumSet.noneOf(HudElement.class);

        public Set<HudElement> hidden() { return hidden; }
    }

    @Override
    public void register(TranslatorRegistry registry) {
        ClientHud.register();

        registry.onBedrock(BossEventPacket.class, BossBars::onBossEvent);
        registry.onBedrock(RemoveEntityPacket.class, BossBars::onRemoveEntity);
        registry.onBedrock(SetTitlePacket.class, Titles::onSetTitle);
        registry.onBedrock(ToastRequestPacket.class, HudModule::onToast);
        registry.onBedrock(SetHudPacket.class, HudModule::onSetHud);
        registry.onBedrock(SetDisplayObjectivePacket.class, Scoreboards::onSetDisplayObjective);
        registry.onBedrock(RemoveObjectivePacket.class, Scoreboards::onRemoveObjective);
        registry.onBedrock(SetScorePacket.class, Scoreboards::onSetScore);
        registry.onBedrock(SetScoreboardIdentityPacket.class, Scoreboards::onSetScoreboardIdentity);
        registry.onBedrock(PlayerListPacket.class, Scoreboards::onPlayerList);
        registry.onBedrock(CameraPresetsPacket.class, Cameras::onPresets);
        registry.onBedrock(CameraInstructionPacket.class, Cameras::onInstruction);
        registry.onBedrock(CameraShakePacket.class, Cameras::onShake);
        registry.onBedrock(OnScreenTextureAnimationPacket.class, HudModule::onTextureAnimation);
        registry.onBedrock(ShowCreditsPacket.class, Credits::onShowCredits);
        registry.onBedrock(LocatorBarPacket.class, LocatorBars::onLocatorBar);
        // Gamerule and dimension changes re-evaluate the locator marks.
        registry.onBedrock(GameRulesChangedPacket.class, (s, p) -> LocatorBars.syncAll(s));
        registry.onBedrock(ChangeDimensionPacket.class, (s, p) -> LocatorBars.syncAll(s));
        // This is the only Java-to-Bedrock route in the module. It works only together with the
        // showing flag that Credits.onShowCredits sets.
        registry.onJava(ServerboundClientCommandPacket.class, Credits::onClientCommand);

        // No Java equivalent: consumed, counted and logged once at debug.
        ignore(registry, CameraAimAssistPacket.class);
        ignore(registry, CameraAimAssistPresetsPacket.class);
        ignore(registry, CameraAimAssistActorPriorityPacket.class);
        ignore(registry, CameraSplinePacket.class);
        ignore(registry, PlayerFogPacket.class);
        ignore(registry, GraphicsParameterOverridePacket.class);
        ignore(registry, ClientboundTextureShiftPacket.class);
        ignore(registry, PlayerVideoCapturePacket.class);
        ignore(registry, DebugDrawerPacket.class);
        ignore(registry, ClientboundDebugRendererPacket.class);
        ignore(registry, ShowProfilePacket.class);
        ignore(registry, ShowStoreOfferPacket.class);
        ignore(registry, AwardAchievementPacket.class);
        ignore(registry, ClientboundMatchmakingStatePacket.class);
    }

    @Override
    public void onSessionStart(TalrorixSession session) {
        // Start the session with a clean client HUD.
        session.sendJava(new ClientboundCustomPayloadPacket(new HudPayloads.Reset()));
    }

    /**
     * The handler ignores the packet contents and depends only on its class. The counter name
     * drops a trailing "Packet" of six characters, so PlayerFogPacket is counted as
     * formhud.ignored.PlayerFog, and a name without that suffix is used whole.
     */
    private static <P extends BedrockPacket> void ignore(TranslatorRegistry registry, Class<P> type) {
        registry.onBedrock(type, (session, packet) -> {
            String name = type.getSimpleName();
            DebugStats.inc("formhud.ignored." + (name.endsWith("Packet") ? name.substring(0, name.length() - 6) : name));
            // Only the first packet of each type reaches the debug log; later ones are only
            // counted.
            if (LOGGED.add(type)) Talrorix.LOG.debug("Ignoring Bedrock {} (no Java equivalent)", name);
        });
    }

    // --- toast / sethud ---

    static void onToast(TalrorixSession session, ToastRequestPacket packet) {
        // Empty or missing title and content become empty components, so the toast payload never
        // carries null text.
        Component title = localize(session, packet.getTitle());
        Component content = localize(session, packet.getContent());
        session.sendJava(new ClientboundCustomPayloadPacket(new HudPayloads.Toast(title, content)));
        DebugStats.inc("formhud.toast");
    }

    static void onSetHud(TalrorixSession session, SetHudPacket packet) {
        State state = session.state(State.class);
        // HIDE adds the listed elements and any other visibility removes them. For example, hiding
        // A and B and then showing A leaves {B}. Hiding an element that is already hidden changes
        // nothing.
        if (packet.getVisibility() == HudVisibility.HIDE) {
            state.hidden.addAll(packet.getElements());
        } else {
            state.hidden.removeAll(packet.getElements());
        }
        // Full set, not a delta.
        session.sendJava(new ClientboundCustomPayloadPacket(new HudPayloads.Visibility(state.hidden)));
        DebugStats.inc("formhud.sethud");
    }

    // --- on-screen texture animations ---

    static void onTextureAnimation(TalrorixSession session, OnScreenTextureAnimationPacket packet) {
        // The Bedrock effect id is narrowed to int before lookup. A null result means no Java
        // effect is mapped, and then no payload is sent.
        Holder<MobEffect> effect = EntityMappings.effect((int) packet.getEffectId());
        if (effect == null) {
            DebugStats.inc("formhud.textureAnimation.unknown");
            // This class is the shared key for every unmapped effect id. Only the first unknown id
            // is logged, and later ones, even with different ids, are only counted.
            if (LOGGED.add(OnScreenTextureAnimationPacket.class)) {
                Talrorix.LOG.debug("No Java effect for on-screen animation {}", packet.getEffectId());
            }
            return;
        }
        session.sendJava(new ClientboundCustomPayloadPacket(new HudPayloads.TextureAnimation(effect)));
        DebugStats.inc("formhud.textureAnimation");
    }

    /** Localizes Bedrock text; missing or empty text becomes an empty component. */
    private static Component localize(TalrorixSession session, String text) {
        return text == null || text.isEmpty() ? Component.empty() : BedrockText.localize(session, text);
    }
}
