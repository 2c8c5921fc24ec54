// Stand-in for the Minecraft 26.x client libraries (not served here): only what the mod uses.
package com.mojang.authlib.minecraft;

/** The textures of a profile; null when it has none. */
public record MinecraftProfileTextures(MinecraftProfileTexture skin) {
}
