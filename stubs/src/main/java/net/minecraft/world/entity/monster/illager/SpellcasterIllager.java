// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.monster.illager;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.raid.Raider;

public abstract class SpellcasterIllager extends Raider {
    private static final EntityDataAccessor<Byte> DATA_SPELL_CASTING_ID = defineId(SpellcasterIllager.class);
}
