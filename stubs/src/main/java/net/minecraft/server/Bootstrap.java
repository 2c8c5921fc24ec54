// Stand-in for the Minecraft 26.x client (not served here): fills the built-in registries before anything reads them.
package net.minecraft.server;

/** The game's start-up step that loads every built-in entry into its registry, once. */
public final class Bootstrap {
    private static volatile boolean done;

    private Bootstrap() {
    }

    public static synchronized void bootStrap() {
        if (done) return;
        done = true;
        // Bootstrapping here only forces these classes to initialise, while the game's bootstrap
        // also freezes the built-in registries and wraps the standard output streams.
        for (String name : new String[] {"world.level.block.Blocks", "world.item.Items", "world.item.CreativeModeTabs",
                "world.entity.EntityTypes", "world.effect.MobEffects", "world.item.alchemy.Potions", "world.inventory.MenuType",
                "world.level.saveddata.maps.MapDecorationTypes", "core.particles.ParticleTypes", "sounds.SoundEvents"}) {
            try {
                Class.forName("net.minecraft." + name, true, Bootstrap.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
