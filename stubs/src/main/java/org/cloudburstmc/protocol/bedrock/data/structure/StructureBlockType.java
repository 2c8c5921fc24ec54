// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.structure;

public enum StructureBlockType {
    DATA, SAVE, LOAD, CORNER, INVALID, EXPORT
}
