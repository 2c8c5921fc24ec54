// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.sounds;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface FiniteAudioStream extends AudioStream {
    ByteBuffer readAll() throws IOException;
}
