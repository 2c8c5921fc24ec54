// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

public class Block extends BlockBehaviour {
    /** Every state of every registered block, numbered in registration order (air is 0). */
    public static final StateIds BLOCK_STATE_REGISTRY = new StateIds();

    protected final StateDefinition<Block, BlockState> stateDefinition;
    String name = "minecraft:unknown";
    boolean air;
    boolean collision = true;
    float destroyTime = 1.5F;

    public Block(Property<?>... properties) {
        this.stateDefinition = new StateDefinition<>(this, List.of(properties), BlockState::new);
    }

    public static int getId(BlockState state) {
        if (state == null) return 0;
        int id = BLOCK_STATE_REGISTRY.getId(state);
        return id == -1 ? 0 : id;
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }

    public final BlockState defaultBlockState() {
        return stateDefinition.any();
    }

    public Item asItem() {
        Item item = Item.BY_BLOCK.get(this);
        return item != null ? item : Items.AIR;
    }

    public String getDescriptionId() {
        return "block." + name.replace(':', '.');
    }

    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
    }

    public boolean isAirBlock() {
        return air;
    }

    public boolean hasCollision() {
        return collision;
    }

    public float getDestroyTime() {
        return destroyTime;
    }

    @Override
    public String toString() {
        return "Block{" + name + "}";
    }

    /** Numbers block states (getId / byId / size), as the game's state id map does. */
    public static final class StateIds implements Iterable<BlockState> {
        private final List<BlockState> byId = new ArrayList<>();
        private final Map<BlockState, Integer> ids = new IdentityHashMap<>();

        StateIds() {
        }

        private static void ensureLoaded() {
            // Loads Blocks, whose static fields register every state, so a lookup never sees an
            // empty map just because Blocks was not loaded yet; the game fills its map during
            // bootstrap instead.
            Blocks.bootstrap();
        }

        void add(BlockState state) {
            ids.put(state, byId.size());
            byId.add(state);
        }

        public int getId(BlockState state) {
            ensureLoaded();
            Integer id = ids.get(state);
            return id == null ? -1 : id;
        }

        public BlockState byId(int id) {
            ensureLoaded();
            return id >= 0 && id < byId.size() ? byId.get(id) : null;
        }

        public int size() {
            ensureLoaded();
            return byId.size();
        }

        @Override
        public Iterator<BlockState> iterator() {
            ensureLoaded();
            return byId.iterator();
        }
    }
}
