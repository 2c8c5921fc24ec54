// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import java.util.ArrayList;
import java.util.List;
import org.cloudburstmc.protocol.bedrock.data.inventory.EnchantOptionData;

/**
 * Packets compare by identity here; the library's Lombok equals compares fields.
 */
public class PlayerEnchantOptionsPacket implements BedrockPacket {
    private List<EnchantOptionData> options = new ArrayList<>();

    public List<EnchantOptionData> getOptions() {
        return options;
    }

    public void setOptions(List<EnchantOptionData> options) {
        this.options = options;
    }

    @Override
    public String toString() {
        return "PlayerEnchantOptionsPacket(options=" + options + ")";
    }
}
