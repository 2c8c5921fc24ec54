package dev.talrorix.translate.world.chunk;

/**
 * The vertical extent of a dimension on both sides. Bedrock's height is an absolute
 * {@code (minY, height)} range; Java's is the same thing in blocks, read here as
 * {@code (minSection, sectionCount)}.
 */
public record DimensionInfo(
        int bedrockId,
        int bedrockMinY, int bedrockHeight,
        int javaMinY, int javaHeight,
        boolean hasSkyLight) {

    /**
     * Arithmetic shift floors toward negative infinity, so -64 becomes section -4. Heights are
     * taken as multiples of 16, and any remainder is dropped.
     */
    public int bedrockMinSection() { return bedrockMinY >> 4; }

    public int bedrockSections() { return bedrockHeight >> 4; }

    public int javaMinSection() { return javaMinY >> 4; }

    public int javaSections() { return javaHeight >> 4; }

    /** The storage slot for a section Y, or {@code -1} when it lies outside Bedrock's range. */
    public int bedrockIndex(int sectionY) {
        // Example: in the Overworld, section -4 is slot 0 and section 19 is slot 23.
        int i = sectionY - bedrockMinSection();
        return i >= 0 && i < bedrockSections() ? i : -1;
    }

    public static int defaultBedrockMinY(int dimensionId) {
        return dimensionId == 0 ? -64 : 0;
    }

    public static int defaultBedrockHeight(int dimensionId) {
        return switch (dimensionId) {
            case 1 -> 128;   // Nether: 0..127
            case 2 -> 256;   // End: 0..255
            default -> 384;  // Overworld: -64..319
        };
    }
}
