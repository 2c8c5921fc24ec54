// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.inventory.crafting;

public enum CraftingDataType {
    SHAPELESS, SHAPED, FURNACE, FURNACE_DATA, MULTI, SHULKER_BOX, SHAPELESS_CHEMISTRY, SHAPED_CHEMISTRY,
    SMITHING_TRANSFORM, SMITHING_TRIM
}
