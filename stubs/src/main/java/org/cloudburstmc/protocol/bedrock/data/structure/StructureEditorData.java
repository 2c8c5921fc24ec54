// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.structure;

public class StructureEditorData {
    private final String name;
    private final String filteredName;
    private final String dataField;
    private final boolean includingPlayers;
    private final boolean boundingBoxVisible;
    private final StructureBlockType type;
    private final StructureSettings settings;
    private final StructureRedstoneSaveMode redstoneSaveMode;

    public StructureEditorData(String name, String filteredName, String dataField, boolean includingPlayers, boolean boundingBoxVisible, StructureBlockType type, StructureSettings settings, StructureRedstoneSaveMode redstoneSaveMode) {
        this.name = name;
        this.filteredName = filteredName;
        this.dataField = dataField;
        this.includingPlayers = includingPlayers;
        this.boundingBoxVisible = boundingBoxVisible;
        this.type = type;
        this.settings = settings;
        this.redstoneSaveMode = redstoneSaveMode;
    }

    public String getName() {
        return name;
    }

    public String getFilteredName() {
        return filteredName;
    }

    public String getDataField() {
        return dataField;
    }

    public boolean isIncludingPlayers() {
        return includingPlayers;
    }

    public boolean isBoundingBoxVisible() {
        return boundingBoxVisible;
    }

    public StructureBlockType getType() {
        return type;
    }

    public StructureSettings getSettings() {
        return settings;
    }

    public StructureRedstoneSaveMode getRedstoneSaveMode() {
        return redstoneSaveMode;
    }
}
