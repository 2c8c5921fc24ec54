/*
 * A translator module adds its packet handlers through register; the optional hooks default to
 * no-ops, and beforeFinishConfiguration completes at once unless overridden.
 */
package dev.talrorix.translate;

import dev.talrorix.session.TalrorixSession;

import java.util.concurrent.CompletableFuture;

public interface TranslatorModule {
    void register(TranslatorRegistry registry);

    default void loadData() throws Exception {
    }

    default void onSessionStart(TalrorixSession session) {
    }

    default void onSessionEnd(TalrorixSession session) {
    }

    default CompletableFuture<Void> beforeFinishConfiguration(TalrorixSession session) {
        return CompletableFuture.completedFuture(null);
    }
}
