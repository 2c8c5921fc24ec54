package dev.talrorix.debug;

import dev.talrorix.Talrorix;

/**
 * Startup wiring for the debug layer; safe to call when debug is off.
 */
public final class DebugInit {

    private DebugInit() {
    }

    /** Starts the debug features whose properties are supplied; otherwise a no-op. */
    public static void init() {
        // A malformed autoconnect value is logged and dropped without stopping the rig or the
        // other switches below.
        DebugProps.Target autoconnect = null;
        try {
            autoconnect = DebugProps.autoconnect();
        } catch (IllegalArgumentException e) {
            Talrorix.LOG.error("Ignoring -D{}: {}", DebugProps.AUTOCONNECT, e.getMessage());
        }
        // The rig is started before the auto-join is installed, so it is already running when the
        // join happens.
        if (DebugProps.rigEnabled()) {
            RigControl.start(DebugProps.rigDir());
        }
        if (autoconnect != null) {
            AutoConnect.install(autoconnect);
        }
        if (DebugProps.forceOffline()) {
            Talrorix.LOG.info("Talrorix debug: offline profile '{}' forced for Bedrock joins",
                    DebugProps.offlineName());
        }
    }
}
