// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.skin;

public class SerializedSkin {
    private final String skinId;
    private final String playFabId;
    private final String skinResourcePatch;
    private final ImageData skinData;
    private final ImageData capeData;
    private final String geometryName;
    private final String geometryData;
    private final String geometryDataEngineVersion;
    private final String animationData;
    private final boolean premium;
    private final boolean persona;
    private final boolean capeOnClassic;
    private final boolean primaryUser;
    private final String capeId;
    private final String fullSkinId;
    private final String armSize;
    private final String skinColor;
    private final boolean overridingPlayerAppearance;

    public SerializedSkin(String skinId, String playFabId, String skinResourcePatch, ImageData skinData, ImageData capeData, String geometryName, String geometryData, String geometryDataEngineVersion, String animationData, boolean premium, boolean persona, boolean capeOnClassic, boolean primaryUser, String capeId, String fullSkinId, String armSize, String skinColor, boolean overridingPlayerAppearance) {
        this.skinId = skinId;
        this.playFabId = playFabId;
        this.skinResourcePatch = skinResourcePatch;
        this.skinData = skinData;
        this.capeData = capeData;
        this.geometryName = geometryName;
        this.geometryData = geometryData;
        this.geometryDataEngineVersion = geometryDataEngineVersion;
        this.animationData = animationData;
        this.premium = premium;
        this.persona = persona;
        this.capeOnClassic = capeOnClassic;
        this.primaryUser = primaryUser;
        this.capeId = capeId;
        this.fullSkinId = fullSkinId;
        this.armSize = armSize;
        this.skinColor = skinColor;
        this.overridingPlayerAppearance = overridingPlayerAppearance;
    }

    public String getSkinId() {
        return skinId;
    }

    public String getPlayFabId() {
        return playFabId;
    }

    public String getSkinResourcePatch() {
        return skinResourcePatch;
    }

    public ImageData getSkinData() {
        return skinData;
    }

    public ImageData getCapeData() {
        return capeData;
    }

    public String getGeometryName() {
        return geometryName;
    }

    public String getGeometryData() {
        return geometryData;
    }

    public String getGeometryDataEngineVersion() {
        return geometryDataEngineVersion;
    }

    public String getAnimationData() {
        return animationData;
    }

    public boolean isPremium() {
        return premium;
    }

    public boolean isPersona() {
        return persona;
    }

    public boolean isCapeOnClassic() {
        return capeOnClassic;
    }

    public boolean isPrimaryUser() {
        return primaryUser;
    }

    public String getCapeId() {
        return capeId;
    }

    public String getFullSkinId() {
        return fullSkinId;
    }

    public String getArmSize() {
        return armSize;
    }

    public String getSkinColor() {
        return skinColor;
    }

    public boolean isOverridingPlayerAppearance() {
        return overridingPlayerAppearance;
    }
}
