// Stand-in for the Minecraft 26.x client libraries (not served here): only what the mod uses.
package com.mojang.blaze3d;

import java.net.URI;

public final class Blaze3D {
    private Blaze3D() {
    }

    /**
     * The body is empty in this stub, so nothing is opened; the client's Blaze3D opens the given
     * URI.
     */
    public static void openUri(URI uri) {
    }
}
