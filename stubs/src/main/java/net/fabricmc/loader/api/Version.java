// Stand-in for Fabric Loader / Fabric API (not served here): only what the mod uses.
package net.fabricmc.loader.api;

/** A mod version as written in fabric.mod.json. */
public final class Version {
    private final String text;

    public Version(String text) {
        this.text = text;
    }

    /**
     * Versions do not compare here, while Fabric's Version is Comparable.
     */
    public String getFriendlyString() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
