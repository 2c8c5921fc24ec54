// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.level.block.state.properties;

public enum NoteBlockInstrument {
    HARP(true), BASEDRUM(true), SNARE(true), HAT(true), BASS(true), FLUTE(true), BELL(true), GUITAR(true),
    CHIME(true), XYLOPHONE(true), IRON_XYLOPHONE(true), COW_BELL(true), DIDGERIDOO(true), BIT(true), BANJO(true),
    PLING(true), ZOMBIE(false), SKELETON(false), CREEPER(false), DRAGON(false), WITHER_SKELETON(false),
    PIGLIN(false), CUSTOM_HEAD(false);

    private final boolean belowNoteBlock;

    NoteBlockInstrument(boolean belowNoteBlock) {
        this.belowNoteBlock = belowNoteBlock;
    }

    /** Head instruments play when placed on top of the note block, not below it. */
    public boolean worksAboveNoteBlock() {
        return !belowNoteBlock;
    }
}
