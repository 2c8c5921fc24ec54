// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.ai.attributes;

import com.google.common.collect.Sets;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;

/** Each living type has default attributes: those of any living entity, and for the player its own as well. */
public class DefaultAttributes {
    private static final Set<Holder<Attribute>> ANY_LIVING = Set.of(Attributes.MAX_HEALTH, Attributes.MAX_ABSORPTION,
            Attributes.MOVEMENT_SPEED, Attributes.KNOCKBACK_RESISTANCE, Attributes.JUMP_STRENGTH, Attributes.SCALE,
            Attributes.NAME_TAG_DISTANCE, Attributes.BELOW_NAME_DISTANCE);
    private static final AttributeSupplier LIVING = new AttributeSupplier(ANY_LIVING);
    private static final AttributeSupplier PLAYER = new AttributeSupplier(Sets.union(ANY_LIVING, Set.of(Attributes.LUCK,
            Attributes.ATTACK_SPEED, Attributes.BLOCK_BREAK_SPEED, Attributes.BLOCK_INTERACTION_RANGE,
            Attributes.ENTITY_INTERACTION_RANGE, Attributes.MINING_EFFICIENCY, Attributes.SUBMERGED_MINING_SPEED,
            Attributes.SWEEPING_DAMAGE_RATIO)));
    private static final AttributeSupplier EMPTY = new AttributeSupplier(Set.of());

    public static AttributeSupplier getSupplier(EntityType<?> type) {
        // Every living non-player type shares one set here; the game keeps a separate supplier for
        // each type.
        return !hasSupplier(type) ? EMPTY : type == EntityTypes.PLAYER ? PLAYER : LIVING;
    }

    public static boolean hasSupplier(EntityType<?> type) {
        return LivingEntity.class.isAssignableFrom(type.getBaseClass());
    }
}
