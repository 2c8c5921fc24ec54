/*
 * Holds what one join knows about its Java peer: the protocol phase of each direction, the hello's
 * name and profile id, client information, frozen registries and two reconfiguration flags. The
 * fields are package-private and volatile, so classes in this package write them directly, and the
 * accessors on any thread read the latest value.
 */
package dev.talrorix.translate.join;

import java.util.UUID;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ClientInformation;

/**
 * The join's state about the Java peer, kept in volatile fields.
 */
public final class JavaPeer {

    /**
     * The clientbound phase starts at LOGIN, one phase ahead of serverbound, which starts at
     * HANDSHAKE.
     */
    volatile JavaPhase clientbound = JavaPhase.LOGIN;
    volatile JavaPhase serverbound = JavaPhase.HANDSHAKE;
    volatile String name;
    volatile UUID profileId;
    volatile ClientInformation information;
    volatile RegistryAccess.Frozen registries;
    volatile boolean reconfiguring;
    volatile boolean configurationStarted;

    public JavaPhase clientbound() {
        return clientbound;
    }

    public JavaPhase serverbound() {
        return serverbound;
    }

    public boolean reconfiguring() {
        return reconfiguring;
    }

    /** The peer returns to CONFIGURATION for a re-handshake. */
    public void startReconfiguration() {
        // Only the clientbound phase moves here; serverbound keeps its value, and
        // configurationStarted is cleared so the new pass starts unmarked.
        this.clientbound = JavaPhase.CONFIGURATION;
        this.reconfiguring = true;
        this.configurationStarted = false;
    }

    public boolean configurationStarted() {
        return configurationStarted;
    }

    public boolean hasHello() {
        // A non-null profile id counts as having the hello; the name is not checked.
        return profileId != null;
    }

    public String name() {
        return name;
    }

    public UUID profileId() {
        return profileId;
    }

    public ClientInformation information() {
        return information;
    }

    public RegistryAccess.Frozen registries() {
        return registries;
    }

    public void registries(final RegistryAccess.Frozen registries) {
        this.registries = registries;
    }

}
