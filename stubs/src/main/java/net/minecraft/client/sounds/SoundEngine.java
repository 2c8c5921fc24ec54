// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.sounds;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

public class SoundEngine {
    private final Map<SoundInstance, ChannelAccess.ChannelHandle> instanceToChannel = new HashMap<>();
    private final Map<SoundInstance, Integer> queuedSounds = new HashMap<>();
    private boolean loaded;

    private void loadLibrary() {
        loaded = false;
    }

    public PlayResult play(SoundInstance instance) {
        if (instance instanceof TickableSoundInstance tickable && tickable.isStopped()) return PlayResult.NOT_STARTED;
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
