// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data;

import java.util.*;

public class AbilityLayer {
    private final Type layerType;
    private final Set<Ability> abilitiesSet;
    private final Set<Ability> abilityValues;
    private final float flySpeed;
    private final float verticalFlySpeed;
    private final float walkSpeed;

    public AbilityLayer(Type layerType, Set<Ability> abilitiesSet, Set<Ability> abilityValues, float flySpeed, float verticalFlySpeed, float walkSpeed) {
        this.layerType = layerType;
        this.abilitiesSet = abilitiesSet;
        this.abilityValues = abilityValues;
        this.flySpeed = flySpeed;
        this.verticalFlySpeed = verticalFlySpeed;
        this.walkSpeed = walkSpeed;
    }

    public Type getLayerType() {
        return layerType;
    }

    public Set<Ability> getAbilitiesSet() {
        return abilitiesSet;
    }

    public Set<Ability> getAbilityValues() {
        return abilityValues;
    }

    public float getFlySpeed() {
        return flySpeed;
    }

    public float getVerticalFlySpeed() {
        return verticalFlySpeed;
    }

    public float getWalkSpeed() {
        return walkSpeed;
    }

    public enum Type {
        CACHE, BASE, SPECTATOR, COMMANDS, EDITOR, LOADING_SCREEN
    }
}
