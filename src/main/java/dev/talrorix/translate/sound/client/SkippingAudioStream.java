/*
 * Starts a decoded audio stream at a time offset: the constructor turns seconds into a whole-frame
 * byte count, skipNow reads and discards inner chunks until that count is spent, and the unread
 * tail of the last chunk is kept in pending so the next read returns it before reading inner
 * again.
 */
package dev.talrorix.translate.sound.client;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;

/** Wraps an {@link AudioStream} and skips the first {@link #skip} bytes before yielding audio. */
final class SkippingAudioStream implements AudioStream {
  private static final int CHUNK = 64 * 1024;

  private final AudioStream inner;
  private long skip;
  private ByteBuffer pending;

  SkippingAudioStream(AudioStream inner, float seconds) {
    this.inner = inner;
    AudioFormat format = inner.getFormat();
    int frame = Math.max(1, format.getFrameSize());
    // Example: 1.5 s at 44100 frames/s with 4-byte frames gives floor(66150) * 4 = 264600 bytes,
    // so the cut lands on a frame boundary.
    this.skip = (long) Math.max(0, Math.floor(seconds * format.getFrameRate())) * frame;
  }

  /** Consumes the skip now (dropping read data) so the first audio read after build is real. */
  SkippingAudioStream skipNow() throws IOException {
    while (skip > 0) {
      ByteBuffer buffer = inner.read(CHUNK);
      // End of stream before the skip is spent ends skipping, and that null or empty buffer is
      // returned by the next read.
      if (buffer == null || !buffer.hasRemaining()) {
        skip = 0;
        pending = buffer;
        break;
      }
      int remaining = buffer.remaining();
      if (remaining <= skip) {
        skip -= remaining;
      } else {
        // The cast cannot overflow, because skip is below remaining, which is an int.
        buffer.position(buffer.position() + (int) skip);
        skip = 0;
        pending = buffer;
      }
    }
    return this;
  }

  @Override
  public AudioFormat getFormat() {
    return inner.getFormat();
  }

  @Override
  public ByteBuffer read(int expectedSize) throws IOException {
    if (skip > 0) {
      skipNow();
    }
    // The pending tail is returned whole, whatever expectedSize asks for.
    ByteBuffer buffer = pending;
    if (buffer != null) {
      pending = null;
      return buffer;
    }
    return inner.read(expectedSize);
  }

  @Override
  public void close() throws IOException {
    inner.close();
  }
}
