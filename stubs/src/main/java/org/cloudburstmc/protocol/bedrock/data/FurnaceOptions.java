// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data;

public class FurnaceOptions {
    private final FurnaceLeftTabIndex leftTabIndex;
    private final boolean filtering;
    private final FurnaceLayout layout;

    public FurnaceOptions(FurnaceLeftTabIndex leftTabIndex, boolean filtering, FurnaceLayout layout) {
        this.leftTabIndex = leftTabIndex;
        this.filtering = filtering;
        this.layout = layout;
    }

    public FurnaceLeftTabIndex getLeftTabIndex() {
        return leftTabIndex;
    }

    public boolean isFiltering() {
        return filtering;
    }

    public FurnaceLayout getLayout() {
        return layout;
    }

    public enum FurnaceLeftTabIndex {
        NONE, RECIPE_SEARCH, INVENTORY
    }

    public enum FurnaceLayout {
        NONE, DEFAULT, INVENTORY_ONLY
    }
}
