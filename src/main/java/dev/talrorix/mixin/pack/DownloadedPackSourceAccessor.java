/*
 * One Mixin-generated getter that returns the ServerPackManager a DownloadedPackSource holds.
 */
package dev.talrorix.mixin.pack;

import net.minecraft.client.resources.server.DownloadedPackSource;
import net.minecraft.client.resources.server.ServerPackManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reaches the pack manager behind Minecraft's downloaded-pack source. */
@Mixin(DownloadedPackSource.class)
public interface DownloadedPackSourceAccessor {
    /**
     * The manager it returns can be cast to ServerPackManagerAccessor to read its prompt status.
     */
    @Accessor("manager")
    ServerPackManager talrorix$manager();
}
