// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.definitions;

import org.cloudburstmc.protocol.bedrock.data.inventory.ItemVersion;
import org.cloudburstmc.protocol.common.NamedDefinition;
import org.cloudburstmc.nbt.NbtMap;

public interface ItemDefinition extends NamedDefinition {
    ItemDefinition AIR = new SimpleItemDefinition("minecraft:air", 0, false);

    boolean isComponentBased();

    default ItemVersion getVersion() {
        return ItemVersion.LEGACY;
    }

    default NbtMap getComponentData() {
        return null;
    }
}
