// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.server.packs.repository;

public record KnownPack(String namespace, String id, String version) {
}
