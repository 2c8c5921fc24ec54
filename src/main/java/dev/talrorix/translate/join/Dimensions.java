package dev.talrorix.translate.join;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.dimension.DimensionType;

import org.cloudburstmc.protocol.bedrock.data.definitions.DimensionDefinition;

/**
 * Bedrock's dimension ids are 0/1/2; ours are
 * {@link Level#OVERWORLD}/{@link Level#NETHER}/{@link Level#END}. This maps
 * between them, plus the ranges and types a Java login needs.
 */
public final class Dimensions {

    public static final int OVERWORLD = 0;
    public static final int NETHER = 1;
    public static final int END = 2;
    public static final ResourceKey<Level> LIMBO = ResourceKey.create(
            Registries.DIMENSION, Identifier.fromNamespaceAndPath("talrorix", "limbo"));

    /** Bounds a definition's range must fall within to be accepted. */
    static final int DEFINITION_MIN_Y = -512;
    static final int DEFINITION_MAX_Y = 512;

    private Dimensions() {}

    /** Normalize a wire dimension id; anything unknown is the overworld. */
    public static int normalize(final int bedrockDimension) {
        return switch (bedrockDimension) {
            // Only 1 and 2 are kept. Negative, larger and unknown ids all become 0.
            case NETHER, END -> bedrockDimension;
            default -> OVERWORLD;
        };
    }

    public static ResourceKey<Level> levelKey(final int bedrockDimension) {
        return switch (normalize(bedrockDimension)) {
            case NETHER -> Level.NETHER;
            case END -> Level.END;
            default -> Level.OVERWORLD;
        };
    }

    public static ResourceKey<DimensionType> typeKey(final int bedrockDimension) {
        return switch (normalize(bedrockDimension)) {
            case NETHER -> BuiltinDimensionTypes.NETHER;
            case END -> BuiltinDimensionTypes.END;
            default -> BuiltinDimensionTypes.OVERWORLD;
        };
    }

    /**
     * The dimension's sea level.
     */
    public static int seaLevel(final int bedrockDimension) {
        return switch (normalize(bedrockDimension)) {
            case NETHER -> 32;
            case END -> 0;
            default -> 63;
        };
    }

    /**
     * The Bedrock vertical range of a dimension as {@code {min, max}};
     * {@code legacyOverworld} selects the old flat {@code 0..256} overworld and is
     * ignored for other dimensions.
     */
    public static int[] bedrockRange(final int bedrockDimension, final boolean legacyOverworld) {
        return switch (normalize(bedrockDimension)) {
            case NETHER -> new int[] {0, 128};
            case END -> new int[] {0, 256};
            default -> legacyOverworld ? new int[] {0, 256} : new int[] {-64, 320};
        };
    }

    /**
     * {@code {min, height}} for Java's matching dimension.
     */
    public static int[] javaRange(final int bedrockDimension) {
        // The second value is a height, not a top: -64 plus 384 ends at 320, where the Bedrock
        // overworld ends.
        return switch (normalize(bedrockDimension)) {
            case NETHER, END -> new int[] {0, 256};
            default -> new int[] {-64, 384};
        };
    }

    /**
     * A definition's vertical range as {@code {min, max}}, or {@code null} when it is
     * empty or outside {@link #DEFINITION_MIN_Y}..{@link #DEFINITION_MAX_Y}.
     */
    public static int[] definitionRange(final DimensionDefinition definition) {
        final int min = definition.getMinimumHeight();
        final int max = definition.getMaximumHeight();
        // Both bounds are inclusive, so -512..512 is accepted. A range where max equals min is
        // rejected.
        if (max <= min || min < DEFINITION_MIN_Y || max > DEFINITION_MAX_Y) return null;
        return new int[] {min, max};
    }

    /**
     * Aligns a range to 16-block sections within {@code DimensionType}'s limits and
     * returns {@code {min, height}}, at least one section tall.
     */
    public static int[] javaCompatible(final int minY, final int maxY) {
        // floorDiv rounds toward negative infinity, so -1 aligns to -16, not 0, and 100 rounds up
        // to 112 for the max.
        final int alignedMin = Math.floorDiv(minY, 16) * 16;
        final int alignedMax = Math.floorDiv(maxY + 15, 16) * 16;
        // The limits are rounded inward so the aligned range never goes past DimensionType's own
        // bounds.
        final int floorLimit = Math.floorDiv(DimensionType.MIN_Y + 15, 16) * 16;
        final int ceilingLimit = Math.floorDiv(DimensionType.MAX_Y + 1, 16) * 16;
        final int clamped = Math.max(alignedMin, floorLimit);
        final int top = Math.min(alignedMax, ceilingLimit);
        // Clamping can leave top at or below min. The floor of 16 keeps one section, e.g. (-70,
        // 100) gives {-80, 192}.
        return new int[] {clamped, Math.max(top - clamped, 16) };
    }

    /**
     * Whether a version predates 1.18 (major 0, or 1 with a minor below 18).
     * {@code false} on a null, blank, wildcard or unparsable version.
     */
    public static boolean isLegacyHeight(final String vanillaVersion) {
        if (vanillaVersion == null || vanillaVersion.isBlank() || vanillaVersion.contains("*")) return false;
        final String[] parts = vanillaVersion.trim().split("\\.");
        try {
            final int major = Integer.parseInt(parts[0]);
            // "1" counts as 1.0 and is legacy. "1.17.1" is legacy, while "1.18" and "2.0" are not.
            // "1.17-pre" fails to parse and gives false.
            final int minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            return (major == 1 && minor < 18) || major == 0;
        } catch (final NumberFormatException e) {
            return false;
        }
    }

}
