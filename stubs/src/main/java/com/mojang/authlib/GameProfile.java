// Stand-in for the Minecraft 26.x client libraries (not served here): only what the mod uses.
package com.mojang.authlib;

import java.util.UUID;

/** A player's id and name. */
public record GameProfile(UUID id, String name) {
}
