package dev.talrorix.translate.entity;

import dev.talrorix.session.TalrorixSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.item.ItemStack;

/**
 * Collects entity data values for one entity, skipping values Java has already been sent
 * (recorded in {@link TrackedEntity#sentData}), and sends them as one packet.
 */
public final class DataBatch {
    private final TrackedEntity entity;
    private final List<SynchedEntityData.DataValue<?>> values = new ArrayList<>();

    public DataBatch(TrackedEntity e) {
        this.entity = e;
    }

    /** Queue a field this entity's type supports that differs from what Java last saw. */
    public <T> void set(DataFields.DataField<T> field, T value) {
        // A null field, a null value or a field the entity's class does not support is dropped
        // without error.
        if (field == null || value == null || !field.appliesTo(entity.javaClass)) return;
        // sentData is keyed by accessor id, so two fields with the same id share one record.
        int id = field.accessor().id();
        // ItemStack has no value equals, so stacks are compared with ItemStack.matches.
        if (entity.sentData.containsKey(id) && same(entity.sentData.get(id), value)) return;
        // Record a copy of the stack so later changes to the caller's stack don't alter the record.
        entity.sentData.put(id, value instanceof ItemStack stack ? stack.copy() : value);

        // Replace any existing entry for the same field so we don't double up within one batch.
        for (int i = 0; i < values.size(); i++) {
            // Replacing in place keeps the field's first position. The packet carries the caller's
            // value, not the recorded copy.
            if (values.get(i).id() == id) {
                values.set(i, SynchedEntityData.DataValue.create(field.accessor(), value));
                return;
            }
        }
        values.add(SynchedEntityData.DataValue.create(field.accessor(), value));
    }

    /** Queue a field even if Java was already sent the same value. */
    public <T> void force(DataFields.DataField<T> field, T value) {
        // Removing the record makes set queue even an equal value. set's null and type filters
        // still apply.
        if (field != null && field.accessor() != null) entity.sentData.remove(field.accessor().id());
        set(field, value);
    }

    private static boolean same(Object a, Object b) {
        return a instanceof ItemStack x && b instanceof ItemStack y
                ? ItemStack.matches(x, y)
                : Objects.equals(a, b);
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public void sendTo(TalrorixSession s) {
        var update = packet();
        if (update != null) s.sendJava(update);
    }

    /** The packet {@link #sendTo} would send, or {@code null} when nothing is queued. */
    public ClientboundSetEntityDataPacket packet() {
        // List.copyOf fixes the packet's contents. The batch is never cleared, so sending twice
        // repeats the same values.
        return values.isEmpty() ? null : new ClientboundSetEntityDataPacket(entity.javaId, List.copyOf(values));
    }
}
