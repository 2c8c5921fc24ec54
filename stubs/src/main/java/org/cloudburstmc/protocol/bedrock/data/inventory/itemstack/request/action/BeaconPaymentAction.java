// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.action;

import java.util.*;

public class BeaconPaymentAction implements ItemStackRequestAction {
    private final int primaryEffect;
    private final int secondaryEffect;

    public BeaconPaymentAction(int primaryEffect, int secondaryEffect) {
        this.primaryEffect = primaryEffect;
        this.secondaryEffect = secondaryEffect;
    }

    public int getPrimaryEffect() {
        return primaryEffect;
    }

    public int getSecondaryEffect() {
        return secondaryEffect;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BeaconPaymentAction other)) return false;
        return primaryEffect == other.primaryEffect && secondaryEffect == other.secondaryEffect;
    }

    @Override
    public int hashCode() {
        return Objects.hash(primaryEffect, secondaryEffect);
    }

    @Override
    public String toString() {
        return "BeaconPaymentAction(" + "primaryEffect=" + primaryEffect + ", " + "secondaryEffect=" + secondaryEffect + ")";
    }

    @Override
    public ItemStackRequestActionType getType() {
        return ItemStackRequestActionType.BEACON_PAYMENT;
    }
}
