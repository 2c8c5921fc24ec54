// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

/**
 * No equals or hashCode here, so equal field values still give unequal packets in this stub,
 * unlike the CloudburstMC library, which compares by field.
 */
public class UpdateAdventureSettingsPacket implements BedrockPacket {
    private boolean noPvM;
    private boolean noMvP;
    private boolean immutableWorld;
    private boolean showNameTags;
    private boolean autoJump;

    public boolean isNoPvM() {
        return noPvM;
    }

    public void setNoPvM(boolean noPvM) {
        this.noPvM = noPvM;
    }

    public boolean isNoMvP() {
        return noMvP;
    }

    public void setNoMvP(boolean noMvP) {
        this.noMvP = noMvP;
    }

    public boolean isImmutableWorld() {
        return immutableWorld;
    }

    public void setImmutableWorld(boolean immutableWorld) {
        this.immutableWorld = immutableWorld;
    }

    public boolean isShowNameTags() {
        return showNameTags;
    }

    public void setShowNameTags(boolean showNameTags) {
        this.showNameTags = showNameTags;
    }

    public boolean isAutoJump() {
        return autoJump;
    }

    public void setAutoJump(boolean autoJump) {
        this.autoJump = autoJump;
    }

    @Override
    public String toString() {
        return "UpdateAdventureSettingsPacket(noPvM=" + noPvM + ", noMvP=" + noMvP
                + ", immutableWorld=" + immutableWorld + ", showNameTags=" + showNameTags
                + ", autoJump=" + autoJump + ")";
    }
}
