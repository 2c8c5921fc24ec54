// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.inventory;

public enum ItemUseType {
    UNKNOWN, EQUIP_ARMOR, EAT, ATTACK, CONSUME, THROW, SHOOT, PLACE,
    FILL_BOTTLE, FILL_BUCKET, POUR_BUCKET, USE_TOOL, INTERACT, RETRIEVED, DYED, TRADED,
    BRUSHING_COMPLETED, OPENED_VAULT
}
