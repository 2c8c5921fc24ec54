// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.sounds;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import javax.sound.sampled.AudioFormat;

public class LoopingAudioStream implements AudioStream {
    private final AudioStreamProvider provider;
    private final BufferedInputStream bufferedInputStream;
    private AudioStream stream;

    public LoopingAudioStream(AudioStreamProvider provider, InputStream input) throws IOException {
        this.provider = provider;
        this.bufferedInputStream = new BufferedInputStream(input);
        this.bufferedInputStream.mark(Integer.MAX_VALUE);
        this.stream = provider.create(new NoCloseInputStream(bufferedInputStream));
    }

    @Override
    public AudioFormat getFormat() {
        return stream.getFormat();
    }

    @Override
    public ByteBuffer read(int expectedSize) throws IOException {
        ByteBuffer buffer = stream.read(expectedSize);
        if (!buffer.hasRemaining()) {
            stream.close();
            bufferedInputStream.reset();
            stream = provider.create(new NoCloseInputStream(bufferedInputStream));
            buffer = stream.read(expectedSize);
        }
        return buffer;
    }

    @Override
    public void close() throws IOException {
        stream.close();
        bufferedInputStream.close();
    }

    @FunctionalInterface
    public interface AudioStreamProvider {
        AudioStream create(InputStream input) throws IOException;
    }

    private static final class NoCloseInputStream extends java.io.FilterInputStream {
        NoCloseInputStream(InputStream input) {
            super(input);
        }

        @Override
        public void close() {
        }
    }
}
