package dev.talrorix.translate.pack.client;

import java.util.List;

/** The render-state hook {@link PackOverlayLayer} reads to know which overlay models are bound to the wearer. */
public interface PackOverlayHolder {

    /**
     * Must not return null; the layer calls isEmpty on it directly.
     */
    List<PackOverlays.Bound> talrorix$packOverlays();
}
