package dev.talrorix.translate.sound;

import java.util.Map;

/**
 * The sounds configured for one event: a generic sound plus per-entity and per-block ones.
 */
public record EventSounds(
        ConfiguredSound generic,
        Map<String, ConfiguredSound> entities,
        Map<String, ConfiguredSound> blocks
) {
    public boolean isEmpty() {
        // Empty means there is no generic sound and neither map has entries. Both maps must be
        // non-null.
        return generic == null && entities.isEmpty() && blocks.isEmpty();
    }
}
