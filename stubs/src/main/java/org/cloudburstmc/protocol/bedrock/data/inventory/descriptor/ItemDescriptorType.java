// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.inventory.descriptor;

public enum ItemDescriptorType {
    INVALID, DEFAULT, MOLANG, ITEM_TAG, DEFERRED, COMPLEX_ALIAS
}
