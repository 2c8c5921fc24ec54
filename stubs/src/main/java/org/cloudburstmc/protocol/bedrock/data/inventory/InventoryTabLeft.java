// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.inventory;

public enum InventoryTabLeft {
    NONE, RECIPE_CONSTRUCTION, RECIPE_EQUIPMENT, RECIPE_ITEMS, RECIPE_NATURE, RECIPE_SEARCH, SURVIVAL
}
