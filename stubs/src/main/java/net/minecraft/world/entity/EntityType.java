// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity;

import net.minecraft.resources.Identifier;

public class EntityType<T extends Entity> {
    private final Identifier key;
    private final Class<T> baseClass;
    /**
     * Every type is 0.6 by 1.8 here; Minecraft gives each type its own size.
     */
    private final EntityDimensions dimensions = EntityDimensions.fixed(0.6f, 1.8f);

    EntityType(Identifier key, Class<T> baseClass) {
        this.key = key;
        this.baseClass = baseClass;
    }

    public static Identifier getKey(EntityType<?> type) { return type.key; }

    public Class<T> getBaseClass() { return baseClass; }

    public String getDescriptionId() { return "entity." + key.getNamespace() + "." + key.getPath(); }

    public EntityDimensions getDimensions() { return dimensions; }

    @Override
    public String toString() { return key.toString(); }
}
