/*
 * Maps Bedrock integer game modes to Java GameType, falling back to the world default and then to
 * survival.
 */
package dev.talrorix.translate.player;

import net.minecraft.world.level.GameType;

public final class GameModes {

    public static final int SURVIVAL = 0;
    public static final int CREATIVE = 1;
    public static final int ADVENTURE = 2;
    public static final int DEFAULT = 5;
    public static final int SPECTATOR = 6;

    private GameModes() {
    }

    public static GameType toJava(int bedrock, int worldDefault) {
        int effective = resolve(bedrock, worldDefault);
        return switch (effective) {
            case CREATIVE -> GameType.CREATIVE;
            // Values 3 and 4 also map to adventure; anything else left after resolve is survival.
            case ADVENTURE, 3, 4 -> GameType.ADVENTURE;
            case SPECTATOR -> GameType.SPECTATOR;
            default -> GameType.SURVIVAL;
        };
    }

    /**
     * DEFAULT or out-of-range values take worldDefault, and survival if that fails too: resolve(5,
     * 1) gives 1, resolve(7, 5) gives 0.
     */
    public static int resolve(int bedrock, int worldDefault) {
        int effective = bedrock;
        if (effective == DEFAULT || effective < SURVIVAL || effective > SPECTATOR) {
            effective = worldDefault;
        }
        if (effective == DEFAULT || effective < SURVIVAL || effective > SPECTATOR) {
            effective = SURVIVAL;
        }
        return effective;
    }
}
