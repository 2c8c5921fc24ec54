/*
 * Loads sounds from the talrorix namespace under sounds/bs/, either decoded whole into a
 * SoundBuffer or handed out as an AudioStream. WAV or Ogg Vorbis is chosen by reading the first
 * twelve bytes. Open and decode failures bump a debug counter and are rethrown unchecked as
 * CompletionException.
 */
package dev.talrorix.translate.pack.client;

import com.mojang.blaze3d.audio.SoundBuffer;

import dev.talrorix.debug.DebugStats;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.concurrent.CompletionException;

import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.FiniteAudioStream;
import net.minecraft.client.sounds.JOrbisAudioStream;
import net.minecraft.client.sounds.LoopingAudioStream;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceProvider;

/** Reads pack sounds, WAV or Ogg Vorbis, as whole buffers or streams. */
public final class PackAudio {
    /**
     * Only talrorix-namespace paths under this prefix are read here.
     */
    private static final String PREFIX = "sounds/bs/";

    private PackAudio() {}

    /**
     * A null location returns false instead of throwing.
     */
    public static boolean handles(final Identifier location) {
        return location != null && location.getNamespace().equals("talrorix")
            && location.getPath().startsWith(PREFIX);
    }

    public static SoundBuffer buffer(final ResourceProvider resources, final Identifier location) {
        // Try-with-resources closes both the decoder and the underlying stream once readAll has
        // produced the samples.
        try (final InputStream in = resources.open(location);
             final FiniteAudioStream audio = decoder(in)) {
            return new SoundBuffer(audio.readAll(), audio.getFormat());
        } catch (final IOException e) {
            DebugStats.inc("pack.sounds.decodeFailed");
            throw new CompletionException(e);
        }
    }

    public static AudioStream stream(final ResourceProvider resources, final Identifier location, final boolean looping) {
        try {
            // This stream is not closed here, because the returned AudioStream owns it; the
            // looping case passes the decoder method itself rather than an already built decoder.
            final InputStream in = resources.open(location);
            return looping
                ? new LoopingAudioStream(PackAudio::decoder, in)
                : decoder(in);
        } catch (final IOException e) {
            DebugStats.inc("pack.sounds.decodeFailed");
            throw new CompletionException(e);
        }
    }

    /** Decodes WAV when the header says so, otherwise Ogg Vorbis. */
    public static FiniteAudioStream decoder(final InputStream in) throws IOException {
        // The pushback buffer holds exactly the twelve peeked bytes, so the decoder still reads
        // the data from its very first byte.
        final PushbackInputStream head = new PushbackInputStream(in, 12);
        // On input shorter than twelve bytes, readNBytes returns fewer bytes and only those are
        // pushed back.
        final byte[] magic = head.readNBytes(12);
        head.unread(magic);
        if (WavAudioStream.isWav(magic)) {
            DebugStats.inc("pack.sounds.wav");
            return new WavAudioStream(head);
        }
        // Anything not recognised as WAV is read as Ogg Vorbis.
        return new JOrbisAudioStream(head);
    }
}
