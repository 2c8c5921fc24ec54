// Stand-in for the Minecraft 26.x client libraries (not served here): only what the mod uses.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public int width;
    public int height;
}
