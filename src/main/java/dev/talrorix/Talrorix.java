package dev.talrorix;

import dev.talrorix.account.AccountInit;
import dev.talrorix.bridge.BridgeInit;
import dev.talrorix.data.DataLoader;
import dev.talrorix.debug.DebugInit;
import dev.talrorix.social.SocialInit;
import dev.talrorix.ui.UiInit;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Talrorix entry point, reached by Fabric on the client. It brings each subsystem to life, in
 * order, and isolates their failures. A fault in one subsystem only stops that subsystem: the game
 * still starts, without the broken part, instead of refusing to load at all.
 */
public final class Talrorix implements ClientModInitializer {

    /** The mod id. */
    public static final String ID = "talrorix";
    public static final Logger LOG = LoggerFactory.getLogger("Talrorix");

    @Override
    public void onInitializeClient() {
        // Runs first: it moves the old config directory onto the new name before the config step
        // reads talrorix.json from there.
        init("legacy", LegacyData::migrate);
        init("config", TalrorixConfig::init);
        init("data", DataLoader::init);
        init("accounts", AccountInit::init);
        init("bridge", BridgeInit::init);
        init("ui", UiInit::init);
        init("social", SocialInit::init);
        init("debug", DebugInit::init);
        // Shows "?" as the version when the mod container cannot be found.
        LOG.info("Talrorix {} ready",
                FabricLoader.getInstance().getModContainer(ID)
                        .map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse("?"));
    }

    private static void init(String what, Runnable hook) {
        try {
            // Throwable, not Exception, so linkage errors from one subsystem are logged too and
            // the later steps still run.
            hook.run();
        } catch (Throwable t) {
            LOG.error("Talrorix {} init failed", what, t);
        }
    }
}
