// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import java.util.ArrayList;
import java.util.List;

/**
 * Equality is by identity in this stub, unlike the CloudburstMC library, which compares by field.
 */
public class UnlockedRecipesPacket implements BedrockPacket {
    private ActionType action;
    private List<String> unlockedRecipes = new ArrayList<>();

    public ActionType getAction() {
        return action;
    }

    public void setAction(ActionType action) {
        this.action = action;
    }

    public List<String> getUnlockedRecipes() {
        return unlockedRecipes;
    }

    public void setUnlockedRecipes(List<String> unlockedRecipes) {
        this.unlockedRecipes = unlockedRecipes;
    }

    public enum ActionType {
        EMPTY, INITIALLY_UNLOCKED, NEWLY_UNLOCKED, REMOVE_UNLOCKED, REMOVE_ALL
    }

    @Override
    public String toString() {
        return "UnlockedRecipesPacket(action=" + action + ", unlockedRecipes=" + unlockedRecipes + ")";
    }
}
