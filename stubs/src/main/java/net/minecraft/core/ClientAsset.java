// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public interface ClientAsset {
    Identifier id();

    record ResourceTexture(Identifier id, Identifier texturePath) implements ClientAsset {
    }
}
