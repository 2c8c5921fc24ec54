// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.sounds;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

public class SoundEngine {
    private final Map<SoundInstance, ChannelAccess.ChannelHandle> instanceToChannel = new HashMap<>();
    private final Map<SoundInstance, Integer> queuedSounds = new HashMap<>();
    private final SoundBufferLibrary soundBuffers = new SoundBufferLibrary(location -> Optional.empty());
    private boolean loaded;

    private void loadLibrary() {
        loaded = false;
    }

    /**
     * Plays nothing: except for a stopped tickable, every instance gets an empty channel and
     * STARTED_SILENTLY; the game resolves the sound and opens a real channel.
     */
    public PlayResult play(SoundInstance instance) {
        if (instance instanceof TickableSoundInstance tickable && tickable.isStopped()) return PlayResult.NOT_STARTED;
        Sound sound = instance.getSound();
        if (sound != null && sound.shouldStream()) soundBuffers.getStream(sound.getLocation(), instance.isLooping());
        instanceToChannel.put(instance, new ChannelAccess().new ChannelHandle(null));
        return PlayResult.STARTED_SILENTLY;
    }

    public void queueTickingSound(SoundInstance instance, int delay) {
        queuedSounds.put(instance, delay);
    }

    public void stop(SoundInstance instance) {
        instanceToChannel.remove(instance);
        queuedSounds.remove(instance);
    }

    public boolean isActive(SoundInstance instance) {
        return instanceToChannel.containsKey(instance);
    }

    public enum PlayResult {
        STARTED, STARTED_SILENTLY, NOT_STARTED
    }
}
