// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import java.util.EnumSet;
import java.util.Set;
import org.cloudburstmc.protocol.bedrock.data.PlayerArmorDamageFlag;

/**
 * No equals or hashCode, so equality is by identity, unlike the library's field-based Lombok
 * equality.
 */
public class PlayerArmorDamagePacket implements BedrockPacket {
    private Set<PlayerArmorDamageFlag> flags = EnumSet.noneOf(PlayerArmorDamageFlag.class);
    private int[] damage = new int[5];

    public Set<PlayerArmorDamageFlag> getFlags() {
        return flags;
    }

    public void setFlags(Set<PlayerArmorDamageFlag> flags) {
        this.flags = flags;
    }

    public int[] getDamage() {
        return damage;
    }

    public void setDamage(int[] damage) {
        this.damage = damage;
    }

    @Override
    public String toString() {
        // Leaves out the damage array, while the library's generated toString lists every field.
        return "PlayerArmorDamagePacket(flags=" + flags + ")";
    }
}
