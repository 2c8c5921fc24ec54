/*
 * Holds the fixed list of translator modules and builds one shared registry from them on first
 * request. Each module's register is called in list order, so handlers for the same packet type
 * are dispatched in that order.
 */
package dev.talrorix.translate;

import dev.talrorix.translate.chat.ChatModule;
import dev.talrorix.translate.command.CommandModule;
import dev.talrorix.translate.entity.EntityModule;
import dev.talrorix.translate.form.FormModule;
import dev.talrorix.translate.hud.HudModule;
import dev.talrorix.translate.interaction.InteractionModule;
import dev.talrorix.translate.inventory.InventoryModule;
import dev.talrorix.translate.join.JoinModule;
import dev.talrorix.translate.movement.MovementModule;
import dev.talrorix.translate.pack.PackModule;
import dev.talrorix.translate.player.PlayerModule;
import dev.talrorix.translate.sound.SoundModule;
import dev.talrorix.translate.world.WorldModule;

import java.util.List;

public final class Modules {
    private static final List<TranslatorModule> ALL = List.of(
            new JoinModule(),
            new WorldModule(),
            new PlayerModule(),
            new EntityModule(),
            new InventoryModule(),
            new InteractionModule(),
            new MovementModule(),
            new ChatModule(),
            new CommandModule(),
            new FormModule(),
            new HudModule(),
            new SoundModule(),
            new PackModule()
    );

    /**
     * This field is written only after every module has registered, and volatile makes the fully
     * filled registry visible to other threads.
     */
    private static volatile TranslatorRegistry registry;

    private Modules() {
    }

    public static List<TranslatorModule> all() {
        return ALL;
    }

    public static TranslatorRegistry registry() {
        TranslatorRegistry r = registry;
        if (r == null) {
            // The second read under the lock stops two racing callers from building two
            // registries. If a module's register throws, the field stays null and the next call
            // starts over with a new registry.
            synchronized (Modules.class) {
                r = registry;
                if (r == null) {
                    r = new TranslatorRegistry();
                    for (TranslatorModule module : ALL) {
                        module.register(r);
                    }
                    registry = r;
                }
            }
        }
        return r;
    }
}
