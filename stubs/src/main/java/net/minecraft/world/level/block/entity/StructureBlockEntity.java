// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.level.block.entity;

public final class StructureBlockEntity {
    private StructureBlockEntity() {
    }

    public enum UpdateType {
        UPDATE_DATA, SAVE_AREA, LOAD_AREA, SCAN_AREA
    }
}
