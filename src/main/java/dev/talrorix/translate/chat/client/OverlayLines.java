package dev.talrorix.translate.chat.client;

import net.minecraft.network.chat.Component;

/**
 * Two independent overlay lines — an optional <b>popup</b> and an optional <b>tip</b> — each with its own
 * lifetime, so one can expire while the other stays. The Hud's own channel holds only one message and one
 * tick count.
 */
public final class OverlayLines {

    public enum Slot { POPUP, TIP }

    /** Lifetime of a line, in ticks. */
    public static final int DURATION = 60;

    private Component popup;
    private int popupTicks;
    private Component tip;
    private int tipTicks;

    /** Sets one slot and returns the composed message for the Hud. */
    public Component set(final Slot slot, final Component text) {
        // Only the slot being set restarts at DURATION. The other slot keeps its remaining ticks.
        if (slot == Slot.POPUP) { this.popup = text; this.popupTicks = DURATION; }
        else { this.tip = text; this.tipTicks = DURATION; }
        return compose();
    }

    /**
     * Ages both slots. Returns the newly composed message when a slot expired and another one is still
     * showing; otherwise null (nothing changed, or both slots are now empty).
     */
    public Component tick() {
        boolean expired = false;
        // Pre-decrement: a line set with DURATION 60 is cleared on the 60th call to tick.
        if (popup != null && --popupTicks <= 0) { popup = null; expired = true; }
        if (tip != null && --tipTicks <= 0) { tip = null; expired = true; }
        // When both slots expire in the same tick, this returns null and the caller sees
        // isEmpty().
        return expired && !isEmpty() ? compose() : null;
    }

    /** The ticks left on the longest-lived line, for the Hud's single overlay timeout. */
    public int remaining() {
        // An empty slot counts as 0, so this is 0 once both are empty.
        return Math.max(popup != null ? popupTicks : 0, tip != null ? tipTicks : 0);
    }

    public boolean isEmpty() {
        return popup == null && tip == null;
    }

    /** Empties both slots. */
    public void clear() {
        popup = null;
        tip = null;
    }

    /** popup over tip, one line each. */
    public Component compose() {
        // With both slots empty this is an empty component, not null.
        if (popup == null) return tip != null ? tip : Component.empty();
        if (tip == null) return popup;
        // drawLines splits on this "\n", drawing popup above tip.
        return Component.empty().append(popup).append("\n").append(tip);
    }
}
