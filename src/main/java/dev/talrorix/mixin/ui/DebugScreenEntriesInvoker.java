/*
 * Static invoker that calls DebugScreenEntries' register with an id and entry, returning the
 * Identifier it gives back.
 */
package dev.talrorix.mixin.ui;

import net.minecraft.client.gui.components.debug.DebugScreenEntries;
import net.minecraft.client.gui.components.debug.DebugScreenEntry;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(DebugScreenEntries.class)
public interface DebugScreenEntriesInvoker {
    @Invoker(value = "register")
    static Identifier talrorix$register(Identifier id, DebugScreenEntry entry) {
        // Mixin replaces this body when applied.
        throw new AssertionError();
    }
}
