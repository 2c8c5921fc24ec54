// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.inventory;

import org.cloudburstmc.protocol.bedrock.data.definitions.BlockDefinition;
import org.cloudburstmc.protocol.bedrock.data.definitions.ItemDefinition;
import org.cloudburstmc.nbt.NbtMap;
import java.util.*;

public class ItemData {
    private final ItemDefinition definition;
    private final int damage;
    private final int count;
    private final NbtMap tag;
    private final String[] canPlace;
    private final String[] canBreak;
    private final long blockingTicks;
    private final BlockDefinition blockDefinition;
    private final boolean usingNetId;
    private final int netId;

    public ItemData(ItemDefinition definition, int damage, int count, NbtMap tag, String[] canPlace, String[] canBreak, long blockingTicks, BlockDefinition blockDefinition, boolean usingNetId, int netId) {
        this.definition = definition;
        this.damage = damage;
        this.count = count;
        this.tag = tag;
        this.canPlace = canPlace;
        this.canBreak = canBreak;
        this.blockingTicks = blockingTicks;
        this.blockDefinition = blockDefinition;
        this.usingNetId = usingNetId;
        this.netId = netId;
    }

    public ItemDefinition getDefinition() {
        return definition;
    }

    public int getDamage() {
        return damage;
    }

    public int getCount() {
        return count;
    }

    public NbtMap getTag() {
        return tag;
    }

    public String[] getCanPlace() {
        return canPlace;
    }

    public String[] getCanBreak() {
        return canBreak;
    }

    public long getBlockingTicks() {
        return blockingTicks;
    }

    public BlockDefinition getBlockDefinition() {
        return blockDefinition;
    }

    public boolean isUsingNetId() {
        return usingNetId;
    }

    public int getNetId() {
        return netId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder b = new Builder();
        b.definition = definition;
        b.damage = damage;
        b.count = count;
        b.tag = tag;
        b.canPlace = canPlace;
        b.canBreak = canBreak;
        b.blockingTicks = blockingTicks;
        b.blockDefinition = blockDefinition;
        b.usingNetId = usingNetId;
        b.netId = netId;
        return b;
    }

    public static final class Builder {
        private ItemDefinition definition;
        private int damage;
        private int count;
        private NbtMap tag;
        private String[] canPlace = new String[0];
        private String[] canBreak = new String[0];
        private long blockingTicks;
        private BlockDefinition blockDefinition;
        private boolean usingNetId;
        private int netId;

        public Builder definition(ItemDefinition definition) {
            this.definition = definition;
            return this;
        }

        public Builder damage(int damage) {
            this.damage = damage;
            return this;
        }

        public Builder count(int count) {
            this.count = count;
            return this;
        }

        public Builder tag(NbtMap tag) {
            this.tag = tag;
            return this;
        }

        public Builder canPlace(String[] canPlace) {
            this.canPlace = canPlace;
            return this;
        }

        public Builder canBreak(String[] canBreak) {
            this.canBreak = canBreak;
            return this;
        }

        public Builder blockingTicks(long blockingTicks) {
            this.blockingTicks = blockingTicks;
            return this;
        }

        public Builder blockDefinition(BlockDefinition blockDefinition) {
            this.blockDefinition = blockDefinition;
            return this;
        }

        public Builder usingNetId(boolean usingNetId) {
            this.usingNetId = usingNetId;
            return this;
        }

        public Builder netId(int netId) {
            this.netId = netId;
            return this;
        }

        public ItemData build() {
            return new ItemData(definition, damage, count, tag, canPlace, canBreak, blockingTicks, blockDefinition, usingNetId, netId);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ItemData other)) return false;
        return Objects.deepEquals(definition, other.definition) && damage == other.damage && count == other.count && Objects.deepEquals(tag, other.tag) && Objects.deepEquals(canPlace, other.canPlace) && Objects.deepEquals(canBreak, other.canBreak) && blockingTicks == other.blockingTicks && Objects.deepEquals(blockDefinition, other.blockDefinition) && usingNetId == other.usingNetId && netId == other.netId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(definition, damage, count, tag, Arrays.hashCode(canPlace), Arrays.hashCode(canBreak), blockingTicks, blockDefinition, usingNetId, netId);
    }

    @Override
    public String toString() {
        return "ItemData(" + "definition=" + definition + ", " + "damage=" + damage + ", " + "count=" + count + ", " + "tag=" + tag + ", " + "canPlace=" + Arrays.toString(canPlace) + ", " + "canBreak=" + Arrays.toString(canBreak) + ", " + "blockingTicks=" + blockingTicks + ", " + "blockDefinition=" + blockDefinition + ", " + "usingNetId=" + usingNetId + ", " + "netId=" + netId + ")";
    }

    public static final ItemData AIR = new ItemData(ItemDefinition.AIR, 0, 0, null, new String[0], new String[0], 0L, null, false, 0);
}
