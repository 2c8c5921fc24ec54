package dev.talrorix.translate.pack.client;

import it.unimi.dsi.fastutil.floats.FloatConsumer;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import net.minecraft.client.sounds.FloatSampleSource;

/**
 * A WAV file as a {@link FloatSampleSource}, streamed chunk by chunk -
 * the decoded PCM is never fully resident. The stream is converted to
 * 16-bit signed little-endian PCM at its own sample rate and channel
 * layout.
 */
public final class WavAudioStream implements FloatSampleSource {
    /** Reading stops after this many frames - it bounds decoder work
     *  against a header declaring an absurd length. This equals ten
     *  minutes of audio at 48 kHz. */
    static final long MAX_FRAMES = 28_800_000L;

    private final AudioInputStream stream;
    private final AudioFormat format;
    private final byte[] buffer = new byte[8192];
    private long frames;

    /**
     * @throws IOException the stream is not a readable WAV at all, is
     *                     not mono/stereo with a positive sample rate,
     *                     or its encoding cannot be converted to
     *                     16-bit PCM
     */
    public WavAudioStream(InputStream input) throws IOException {
        AudioInputStream source;
        try {
            // Detecting the file type needs mark/reset, so input without it is buffered first.
            source = AudioSystem.getAudioInputStream(input.markSupported()
                ? input : new BufferedInputStream(input));
        } catch (UnsupportedAudioFileException | IllegalArgumentException
                 e) {
            // Parse failures are rethrown as IOException, so callers handle a single exception
            // type.
            throw new IOException("Not a readable WAV file: "
                + e.getMessage(), e);
        }
        AudioFormat format = source.getFormat();
        int channels = format.getChannels();
        // Rejects any channel count other than 1 or 2, including an unspecified one (-1).
        if (channels < 1 || channels > 2
                || format.getSampleRate() <= 0) {
            source.close();
            throw new IOException("Unsupported WAV layout: " + format);
        }
        // One frame is 2 bytes per channel. Little-endian is required because readChunk assembles
        // samples low byte first.
        AudioFormat wanted = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
            format.getSampleRate(), 16, channels, channels * 2,
            format.getSampleRate(), false);
        try {
            // No converter is added when the source is already in the wanted format.
            this.stream = format.matches(wanted)
                ? source : AudioSystem.getAudioInputStream(wanted, source);
        } catch (IllegalArgumentException e) {
            // No conversion to 16-bit PCM is available for this encoding.
            source.close();
            throw new IOException(
                "Unsupported WAV encoding: " + format, e);
        }
        this.format = new AudioFormat(
            format.getSampleRate(), 16, channels, true, false);
    }

    public static boolean isWav(byte[] head) {
        return head != null && head.length >= 12
            && head[0] == 'R' && head[1] == 'I'
            && head[2] == 'F' && head[3] == 'F'
            && head[8] == 'W' && head[9] == 'A'
            && head[10] == 'V' && head[11] == 'E';
    }

    @Override
    public AudioFormat getFormat() {
        return format;
    }

    public boolean readChunk(FloatConsumer output) throws IOException {
        int frameBytes = format.getChannels() * 2;
        // The read is rounded down to whole frames. It is 8192 bytes for both mono (2-byte frames)
        // and stereo (4-byte frames).
        int want = buffer.length - buffer.length % frameBytes;
        int read = 0;
        // A single read may return fewer bytes than asked, so reading repeats until the chunk is
        // full or the stream ends.
        while (read < want) {
            int n = stream.read(buffer, read, want - read);
            if (n < 0) break;
            read += n;
        }
        // A trailing odd byte is dropped so no half sample is decoded.
        read -= read % 2;
        for (int i = 0; i < read; i += 2) {
            // The low byte is masked and the high byte keeps its sign. Bytes 00 80 give -32768,
            // which is -1.0. Bytes FF 7F give 32767, about 0.99997.
            short sample = (short) ((buffer[i] & 0xFF) | (buffer[i + 1] << 8));
            output.accept(sample / 32768.0f);
        }
        // A partial frame at the end of the stream is not counted.
        frames += read / frameBytes;
        // Returns false after a short read (end of stream) or once the cap is reached. The cap is
        // checked after each chunk, so up to one extra chunk past MAX_FRAMES can be delivered.
        return read == want && frames < MAX_FRAMES;
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }
}
