// Replacement for Brigadier (not served here): only what the mod uses.
package com.mojang.brigadier;

/** Text shown for errors and suggestion tooltips. */
public interface Message {
    String getString();
}
