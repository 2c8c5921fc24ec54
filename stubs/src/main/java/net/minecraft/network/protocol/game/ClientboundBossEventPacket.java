// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.network.protocol.game;

import java.util.UUID;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.BossEvent;

public class ClientboundBossEventPacket implements Packet<PacketListener> {
    private final UUID id;
    private final Operation operation;
    /**
     * Holds a live reference to the BossEvent, whereas the game's operations copy the event's
     * fields when the packet is made, so later edits to the event show through here.
     */
    private final BossEvent event;

    private ClientboundBossEventPacket(UUID id, Operation operation, BossEvent event) {
        this.id = id;
        this.operation = operation;
        this.event = event;
    }

    public static ClientboundBossEventPacket createAddPacket(BossEvent event) {
        return new ClientboundBossEventPacket(event.getId(), Operation.ADD, event);
    }

    public static ClientboundBossEventPacket createRemovePacket(UUID id) {
        return new ClientboundBossEventPacket(id, Operation.REMOVE, null);
    }

    public static ClientboundBossEventPacket createUpdateProgressPacket(BossEvent event) {
        return new ClientboundBossEventPacket(event.getId(), Operation.UPDATE_PROGRESS, event);
    }

    public static ClientboundBossEventPacket createUpdateNamePacket(BossEvent event) {
        return new ClientboundBossEventPacket(event.getId(), Operation.UPDATE_NAME, event);
    }

    public static ClientboundBossEventPacket createUpdateStylePacket(BossEvent event) {
        return new ClientboundBossEventPacket(event.getId(), Operation.UPDATE_STYLE, event);
    }

    public UUID id() {
        return id;
    }

    public Operation operation() {
        return operation;
    }

    public BossEvent event() {
        return event;
    }

    public enum Operation {
        ADD,
        REMOVE,
        UPDATE_PROGRESS,
        UPDATE_NAME,
        UPDATE_STYLE
    }
}
