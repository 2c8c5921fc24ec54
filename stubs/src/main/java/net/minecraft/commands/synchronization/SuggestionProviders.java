// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.commands.synchronization;

import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import net.minecraft.commands.SharedSuggestionProvider;

/**
 * ASK_SERVER here always suggests nothing, unlike Minecraft's, which asks the command source for
 * its custom suggestions.
 */
public final class SuggestionProviders {
    /** Marks a node whose suggestions the server gives. */
    public static final SuggestionProvider<SharedSuggestionProvider> ASK_SERVER =
            (context, builder) -> Suggestions.empty();

    private SuggestionProviders() {
    }
}
