// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.decoration;

import java.util.Optional;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.item.component.ResolvableProfile;

public class Mannequin extends Avatar {
    private static final EntityDataAccessor<ResolvableProfile> DATA_PROFILE = defineId(Mannequin.class);
    private static final EntityDataAccessor<Boolean> DATA_IMMOVABLE = defineId(Mannequin.class);
    private static final EntityDataAccessor<Optional<Component>> DATA_DESCRIPTION = defineId(Mannequin.class);
}
