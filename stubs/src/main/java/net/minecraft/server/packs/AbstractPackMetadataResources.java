// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.server.packs;

public abstract class AbstractPackMetadataResources implements PackMetadataResources {
    private final PackLocationInfo location;

    protected AbstractPackMetadataResources(PackLocationInfo location) {
        this.location = location;
    }

    @Override
    public PackLocationInfo location() {
        return location;
    }
}
