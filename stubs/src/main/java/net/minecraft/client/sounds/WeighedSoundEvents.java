// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.Sound;
import org.jspecify.annotations.Nullable;

public class WeighedSoundEvents {
    private final List<Sound> list = new ArrayList<>();

    /**
     * Always null; the game picks one by weight.
     */
    public @Nullable Sound getSound() {
        return list.isEmpty() ? null : list.getFirst();
    }
}
