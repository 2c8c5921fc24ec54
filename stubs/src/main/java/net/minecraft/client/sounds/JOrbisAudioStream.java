// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.sounds;

import it.unimi.dsi.fastutil.floats.FloatConsumer;
import java.io.IOException;
import java.io.InputStream;
import javax.sound.sampled.AudioFormat;

public class JOrbisAudioStream implements FloatSampleSource {
    private final InputStream input;

    /**
     * Always throws here; the game's constructor reads the Ogg Vorbis headers.
     */
    public JOrbisAudioStream(InputStream input) throws IOException {
        this.input = input;
        throw new IOException("Ogg Vorbis decoding is not available");
    }

    @Override
    public AudioFormat getFormat() {
        return new AudioFormat(44100.0F, 16, 1, true, false);
    }

    @Override
    public boolean readChunk(FloatConsumer output) {
        return false;
    }

    @Override
    public void close() throws IOException {
        input.close();
    }
}
