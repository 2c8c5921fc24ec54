// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.sounds;

import it.unimi.dsi.fastutil.floats.FloatArrayList;
import it.unimi.dsi.fastutil.floats.FloatConsumer;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public interface FloatSampleSource extends FiniteAudioStream {
    boolean readChunk(FloatConsumer output) throws IOException;

    @Override
    default ByteBuffer read(int expectedSize) throws IOException {
        FloatArrayList samples = new FloatArrayList();
        while (samples.size() * 2 < expectedSize && readChunk(samples::add)) {
        }
        return toPcm(samples);
    }

    @Override
    default ByteBuffer readAll() throws IOException {
        FloatArrayList samples = new FloatArrayList();
        while (readChunk(samples::add)) {
        }
        return toPcm(samples);
    }

    private static ByteBuffer toPcm(FloatArrayList samples) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(samples.size() * 2).order(ByteOrder.nativeOrder());
        for (int i = 0; i < samples.size(); i++) {
            float sample = Math.max(-1.0F, Math.min(1.0F, samples.getFloat(i)));
            buffer.putShort((short) (sample * 32767.0F));
        }
        return buffer.flip();
    }
}
