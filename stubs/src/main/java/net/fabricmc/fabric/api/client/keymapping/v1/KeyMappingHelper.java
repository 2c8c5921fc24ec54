// Stand-in for Fabric Loader / Fabric API (not served here): only what the mod uses.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private static final List<KeyMapping> REGISTERED = new CopyOnWriteArrayList<>();

    private KeyMappingHelper() {
    }

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        // Fabric throws on a mapping registered twice or under a name already taken, while this
        // stub never checks.
        REGISTERED.add(mapping);
        return mapping;
    }
}
