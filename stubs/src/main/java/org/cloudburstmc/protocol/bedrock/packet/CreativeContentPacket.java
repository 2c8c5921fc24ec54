// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import java.util.ArrayList;
import java.util.List;
import org.cloudburstmc.protocol.bedrock.data.inventory.CreativeItemData;
import org.cloudburstmc.protocol.bedrock.data.inventory.CreativeItemGroup;

/**
 * Packets here compare by identity, as no equals or hashCode is defined, unlike the library class,
 * which compares fields.
 */
public class CreativeContentPacket implements BedrockPacket {
    private List<CreativeItemGroup> groups = new ArrayList<>();
    private List<CreativeItemData> contents = new ArrayList<>();

    public List<CreativeItemGroup> getGroups() {
        return groups;
    }

    public void setGroups(List<CreativeItemGroup> groups) {
        this.groups = groups;
    }

    public List<CreativeItemData> getContents() {
        return contents;
    }

    public void setContents(List<CreativeItemData> contents) {
        this.contents = contents;
    }

    @Override
    public String toString() {
        return "CreativeContentPacket(groups=" + groups + ", contents=" + contents + ")";
    }
}
