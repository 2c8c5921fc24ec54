// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data;

public enum HudElement {
    PAPER_DOLL, ARMOR, TOOL_TIPS, TOUCH_CONTROLS, CROSSHAIR, HOTBAR, HEALTH, PROGRESS_BAR,
    HUNGER, AIR_BUBBLES, HORSE_HEALTH, STATUS_EFFECTS, ITEM_TEXT_POPUP
}
