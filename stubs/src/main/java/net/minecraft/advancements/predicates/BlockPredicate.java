// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.advancements.predicates;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.world.level.block.Block;

public record BlockPredicate(Optional<HolderSet<Block>> blocks) {
    public static final class Builder {
        private HolderSet<Block> blocks;

        private Builder() {
        }

        public static Builder block() {
            return new Builder();
        }

        public Builder of(Registry<Block> registry, Collection<Block> blocks) {
            List<Holder<Block>> holders = new ArrayList<>();
            for (Block block : blocks) holders.add(registry.wrapAsHolder(block));
            this.blocks = HolderSet.direct(holders);
            return this;
        }

        public BlockPredicate build() {
            return new BlockPredicate(Optional.ofNullable(blocks));
        }
    }
}
