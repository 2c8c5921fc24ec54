package dev.talrorix.translate.join;

import net.minecraft.world.level.GameType;

/**
 * Maps Bedrock game types to Java ones.
 */
public final class GameTypes {

    private GameTypes() {}

    /**
     * Collapse Bedrock's viewer variants onto the Java type a client can hold. {@code player} wins; the level value is the fallback for a null player type or {@link org.cloudburstmc.protocol.bedrock.data.GameType#DEFAULT}.
     */
    public static net.minecraft.world.level.GameType toJava(final org.cloudburstmc.protocol.bedrock.data.GameType player,
                                                             final org.cloudburstmc.protocol.bedrock.data.GameType level) {
        // Only a player type of DEFAULT or null defers to the level. A level that is also DEFAULT
        // or null gives survival.
        final org.cloudburstmc.protocol.bedrock.data.GameType effective = player == null || player == org.cloudburstmc.protocol.bedrock.data.GameType.DEFAULT ? level : player;
        return toJava(effective);
    }

    /** Collapse a single Bedrock {@link org.cloudburstmc.protocol.bedrock.data.GameType} to the Java counterpart. */
    public static net.minecraft.world.level.GameType toJava(final org.cloudburstmc.protocol.bedrock.data.GameType type) {
        if (type == null) return net.minecraft.world.level.GameType.SURVIVAL;
        // There is no default branch, so every Bedrock game type must be listed here or this
        // switch stops compiling.
        return switch (type) {
            case SURVIVAL, DEFAULT -> net.minecraft.world.level.GameType.SURVIVAL;
            case CREATIVE -> net.minecraft.world.level.GameType.CREATIVE;
            case ADVENTURE, SURVIVAL_VIEWER -> net.minecraft.world.level.GameType.ADVENTURE;
            case SPECTATOR, CREATIVE_VIEWER -> net.minecraft.world.level.GameType.SPECTATOR;
        };
    }

    /** Same, by raw wire id; an out-of-range id is survival. */
    public static net.minecraft.world.level.GameType toJava(final int bedrockId,
                                                             final org.cloudburstmc.protocol.bedrock.data.GameType level) {
        final org.cloudburstmc.protocol.bedrock.data.GameType[] values = org.cloudburstmc.protocol.bedrock.data.GameType.values();
        // The id is used as an index into the enum's declaration order. An out-of-range id gives
        // survival without consulting the level.
        final org.cloudburstmc.protocol.bedrock.data.GameType type = bedrockId >= 0 && bedrockId < values.length ? values[bedrockId] : null;
        return type == null ? net.minecraft.world.level.GameType.SURVIVAL : toJava(type, level);
    }

}
