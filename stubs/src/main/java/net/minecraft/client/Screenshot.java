// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import java.util.function.Consumer;

public final class Screenshot {
    private Screenshot() {
    }

    public static void takeScreenshot(RenderTarget target, Consumer<NativeImage> callback) {
        // This stub hands the callback a blank image sized to the target, at least 1 by 1, rather
        // than the target's pixels as Minecraft does.
        callback.accept(new NativeImage(Math.max(1, target.width), Math.max(1, target.height), false));
    }
}
