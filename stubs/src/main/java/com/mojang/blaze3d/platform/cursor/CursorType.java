// Stand-in for the Minecraft 26.x client libraries (not served here): only what the mod uses.
package com.mojang.blaze3d.platform.cursor;

public record CursorType(String name) {
}
