/*
 * Translates Bedrock equipment packets for remote entities into Java set-equipment packets, and
 * keeps each entity's equipment map as the record of what it wears. The hand and armor handlers
 * pick Java slots, convert items through item, and pass them to set, which stores the items, sends
 * them and syncs the entity. send is the only path to the Java client: it skips unspawned entities
 * and blanks worn armor while the hide-armor flag is set. The resend, saddle and copper golem
 * helpers rebuild single slots from stored state or entity flags.
 */
package dev.talrorix.translate.entity;

import com.mojang.datafixers.util.Pair;

import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.item.ItemTranslator;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.camel.Camel;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.animal.golem.CopperGolem;
import net.minecraft.world.entity.animal.nautilus.AbstractNautilus;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.monster.Strider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.cloudburstmc.protocol.bedrock.data.entity.EntityFlag;
import org.cloudburstmc.protocol.bedrock.data.inventory.ItemData;
import org.cloudburstmc.protocol.bedrock.packet.MobArmorEquipmentPacket;
import org.cloudburstmc.protocol.bedrock.packet.MobEquipmentPacket;

public final class EntityEquipment {
    private static final int CONTAINER_INVENTORY = 0;
    private static final int CONTAINER_OFFHAND = 119;
    private static final EquipmentSlot[] ARMOR = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET, EquipmentSlot.BODY};

    private EntityEquipment() {
    }

    public static void onMobEquipment(final TalrorixSession session, final MobEquipmentPacket packet) {
        final TrackedEntity entity = session.state(EntityTracker.class).byRuntimeId(packet.getRuntimeEntityId());
        // The local player's own equipment is not handled here.
        if (entity == null || entity.local) {
            return;
        }
        final int slot = packet.getInventorySlot();
        final int hotbar = packet.getHotbarSlot();
        // A hotbar index outside 0..8 is treated as matching any inventory slot.
        final boolean selected = hotbar < 0 || hotbar > 8;
        final EquipmentSlot target;
        // Main hand needs container 0, a slot in 0..8, and the slot equal to the hotbar index
        // unless that index is out of range; offhand needs container 119; other containers are
        // ignored.
        if (packet.getContainerId() == CONTAINER_INVENTORY && slot >= 0 && slot < 9 && (slot == hotbar || selected)) {
            target = EquipmentSlot.MAINHAND;
        } else if (packet.getContainerId() == CONTAINER_OFFHAND) {
            target = EquipmentSlot.OFFHAND;
        } else {
            return;
        }
        set(session, entity, List.of(Pair.of(target, item(session, packet.getItem()))));
    }

    public static void onMobArmorEquipment(final TalrorixSession session, final MobArmorEquipmentPacket packet) {
        final TrackedEntity entity = session.state(EntityTracker.class).byRuntimeId(packet.getRuntimeEntityId());
        if (entity == null || entity.local) {
            return;
        }
        // The array order matches ARMOR, so index i pairs each Bedrock piece with its Java slot.
        final ItemData[] data = {packet.getHelmet(), packet.getChestplate(), packet.getLeggings(), packet.getBoots(), packet.getBody()};
        final List<Pair<EquipmentSlot, ItemStack>> slots = new ArrayList<>(ARMOR.length);
        for (int i = 0; i < ARMOR.length; i++) {
            // Null head, chest, legs or feet still clear their slot as empty, while a null body
            // piece leaves the stored BODY slot untouched.
            if (ARMOR[i] != EquipmentSlot.BODY || data[i] != null) {
                slots.add(Pair.of(ARMOR[i], item(session, data[i])));
            }
        }
        set(session, entity, slots);
    }

    static ItemStack item(final TalrorixSession session, final ItemData data) {
        // Null, air or items without a definition become empty, as do items the translator cannot
        // convert.
        if (data == null || data == ItemData.AIR || data.getDefinition() == null) {
            return ItemStack.EMPTY;
        }
        final ItemStack stack = ItemTranslator.toJava(session, data);
        return stack == null ? ItemStack.EMPTY : stack;
    }

    public static void set(final TalrorixSession session, final TrackedEntity entity, final List<Pair<EquipmentSlot, ItemStack>> slots) {
        for (final Pair<EquipmentSlot, ItemStack> slot : slots) {
            // Equipment is stored even for unspawned entities, so it can be sent later.
            entity.equipment.put(slot.getFirst(), slot.getSecond());
        }
        send(session, entity, slots);
        EntityUpdater.sync(session, entity);
    }

    private static void send(final TalrorixSession session, final TrackedEntity entity, final List<Pair<EquipmentSlot, ItemStack>> slots) {
        if (!entity.spawned || slots.isEmpty()) {
            return;
        }
        final boolean hideArmor = entity.flag(EntityFlag.TODO_NAME_HIDE_ARMOR);
        final List<Pair<EquipmentSlot, ItemStack>> out = new ArrayList<>(slots.size());
        for (final Pair<EquipmentSlot, ItemStack> slot : slots) {
            // Hide-armor blanks head, chest, legs and feet only in the packet; BODY and the stored
            // equipment are unchanged.
            final boolean hidden = hideArmor && slot.getFirst().isArmor() && slot.getFirst() != EquipmentSlot.BODY;
            // Each stack is copied before sending, so the packet does not share the stored
            // instance.
            out.add(Pair.of(slot.getFirst(), hidden ? ItemStack.EMPTY : slot.getSecond().copy()));
        }
        session.sendJava(new ClientboundSetEquipmentPacket(entity.javaId, out));
    }

    public static void resendArmor(final TalrorixSession session, final TrackedEntity entity) {
        final List<Pair<EquipmentSlot, ItemStack>> slots = new ArrayList<>();
        for (final EquipmentSlot slot : ARMOR) {
            // Only the four worn slots are resent, which is what the hide-armor flag affects.
            if (slot != EquipmentSlot.BODY) {
                slots.add(Pair.of(slot, entity.equipment.getOrDefault(slot, ItemStack.EMPTY)));
            }
        }
        send(session, entity, slots);
    }

    public static void sendSaddle(final TalrorixSession session, final TrackedEntity entity) {
        if (!saddleable(entity)) {
            return;
        }
        // The saddle slot follows the SADDLED flag alone, with a fresh saddle or empty stack each
        // call.
        final ItemStack saddle = entity.flag(EntityFlag.SADDLED) ? new ItemStack(Items.SADDLE) : ItemStack.EMPTY;
        entity.equipment.put(EquipmentSlot.SADDLE, saddle);
        send(session, entity, List.of(Pair.of(EquipmentSlot.SADDLE, saddle)));
    }

    public static void syncCopperGolemFlower(final TalrorixSession session, final TrackedEntity entity) {
        if (entity.javaType != EntityTypes.COPPER_GOLEM) {
            return;
        }
        // A missing property value leaves the antenna slot as it is.
        final Boolean flower = session.state(PropertyRegistry.class).boolValue(entity, "minecraft:has_flower");
        if (flower == null) {
            return;
        }
        final ItemStack current = entity.equipment.getOrDefault(CopperGolem.EQUIPMENT_SLOT_ANTENNA, ItemStack.EMPTY);
        // Already in sync
        if (flower != current.isEmpty()) {
            return;
        }
        final ItemStack antenna = flower ? new ItemStack(Items.POPPY) : ItemStack.EMPTY;
        entity.equipment.put(CopperGolem.EQUIPMENT_SLOT_ANTENNA, antenna);
        send(session, entity, List.of(Pair.of(CopperGolem.EQUIPMENT_SLOT_ANTENNA, antenna)));
    }

    static boolean saddleable(final TrackedEntity entity) {
        final Class<?> c = entity.javaClass;
        // Saddle support is decided by the Java class hierarchy, so subclasses of these types also
        // qualify.
        return Pig.class.isAssignableFrom(c)
                || Strider.class.isAssignableFrom(c)
                || AbstractHorse.class.isAssignableFrom(c)
                || Camel.class.isAssignableFrom(c)
                || AbstractNautilus.class.isAssignableFrom(c);
    }
}
