// Replacement for Brigadier (not served here): only what the mod uses.
package com.mojang.brigadier.exceptions;

/** Marks the kinds of command errors. */
public interface CommandExceptionType {
}
