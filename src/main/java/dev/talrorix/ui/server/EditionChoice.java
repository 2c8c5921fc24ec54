package dev.talrorix.ui.server;

/**
 * Whether the user chose the server edition by hand rather than leaving it
 * to detection.
 */
public interface EditionChoice {
    boolean talrorix$editionByHand();

    /**
     * False hands the edition back to detection.
     */
    void talrorix$setEditionByHand(boolean byHand);
}
