// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.tags;

import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;

public final class EnchantmentTags {
    public static final TagKey<Enchantment> CURSE =
            TagKey.create(Registries.ENCHANTMENT, Identifier.withDefaultNamespace("curse"));

    private EnchantmentTags() {
    }
}
