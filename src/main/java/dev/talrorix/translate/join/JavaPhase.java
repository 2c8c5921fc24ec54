package dev.talrorix.translate.join;

/**
 * A protocol phase of one direction of the Java connection.
 */
public enum JavaPhase {
    /**
     * The constants are declared in the order a connection moves through them.
     */
    HANDSHAKE, LOGIN, CONFIGURATION, PLAY
}
