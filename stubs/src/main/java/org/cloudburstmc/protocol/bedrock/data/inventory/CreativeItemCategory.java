// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.inventory;

public enum CreativeItemCategory {
    ALL, CONSTRUCTION, NATURE, EQUIPMENT, ITEMS, ITEM_COMMAND_ONLY, UNDEFINED
}
