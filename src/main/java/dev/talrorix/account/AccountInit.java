package dev.talrorix.account;

import dev.talrorix.Talrorix;
import dev.talrorix.bedrock.codec.Codecs;
import dev.talrorix.bedrock.login.ClientEnvironment;
import dev.talrorix.bedrock.transport.NetLoops;
import dev.talrorix.bedrock.transport.NetherNetSupport;
import dev.talrorix.bedrock.transport.ServiceEndpoints;

/**
 * Loads the saved accounts and then warms the Bedrock codecs in the background.
 */
public final class AccountInit {

    private AccountInit() {
    }

    public static void init() {
        // Accounts are loaded first so the selected account is known below.
        AccountManager.load();
        ClientEnvironment.install(new JavaClientEnvironment());
        // The codecs warm on a worker thread so startup does not wait.
        NetLoops.worker().execute(() -> {
            try {
                Codecs.preload();
            } catch (Throwable t) {
                Talrorix.LOG.error("Could not load the Bedrock codecs", t);
            }
            // Runs even when the codec preload failed.
            NetherNetSupport.available();
        });
        // Refresh a saved Microsoft account up front so a problem shows in the log; skipped on dev endpoints.
        Account selected = AccountManager.selected();
        if (selected instanceof MicrosoftAccount && !ServiceEndpoints.dev()) {
            // The failure is only logged; returning null completes the chain normally.
            AccountManager.refresh(selected).exceptionally(error -> {
                Talrorix.LOG.warn("Saved Bedrock account needs attention: {}", error.getMessage());
                return null;
            });
        }
    }
}
