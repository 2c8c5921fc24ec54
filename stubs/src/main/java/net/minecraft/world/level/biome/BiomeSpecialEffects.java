// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.level.biome;

import java.util.Optional;

public record BiomeSpecialEffects(int waterColor, Optional<Integer> foliageColorOverride,
        Optional<Integer> grassColorOverride, GrassColorModifier grassColorModifier) {
    public enum GrassColorModifier {
        NONE, DARK_FOREST, SWAMP
    }

    public static class Builder {
        private int waterColor;
        private Optional<Integer> foliageColorOverride = Optional.empty();
        private Optional<Integer> grassColorOverride = Optional.empty();
        private GrassColorModifier grassColorModifier = GrassColorModifier.NONE;

        public Builder waterColor(int color) {
            this.waterColor = color;
            return this;
        }

        public Builder foliageColorOverride(int color) {
            this.foliageColorOverride = Optional.of(color);
            return this;
        }

        public Builder grassColorOverride(int color) {
            this.grassColorOverride = Optional.of(color);
            return this;
        }

        public Builder grassColorModifier(GrassColorModifier modifier) {
            this.grassColorModifier = modifier;
            return this;
        }

        public BiomeSpecialEffects build() {
            // Nothing is checked here, so an unset water colour gives 0; the game's builder throws
            // when the water colour was never set.
            return new BiomeSpecialEffects(waterColor, foliageColorOverride, grassColorOverride, grassColorModifier);
        }
    }
}
