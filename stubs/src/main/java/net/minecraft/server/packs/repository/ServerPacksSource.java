// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.server.packs.repository;

import net.minecraft.server.packs.VanillaPackResources;

public final class ServerPacksSource {
    private ServerPacksSource() {
    }

    public static VanillaPackResources createVanillaPackSource() {
        return new VanillaPackResources();
    }

    public static PackRepository createVanillaTrustedRepository() {
        return new PackRepository(createVanillaPackSource().fullResources());
    }
}
