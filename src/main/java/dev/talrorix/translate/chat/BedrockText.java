/*
 * Turns Bedrock strings into Java components for one session. Every component path ends in format,
 * which passes §-coded text to BedrockFormatting along with a glyph test over the session's packs.
 * The translating paths first resolve text through translateString, and all their key lookups go
 * through the function lang returns, so pack lines and the built-in defaults answer in the same
 * way everywhere.
 */
package dev.talrorix.translate.chat;

import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.pack.PackLang;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

/**
 * The one way Bedrock text becomes Java text for a session. Lang lines come from the session's server packs, plus the
 * two chat formats every chat line is built with, so chat reads right on servers whose packs carry no texts.
 */
public final class BedrockText {
    /** Bedrock's English lines for the keys {@link ChatTranslator} composes chat lines with. */
    private static final Map<String, String> DEFAULTS = Map.of(
            "chat.type.text", "<%s> %s",
            "commands.message.display.incoming", "%s whispers to you: %s");

    private BedrockText() {
    }

    /** §-coded Bedrock text as a component; private-use glyphs the session's packs draw pass through. */
    public static Component format(TalrorixSession session, String text) {
        return BedrockFormatting.toComponent(text, codepoint -> PackLang.hasGlyph(session, codepoint));
    }

    /** An already translated §-coded line as a component. */
    public static Component component(TalrorixSession session, String legacy) {
        return format(session, legacy);
    }

    /** Text with its lang keys and {@code %} placeholders resolved, as a component. */
    public static Component localize(TalrorixSession session, String text) {
        return format(session, localizeString(session, text));
    }

    /** Text with its lang keys and {@code %} placeholders resolved: a bare key, or {@code %key} references in it. */
    public static String localizeString(TalrorixSession session, String text) {
        // With no params, fill finds no argument for %s or %1$s, so these stay as written while %%
        // still collapses to one percent sign.
        return translateString(session, text, List.of());
    }

    /** A Bedrock lang key with its parameters; the key itself when there is no translation. */
    public static Component translate(TalrorixSession session, String key, List<String> params) {
        return format(session, translateString(session, key, params));
    }

    /**
     * Reads {@code text} as a lang key (unless {@link BedrockTranslator.Option#REQUIRE_PERCENT}), else resolves the
     * {@code %key} references inside it, then fills its placeholders from {@code params}, whose own {@code %key}
     * references resolve unless {@link BedrockTranslator.Option#SKIP_ARGS_TRANSLATION}.
     */
    public static String translateString(TalrorixSession session, String text, List<String> params,
                                         BedrockTranslator.Option... options) {
        // A null text yields an empty string instead of failing.
        if (text == null) return "";
        List<BedrockTranslator.Option> opts = List.of(options);
        Function<String, String> lang = lang(session);
        // Example: with IGNORE_STARTING_PERCENT, "%item.name" is looked up as item.name.
        String read = opts.contains(BedrockTranslator.Option.IGNORE_STARTING_PERCENT) && text.startsWith("%")
                ? text.substring(1) : text;
        // whole is null when the lookup misses or REQUIRE_PERCENT is set, and the text itself then
        // becomes the template; either way, %key references in the template are resolved next.
        String whole = opts.contains(BedrockTranslator.Option.REQUIRE_PERCENT) ? null : lang.apply(read);
        // One budget spans the template, every parameter and the fill, so the size and work caps
        // apply to the whole translation.
        BedrockTranslator.Budget budget = new BedrockTranslator.Budget();
        String template = BedrockTranslator.references(whole != null ? whole : read, lang, budget);
        boolean skip = opts.contains(BedrockTranslator.Option.SKIP_ARGS_TRANSLATION);
        List<Object> args = new ArrayList<>(params.size());
        for (String param : params) {
            // A null parameter stays null here, and fill later renders it as an empty string.
            args.add(skip || param == null ? param : BedrockTranslator.references(param, lang, budget));
        }
        String out = BedrockTranslator.fill(template, args, lang, budget);
        // report only logs when some step was cut; the partly built text is still returned.
        budget.report();
        return out;
    }

    /** The session's lang table as a lookup that answers null for a key it lacks. */
    public static Function<String, String> lang(TalrorixSession session) {
        return key -> {
            String value = PackLang.get(session, key);
            // A pack line always wins over DEFAULTS for the same key, and a key absent from both
            // yields null.
            return value != null ? value : DEFAULTS.get(key);
        };
    }

    /** Whether the session's lang table has {@code key}. */
    public static boolean has(TalrorixSession session, String key) {
        return lookup(session, key) != null;
    }

    /** The lang line for {@code key}, or null. */
    public static String lookup(TalrorixSession session, String key) {
        // A null key is answered here, before any lookup, because Map.of tables reject a null key.
        return key == null ? null : lang(session).apply(key);
    }

    /** A rawtext JSON object rendered to a component; throws {@code JsonParseException} when it is not rawtext. */
    public static Component rawText(TalrorixSession session, String json) {
        // RawText resolves its keys through the same lookup before the result is formatted.
        return format(session, RawText.toLegacy(json, lang(session)));
    }

    /** The text without its § formatting codes. */
    public static String strip(String text) {
        return BedrockFormatting.strip(text);
    }
}
