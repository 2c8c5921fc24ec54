// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final SoundEngine soundEngine = new SoundEngine();

    public SoundEngine.PlayResult play(SoundInstance instance) {
        return soundEngine.play(instance);
    }

    public void playDelayed(SoundInstance instance, int delay) {
        soundEngine.queueTickingSound(instance, delay);
    }

    public void stop(SoundInstance instance) {
        soundEngine.stop(instance);
    }

    public boolean isActive(SoundInstance instance) {
        return soundEngine.isActive(instance);
    }
}
