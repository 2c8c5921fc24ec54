// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public class Attributes {
    public static final Holder<Attribute> ATTACK_SPEED = register();
    public static final Holder<Attribute> BELOW_NAME_DISTANCE = register();
    public static final Holder<Attribute> BLOCK_BREAK_SPEED = register();
    public static final Holder<Attribute> BLOCK_INTERACTION_RANGE = register();
    public static final Holder<Attribute> ENTITY_INTERACTION_RANGE = register();
    public static final Holder<Attribute> JUMP_STRENGTH = register();
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = register();
    public static final Holder<Attribute> LUCK = register();
    public static final Holder<Attribute> MAX_ABSORPTION = register();
    public static final Holder<Attribute> MAX_HEALTH = register();
    public static final Holder<Attribute> MINING_EFFICIENCY = register();
    public static final Holder<Attribute> MOVEMENT_SPEED = register();
    public static final Holder<Attribute> NAME_TAG_DISTANCE = register();
    public static final Holder<Attribute> SCALE = register();
    public static final Holder<Attribute> SUBMERGED_MINING_SPEED = register();
    public static final Holder<Attribute> SWEEPING_DAMAGE_RATIO = register();

    /**
     * Unregistered direct holders with no id or default value, unlike the game's registered
     * attributes.
     */
    private static Holder<Attribute> register() {
        return Holder.direct(new Attribute());
    }
}
