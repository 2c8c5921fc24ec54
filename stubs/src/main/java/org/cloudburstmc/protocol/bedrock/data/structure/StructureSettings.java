// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.structure;

import org.cloudburstmc.math.vector.Vector3f;
import org.cloudburstmc.math.vector.Vector3i;

public class StructureSettings {
    private final String paletteName;
    private final boolean ignoringEntities;
    private final boolean ignoringBlocks;
    private final boolean nonTickingPlayersAndTickingAreasEnabled;
    private final Vector3i size;
    private final Vector3i offset;
    private final long lastEditedByEntityId;
    private final StructureRotation rotation;
    private final StructureMirror mirror;
    private final StructureAnimationMode animationMode;
    private final float animationSeconds;
    private final float integrityValue;
    private final int integritySeed;
    private final Vector3f pivot;

    public StructureSettings(String paletteName, boolean ignoringEntities, boolean ignoringBlocks, boolean nonTickingPlayersAndTickingAreasEnabled, Vector3i size, Vector3i offset, long lastEditedByEntityId, StructureRotation rotation, StructureMirror mirror, StructureAnimationMode animationMode, float animationSeconds, float integrityValue, int integritySeed, Vector3f pivot) {
        this.paletteName = paletteName;
        this.ignoringEntities = ignoringEntities;
        this.ignoringBlocks = ignoringBlocks;
        this.nonTickingPlayersAndTickingAreasEnabled = nonTickingPlayersAndTickingAreasEnabled;
        this.size = size;
        this.offset = offset;
        this.lastEditedByEntityId = lastEditedByEntityId;
        this.rotation = rotation;
        this.mirror = mirror;
        this.animationMode = animationMode;
        this.animationSeconds = animationSeconds;
        this.integrityValue = integrityValue;
        this.integritySeed = integritySeed;
        this.pivot = pivot;
    }

    public String getPaletteName() {
        return paletteName;
    }

    public boolean isIgnoringEntities() {
        return ignoringEntities;
    }

    public boolean isIgnoringBlocks() {
        return ignoringBlocks;
    }

    public boolean isNonTickingPlayersAndTickingAreasEnabled() {
        return nonTickingPlayersAndTickingAreasEnabled;
    }

    public Vector3i getSize() {
        return size;
    }

    public Vector3i getOffset() {
        return offset;
    }

    public long getLastEditedByEntityId() {
        return lastEditedByEntityId;
    }

    public StructureRotation getRotation() {
        return rotation;
    }

    public StructureMirror getMirror() {
        return mirror;
    }

    public StructureAnimationMode getAnimationMode() {
        return animationMode;
    }

    public float getAnimationSeconds() {
        return animationSeconds;
    }

    public float getIntegrityValue() {
        return integrityValue;
    }

    public int getIntegritySeed() {
        return integritySeed;
    }

    public Vector3f getPivot() {
        return pivot;
    }
}
