/*
 * Holds one session's form data in package-private mutable fields that package code updates
 * directly; outside code only reads outstanding ids.
 */
package dev.talrorix.translate.form;

import it.unimi.dsi.fastutil.ints.IntLinkedOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

/**
 * Per-session form bookkeeping: outstanding form ids and settings-form request state.
 */
public final class FormState {
    /**
     * Linked set, so ids iterate in the order they were added.
     */
    final IntSet outstanding = new IntLinkedOpenHashSet();
    int settingsFormId = -1;
    long lastSettingsRequest;
    boolean settingsRequestWaiting;

    public boolean isOutstanding(int formId) {
        return outstanding.contains(formId);
    }

    public int outstandingCount() {
        return outstanding.size();
    }
}
