/*
 * Tests BedrockTranslator's static placeholder filling and %key reference resolution, and the
 * Budget that bounds rendering. LANG knows one key and returns null for every other. Each render
 * gets a fresh Budget unless the test checks how work adds up across calls sharing one.
 */
package dev.talrorix.translate.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

class BedrockTranslatorTest {

    private static final Function<String, String> LANG = Map.of(
            "item.apple", "Apple")::get;

    @Test
    void placeholdersFillInOrderByNumberAndKeepWhatHasNoArgument() {
        BedrockTranslator.Budget budget = new BedrockTranslator.Budget();
        // Plain %s takes arguments in order, and %n$s is 1-based: "%2$s %1$s %2$s" with a, b gives
        // "b a b".
        assertEquals("a b", BedrockTranslator.fill("%s %s", List.of("a", "b"), LANG, budget));
        assertEquals("b a b", BedrockTranslator.fill("%2$s %1$s %2$s", List.of("a", "b"), LANG, budget));
        // %% turns into one %. A %s past the last argument and %3$s with only one argument stay as
        // written.
        assertEquals("100% a %s %3$s", BedrockTranslator.fill("100%% %s %s %3$s", List.of("a"), LANG, budget));
        // A lone % not followed by a placeholder letter is kept, and the %s after it still takes
        // "50".
        assertEquals("% 50", BedrockTranslator.fill("% %s", List.of("50"), LANG, budget));
        // %key references resolve, a trailing dot is not part of the key, unknown keys and %% stay.
        assertEquals("see Apple. %nope %%",
                BedrockTranslator.references("see %item.apple. %nope %%", LANG, budget));
    }

    @Test
    void budgetCapsARenderThatKeepsGrowing() {
        // Ten characters over MAX_LENGTH plus "!" are cut to exactly MAX_LENGTH.
        String huge = "x".repeat(BedrockTranslator.Budget.MAX_LENGTH + 10);
        String out = BedrockTranslator.fill("%s!", List.of(huge), LANG, new BedrockTranslator.Budget());
        assertEquals(BedrockTranslator.Budget.MAX_LENGTH, out.length());

        // A surrogate pair at the cut is dropped whole rather than split.
        String pairAtCut = "y".repeat(BedrockTranslator.Budget.MAX_LENGTH - 1) + "\uD83D\uDE00";
        String cut = BedrockTranslator.fill("%s", List.of(pairAtCut), LANG, new BedrockTranslator.Budget());
        assertEquals(BedrockTranslator.Budget.MAX_LENGTH - 1, cut.length());

        // Once a budget has rendered MAX_WORK chars in all, nothing more is resolved under it.
        BedrockTranslator.Budget budget = new BedrockTranslator.Budget();
        String chunk = "z".repeat(30_000);
        // Chunks of 30_000 are rendered under one budget until MAX_WORK is reached in total, and
        // each still renders in full.
        for (int work = 0; work < BedrockTranslator.Budget.MAX_WORK; work += chunk.length()) {
            assertEquals(chunk, BedrockTranslator.fill("%s", List.of(chunk), LANG, budget));
        }
        // The spent budget leaves the reference unresolved, while a fresh budget resolves the same
        // text to "Apple".
        assertEquals("%item.apple", BedrockTranslator.references("%item.apple", LANG, budget));
        assertEquals("Apple", BedrockTranslator.references("%item.apple", LANG, new BedrockTranslator.Budget()));
    }
}
