/*
 * Feeds Bedrock packets into a TestSession and checks the Java packets it produces, then feeds
 * Java packets back and checks what goes out to Bedrock. A player-list entry becomes a Java info
 * update plus a SkinPayload custom payload. Game type, abilities, the hunger attribute and health
 * map to their Java counterparts, and respawn runs as a two-step handshake. The second test covers
 * a skin whose pixel data has the wrong length, removal from the list, and a respawn request while
 * alive, which is ignored.
 */
package dev.talrorix.translate.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talrorix.TestSession;
import dev.talrorix.translate.player.skin.SkinPayload;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;
import net.minecraft.network.protocol.game.ClientboundSetHealthPacket;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;

import org.cloudburstmc.protocol.bedrock.data.Ability;
import org.cloudburstmc.protocol.bedrock.data.AttributeData;
import org.cloudburstmc.protocol.bedrock.data.AbilityLayer;
import org.cloudburstmc.protocol.bedrock.data.PlayerActionType;
import org.cloudburstmc.protocol.bedrock.data.skin.ImageData;
import org.cloudburstmc.protocol.bedrock.data.skin.SerializedSkin;
import org.cloudburstmc.protocol.bedrock.packet.PlayerActionPacket;
import org.cloudburstmc.protocol.bedrock.packet.PlayerListPacket;
import org.cloudburstmc.protocol.bedrock.packet.RespawnPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetHealthPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetPlayerGameTypePacket;
import org.cloudburstmc.protocol.bedrock.packet.StartGamePacket;
import org.cloudburstmc.protocol.bedrock.packet.UpdateAbilitiesPacket;
import org.cloudburstmc.protocol.bedrock.packet.UpdateAttributesPacket;
import org.junit.jupiter.api.Test;

class PlayerModuleTest {

    @Test
    void listSkinAbilitiesGameModeHealthAndRespawnReachTheJavaClient() {
        StartGamePacket start = new StartGamePacket();
        start.setUniqueEntityId(1);
        // Runtime and unique id 1 match the ids used below in the abilities and attributes
        // packets.
        start.setRuntimeEntityId(1);
        TestSession t = TestSession.joined(start);

        // a remote player joins the list with a slim 64x64 skin whose first pixel is opaque red
        byte[] rgba = new byte[64 * 64 * 4];
        rgba[0] = (byte) 0xff;
        rgba[3] = (byte) 0xff;
        SerializedSkin skin = new SerializedSkin("skin", "", "", new ImageData(64, 64, rgba), null,
                "geometry.humanoid.customSlim", "", "", "", false, false, false, false, "", "skin", "slim", "", false);
        PlayerListPacket.Entry alex = new PlayerListPacket.Entry();
        alex.setUuid(UUID.nameUUIDFromBytes("Alex".getBytes()));
        alex.setEntityId(-7);
        alex.setName("Alex");
        alex.setSkin(skin);
        PlayerListPacket list = new PlayerListPacket();
        list.setAction(PlayerListPacket.Action.ADD);
        list.setEntries(List.of(alex));
        t.bedrock(list);
        SkinPayload payload = (SkinPayload) t.sentJava(ClientboundCustomPayloadPacket.class).stream()
                .map(ClientboundCustomPayloadPacket::payload).filter(SkinPayload.class::isInstance).findFirst().orElseThrow();
        assertEquals(alex.getUuid(), payload.profileId());
        assertTrue(payload.skin().slim());
        assertEquals(64, payload.skin().body().width);
        // The same opaque red read back in ABGR order is 0xff0000ff, while the untouched second
        // pixel reads 0.
        assertEquals(0xff0000ff, payload.skin().body().getPixelABGR(0, 0));
        assertEquals(0, payload.skin().body().getPixelABGR(1, 0));
        assertFalse(t.sentJava(ClientboundPlayerInfoUpdatePacket.class).isEmpty());

        SetPlayerGameTypePacket creative = new SetPlayerGameTypePacket();
        // Bedrock game type 1 arrives as a game-mode change event with parameter 1.
        creative.setGamemode(1);
        t.bedrock(creative);
        ClientboundGameEventPacket mode = t.sentJava(ClientboundGameEventPacket.class).getLast();
        assertEquals(ClientboundGameEventPacket.CHANGE_GAME_MODE, mode.event());
        assertEquals(1f, mode.param());

        UpdateAbilitiesPacket abilities = new UpdateAbilitiesPacket();
        abilities.setUniqueEntityId(1);
        // MAY_FLY and FLYING appear in both ability sets of the base layer, and both come out true
        // on the Java side.
        abilities.setAbilityLayers(List.of(new AbilityLayer(AbilityLayer.Type.BASE,
                Set.of(Ability.MAY_FLY, Ability.FLYING), Set.of(Ability.MAY_FLY, Ability.FLYING), 0.05f, 0.05f, 0.1f)));
        t.bedrock(abilities);
        ClientboundPlayerAbilitiesPacket flying = t.sentJava(ClientboundPlayerAbilitiesPacket.class).getLast();
        assertTrue(flying.abilities().mayfly);
        assertTrue(flying.abilities().flying);

        UpdateAttributesPacket hunger = new UpdateAttributesPacket();
        hunger.setRuntimeEntityId(1);
        // The hunger attribute's value of 13 becomes the food level of the next Java health
        // packet.
        hunger.setAttributes(List.of(new AttributeData("minecraft:player.hunger", 0f, 20f, 13f, 0f, 20f, 20f, List.of())));
        t.bedrock(hunger);
        assertEquals(13, t.sentJava(ClientboundSetHealthPacket.class).getLast().food());

        SetHealthPacket dead = new SetHealthPacket();
        // Health 0 marks the player as dead, which is what lets the following respawn request
        // through; the second test shows it is dropped while alive.
        dead.setHealth(0);
        t.bedrock(dead);
        assertEquals(0f, t.sentJava(ClientboundSetHealthPacket.class).getLast().health());
        // Handshake: the Java respawn command goes out as a Bedrock CLIENT_READY respawn. The
        // server's SERVER_READY reply then produces one Java respawn and a Bedrock RESPAWN player
        // action.
        t.java(new ServerboundClientCommandPacket(ServerboundClientCommandPacket.Action.PERFORM_RESPAWN));
        assertEquals(RespawnPacket.State.CLIENT_READY, t.sentBedrock(RespawnPacket.class).getLast().getState());
        RespawnPacket ready = new RespawnPacket();
        ready.setState(RespawnPacket.State.SERVER_READY);
        t.bedrock(ready);
        assertEquals(1, t.sentJava(ClientboundRespawnPacket.class).size());
        assertEquals(PlayerActionType.RESPAWN, t.sentBedrock(PlayerActionPacket.class).getLast().getAction());
    }

    /**
     * Collects every skin payload sent so far, in order, so getLast is the newest.
     */
    private static List<SkinPayload> skins(TestSession t) {
        return t.sentJava(ClientboundCustomPayloadPacket.class).stream().map(ClientboundCustomPayloadPacket::payload)
                .filter(SkinPayload.class::isInstance).map(SkinPayload.class::cast).toList();
    }

    @Test
    void aBadSkinStillListsThePlayerARemovalClearsItAndAliveRespawnsAreIgnored() {
        TestSession t = TestSession.joined(new StartGamePacket());
        PlayerListPacket.Entry steve = new PlayerListPacket.Entry();
        steve.setUuid(UUID.nameUUIDFromBytes("Steve".getBytes()));
        steve.setEntityId(-8);
        steve.setName("Steve");
        // Only 10 bytes are given where 64 × 64 × 4 = 16384 are needed, so the picture is dropped
        // but the player is still listed.
        steve.setSkin(new SerializedSkin("skin", "", "", new ImageData(64, 64, new byte[10]), null,
                "", "", "", "", false, false, false, false, "", "skin", "wide", "", false));
        PlayerListPacket list = new PlayerListPacket();
        list.setAction(PlayerListPacket.Action.ADD);
        list.setEntries(List.of(steve));
        t.bedrock(list);
        assertEquals(null, skins(t).getLast().skin().body(), "a picture of the wrong size is dropped");
        assertFalse(skins(t).getLast().skin().slim());
        assertFalse(t.sentJava(ClientboundPlayerInfoUpdatePacket.class).isEmpty());

        PlayerListPacket.Entry gone = new PlayerListPacket.Entry();
        gone.setUuid(steve.getUuid());
        PlayerListPacket remove = new PlayerListPacket();
        remove.setAction(PlayerListPacket.Action.REMOVE);
        remove.setEntries(List.of(gone));
        t.bedrock(remove);
        assertEquals(List.of(steve.getUuid()), t.sentJava(ClientboundPlayerInfoRemovePacket.class).getLast().profileIds());
        // Removal sends one more skin payload whose skin is null.
        assertEquals(null, skins(t).getLast().skin());

        // Health never reached 0 in this session, so nothing is sent to Bedrock.
        t.java(new ServerboundClientCommandPacket(ServerboundClientCommandPacket.Action.PERFORM_RESPAWN));
        assertTrue(t.sentBedrock(RespawnPacket.class).isEmpty(), "no respawn request while alive");
    }
}
