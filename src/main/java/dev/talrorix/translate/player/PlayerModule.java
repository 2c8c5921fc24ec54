/*
 * Binds the player translators into the registry. The two static register calls run first, then
 * each Bedrock packet class is bound to a static handler, and one serverbound Java packet is bound
 * to the death and respawn handler. Game-rule changes are routed only to the locator here. At
 * session start, abilities are initialised before the locator reads its game rule.
 */
package dev.talrorix.translate.player;

import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.TranslatorModule;
import dev.talrorix.translate.TranslatorRegistry;
import dev.talrorix.translate.entity.EntityEvents;
import dev.talrorix.translate.player.skin.ClientSkins;

import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;

import org.cloudburstmc.protocol.bedrock.packet.DeathInfoPacket;
import org.cloudburstmc.protocol.bedrock.packet.EmotePacket;
import org.cloudburstmc.protocol.bedrock.packet.GameRulesChangedPacket;
import org.cloudburstmc.protocol.bedrock.packet.HurtArmorPacket;
import org.cloudburstmc.protocol.bedrock.packet.PlayerListPacket;
import org.cloudburstmc.protocol.bedrock.packet.PlayerLocationPacket;
import org.cloudburstmc.protocol.bedrock.packet.PlayerSkinPacket;
import org.cloudburstmc.protocol.bedrock.packet.RespawnPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetDefaultGameTypePacket;
import org.cloudburstmc.protocol.bedrock.packet.SetHealthPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetLastHurtByPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetPlayerGameTypePacket;
import org.cloudburstmc.protocol.bedrock.packet.UpdateAbilitiesPacket;
import org.cloudburstmc.protocol.bedrock.packet.UpdateAdventureSettingsPacket;
import org.cloudburstmc.protocol.bedrock.packet.UpdatePlayerGameTypePacket;

/** Registers the player-related translators. */
public final class PlayerModule implements TranslatorModule {

	@Override
	public void register(TranslatorRegistry registry) {
		// Both run on every call to register, before any handler is bound.
		ClientSkins.register();
		LocalHurtPayload.register();
		// List and skin packets share one translator, so player entries and their skins are
		// handled together.
		registry.onBedrock(PlayerListPacket.class, PlayerListTranslator::onPlayerList);
		registry.onBedrock(PlayerSkinPacket.class, PlayerListTranslator::onPlayerSkin);
		// Ability, adventure-settings and all three game-type packets go to a single abilities
		// handler.
		registry.onBedrock(UpdateAbilitiesPacket.class, PlayerAbilities::onUpdateAbilities);
		registry.onBedrock(UpdateAdventureSettingsPacket.class, PlayerAbilities::onAdventureSettings);
		registry.onBedrock(SetPlayerGameTypePacket.class, PlayerAbilities::onSetPlayerGameType);
		registry.onBedrock(SetDefaultGameTypePacket.class, PlayerAbilities::onSetDefaultGameType);
		registry.onBedrock(UpdatePlayerGameTypePacket.class, PlayerAbilities::onUpdatePlayerGameType);
		// Respawn, death info and health share the handler that also takes the Java client command
		// below.
		registry.onBedrock(RespawnPacket.class, DeathAndRespawn::onRespawn);
		registry.onBedrock(DeathInfoPacket.class, DeathAndRespawn::onDeathInfo);
		registry.onBedrock(SetHealthPacket.class, DeathAndRespawn::onSetHealth);
		// Emotes are routed to the entity event handler, not to a class in this package.
		registry.onBedrock(EmotePacket.class, EntityEvents::onEmote);
		registry.onBedrock(SetLastHurtByPacket.class, HurtDirection::onSetLastHurtBy);
		// The lambda ignores session and packet and only bumps a debug counter, so nothing reaches
		// the Java client.
		registry.onBedrock(HurtArmorPacket.class, (session, packet) -> DebugStats.inc("player.hurtArmor"));
		registry.onBedrock(PlayerLocationPacket.class, PlayerLocator::onPlayerLocation);
		// Among these bindings, game-rule changes reach only PlayerLocator, which reacts only to
		// the locatorbar rule.
		registry.onBedrock(GameRulesChangedPacket.class, PlayerLocator::onGameRules);

		// This is the only Java-side binding here; the client's command packet goes to the same
		// handler as respawn and death.
		registry.onJava(ServerboundClientCommandPacket.class, DeathAndRespawn::onClientCommand);
	}

	@Override
	public void onSessionStart(TalrorixSession session) {
		PlayerAbilities.initFromStartGame(session);
		// The locator reads the start-game rules itself and does nothing when there is no
		// start-game data.
		PlayerLocator.onSessionStart(session);
	}
}
