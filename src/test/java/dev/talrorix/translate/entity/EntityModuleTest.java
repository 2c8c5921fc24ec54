/*
 * Turns Bedrock entity packets into Java ones through a TestSession joined with a StartGamePacket
 * whose player ids are 1. Each entity is added with a runtime id and the negative of it as its
 * unique id. Later move, data, attribute and effect packets find it by runtime id, while
 * RemoveEntityPacket finds it by unique id. Every Java packet must carry the Java id chosen at
 * spawn. An entity with no Java type sends nothing, and later packets for it send nothing either.
 */
package dev.talrorix.translate.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talrorix.TestSession;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundEntityPositionSyncPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

import org.cloudburstmc.math.vector.Vector2f;
import org.cloudburstmc.math.vector.Vector3f;
import org.cloudburstmc.protocol.bedrock.data.AttributeData;
import org.cloudburstmc.protocol.bedrock.data.entity.EntityDataMap;
import org.cloudburstmc.protocol.bedrock.data.entity.EntityDataTypes;
import org.cloudburstmc.protocol.bedrock.packet.AddEntityPacket;
import org.cloudburstmc.protocol.bedrock.packet.MobEffectPacket;
import org.cloudburstmc.protocol.bedrock.packet.MoveEntityAbsolutePacket;
import org.cloudburstmc.protocol.bedrock.packet.RemoveEntityPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetEntityDataPacket;
import org.cloudburstmc.protocol.bedrock.packet.StartGamePacket;
import org.cloudburstmc.protocol.bedrock.packet.UpdateAttributesPacket;
import org.junit.jupiter.api.Test;

class EntityModuleTest {

    private static TestSession joined() {
        StartGamePacket start = new StartGamePacket();
        // The local player holds ids 1, so test entities use other numbers.
        start.setUniqueEntityId(1);
        start.setRuntimeEntityId(1);
        return TestSession.joined(start);
    }

    private static AddEntityPacket add(String identifier, long id) {
        AddEntityPacket add = new AddEntityPacket();
        // The unique id is the negative of the runtime id, so a lookup keyed on the wrong one
        // would miss; the removal later uses -52.
        add.setUniqueEntityId(-id);
        add.setRuntimeEntityId(id);
        add.setIdentifier(identifier);
        add.setPosition(Vector3f.from(1.5f, 64f, 2.5f));
        // The second component comes out as Java yRot, which the spawn check expects to be 90.
        add.setRotation(Vector2f.from(0f, 90f));
        add.setMetadata(new EntityDataMap());
        return add;
    }

    @Test
    void aBedrockPigSpawnsMovesAndIsNamedOnTheJavaSide() {
        TestSession t = joined();
        t.bedrock(add("minecraft:pig", 42));
        ClientboundAddEntityPacket spawned = t.sentJava(ClientboundAddEntityPacket.class).getFirst();
        // Vanilla identifiers map to the Java type of the same name.
        assertEquals(EntityTypes.PIG, spawned.entityType());
        assertEquals(1.5, spawned.x(), 1e-6);
        assertEquals(64.0, spawned.y(), 1e-6);
        assertEquals(90f, spawned.yRot(), 1e-4);

        MoveEntityAbsolutePacket move = new MoveEntityAbsolutePacket();
        move.setRuntimeEntityId(42);
        move.setPosition(Vector3f.from(4.5f, 65f, 2.5f));
        // Only the position is checked; the last step of the sync path lands at 4.5, 65.
        move.setRotation(Vector3f.from(0f, 180f, 180f));
        t.bedrock(move);
        ClientboundEntityPositionSyncPacket moved = t.sentJava(ClientboundEntityPositionSyncPacket.class).getLast();
        // The runtime id 42 resolves to the Java id chosen at spawn.
        assertEquals(spawned.id(), moved.id());
        Vec3 to = moved.path().steps().getLast().position();
        assertEquals(4.5, to.x, 1e-6);
        assertEquals(65.0, to.y, 1e-6);

        SetEntityDataPacket data = new SetEntityDataPacket();
        data.setRuntimeEntityId(42);
        EntityDataMap metadata = new EntityDataMap();
        // The NAME entry becomes a custom name held as an Optional Component; if it is missing,
        // the message prints the packed items.
        metadata.put(EntityDataTypes.NAME, "Bob");
        data.setMetadata(metadata);
        t.bedrock(data);
        ClientboundSetEntityDataPacket named = t.sentJava(ClientboundSetEntityDataPacket.class).getLast();
        assertEquals(spawned.id(), named.id());
        assertTrue(named.packedItems().stream().map(SynchedEntityData.DataValue::value)
                .anyMatch(v -> v instanceof Optional<?> o && o.isPresent()
                        && ((net.minecraft.network.chat.Component) o.get()).getString().equals("Bob")),
                named.packedItems().toString());

        UpdateAttributesPacket attributes = new UpdateAttributesPacket();
        attributes.setRuntimeEntityId(42);
        // minecraft:movement maps to Java MOVEMENT_SPEED for the same entity.
        attributes.setAttributes(List.of(new AttributeData("minecraft:movement", 0f, 1f, 0.25f, 0f, 1f, 0.25f, List.of())));
        t.bedrock(attributes);
        ClientboundUpdateAttributesPacket speed = t.sentJava(ClientboundUpdateAttributesPacket.class).getLast();
        assertEquals(spawned.id(), speed.entityId());
        assertEquals(Attributes.MOVEMENT_SPEED, speed.attributes().iterator().next().getAttribute());
        MobEffectPacket effect = new MobEffectPacket();
        effect.setRuntimeEntityId(42);
        effect.setEvent(MobEffectPacket.Event.ADD);
        // An ADD event becomes a Java effect update on the same entity.
        effect.setEffectId(3); // haste
        effect.setDuration(200);
        t.bedrock(effect);
        ClientboundUpdateMobEffectPacket fast = t.sentJava(ClientboundUpdateMobEffectPacket.class).getLast();
        assertEquals(spawned.id(), fast.entityId());
        assertEquals(MobEffects.HASTE, fast.effect().getEffect());
    }

    @Test
    void unmappedEntitiesStayHiddenCustomOnesBecomeInteractionsAndRemovalsReachTheClient() {
        TestSession t = joined();
        t.bedrock(add("minecraft:npc", 50)); // vanilla, mapped to no Java type
        // No spawn, and the move below is dropped as well, since no Java id exists for 50.
        assertTrue(t.sentJava(ClientboundAddEntityPacket.class).isEmpty());
        MoveEntityAbsolutePacket move = new MoveEntityAbsolutePacket();
        move.setRuntimeEntityId(50);
        move.setPosition(Vector3f.from(0f, 70f, 0f));
        t.bedrock(move);
        assertTrue(t.sentJava(ClientboundEntityPositionSyncPacket.class).isEmpty());
        t.bedrock(add("addon:ghost", 51)); // a custom entity with no base shows as an interaction
        // Custom identifiers with no base type still spawn, as an INTERACTION entity.
        assertEquals(EntityTypes.INTERACTION, t.sentJava(ClientboundAddEntityPacket.class).getLast().entityType());

        t.bedrock(add("minecraft:cow", 52));
        int id = t.sentJava(ClientboundAddEntityPacket.class).getLast().id();
        RemoveEntityPacket remove = new RemoveEntityPacket();
        remove.setUniqueEntityId(-52);
        t.bedrock(remove);
        // The removal carries only the unique id -52, yet it reaches the client as the Java id
        // given to cow 52.
        assertEquals(List.of(id), t.sentJava(ClientboundRemoveEntitiesPacket.class).getLast().entityIds());
    }
}
