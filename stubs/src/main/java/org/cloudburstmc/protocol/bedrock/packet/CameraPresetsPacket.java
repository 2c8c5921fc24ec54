// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import java.util.ArrayList;
import java.util.List;
import org.cloudburstmc.protocol.bedrock.data.camera.CameraPreset;

public class CameraPresetsPacket implements BedrockPacket {
    private List<CameraPreset> presets = new ArrayList<>();

    public List<CameraPreset> getPresets() {
        return presets;
    }

    public void setPresets(List<CameraPreset> presets) {
        this.presets = presets;
    }

    @Override
    public String toString() {
        return "CameraPresetsPacket(presets=" + presets + ")";
    }
}
