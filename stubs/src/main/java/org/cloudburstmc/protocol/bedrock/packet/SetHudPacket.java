// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import java.util.ArrayList;
import java.util.List;
import org.cloudburstmc.protocol.bedrock.data.HudElement;
import org.cloudburstmc.protocol.bedrock.data.HudVisibility;

/**
 * Uses identity equality, unlike the library's field-by-field equals.
 */
public class SetHudPacket implements BedrockPacket {
    private List<HudElement> elements = new ArrayList<>();
    private HudVisibility visibility;

    public List<HudElement> getElements() {
        return elements;
    }

    public void setElements(List<HudElement> elements) {
        this.elements = elements;
    }

    public HudVisibility getVisibility() {
        return visibility;
    }

    public void setVisibility(HudVisibility visibility) {
        this.visibility = visibility;
    }

    @Override
    public String toString() {
        return "SetHudPacket(elements=" + elements + ", visibility=" + visibility + ")";
    }
}
