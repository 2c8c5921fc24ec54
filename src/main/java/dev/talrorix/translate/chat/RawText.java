package dev.talrorix.translate.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Bedrock's JSON text: a text packet of type {@code JSON}, {@code WHISPER_JSON} or {@code ANNOUNCEMENT_JSON} carries
 * {@code {"rawtext":[…]}}.
 *
 * <p>A {@code rawtext} element is one of
 * <ul>
 *   <li>{@code {"rawtext": […]}} a nested list,</li>
 *   <li>{@code {"translate": "key", "with": […]}} or {@code {"translate": "key", "with": {"rawtext": […]}}} a Bedrock
 *       lang lookup with optional substitutions,</li>
 *   <li>{@code {"text": "…"}} a literal string,</li>
 *   <li>{@code {"score": {"name": "…", "objective": "…"}}} a scoreboard score, which renders as nothing,</li>
 *   <li>{@code {"selector": "…"}} an entity selector, passed through as its text.</li>
 * </ul>
 *
 * <p>The tree is rendered to a single legacy-colour string. Any other shape throws {@link JsonParseException}.
 */
public final class RawText
{
    private RawText()
    {
    }

    /** A parsed {@code rawtext} node. */
    public sealed interface Node
        permits RootNode, TextNode, TranslateNode, ScoreNode, SelectorNode
    {
        /**
         * Renders this subtree under the given {@link BedrockTranslator.Budget}, which is shared by the whole parse.
         */
        String asString(Function<String, String> lang, BedrockTranslator.Budget budget);

        /** Renders this subtree with a fresh budget and reports it afterwards. */
        default String asString(final Function<String, String> lang)
        {
            // The budget is shared by the whole tree, so nested translations all draw on one
            // limit, and it is reported once at the end.
            final BedrockTranslator.Budget budget = new BedrockTranslator.Budget();
            final String out = asString(lang, budget);
            budget.report();
            return out;
        }
    }

    public record RootNode(List<Node> children) implements Node
    {
        @Override
        public String asString(final Function<String, String> lang, final BedrockTranslator.Budget budget)
        {
            final StringBuilder out = new StringBuilder();
            for (final Node child : this.children)
            {
                // Checked before each child; once the budget is full, the remaining children are
                // not rendered.
                if (budget.full(out))
                {
                    break;
                }
                final String text = child.asString(lang, budget);
                budget.append(out, text, 0, text.length());
            }
            return out.toString();
        }
    }

    public record TextNode(String text) implements Node
    {
        @Override
        public String asString(final Function<String, String> lang, final BedrockTranslator.Budget budget)
        {
            // Literal text is returned as is, with no lang lookup.
            return this.text;
        }
    }

    /**
     * args mixes Node children, from a "with" rawtext object, and plain strings, from a "with"
     * array.
     */
    public record TranslateNode(String key, List<Object> args) implements Node
    {
        @Override
        public String asString(final Function<String, String> lang, final BedrockTranslator.Budget budget)
        {
            return BedrockTranslator.translate(this.key, lang, this.args, budget);
        }
    }

    /**
     * A scoreboard score ({@code {"score": {"name": …, "objective": …}}}). There is no scoreboard to read here, so it
     * renders as nothing.
     */
    public record ScoreNode(String name, String objective) implements Node
    {
        @Override
        public String asString(final Function<String, String> lang, final BedrockTranslator.Budget budget)
        {
            // The name and objective are still checked while parsing even though nothing is
            // rendered.
            return "";
        }
    }

    public record SelectorNode(String selector) implements Node
    {
        @Override
        public String asString(final Function<String, String> lang, final BedrockTranslator.Budget budget)
        {
            // The selector string is shown verbatim and is not resolved to entity names.
            return this.selector;
        }
    }

    /** Whether this looks like {@code {"rawtext":[…]}}, judged by content alone. */
    public static boolean looksLikeRawText(final String text)
    {
        if (text == null)
        {
            return false;
        }
        // A quick text test with no parse, so it can accept input that parse later rejects.
        final String trimmed = text.trim();
        return trimmed.startsWith("{") && trimmed.endsWith("}") && trimmed.contains("\"rawtext\"");
    }

    /**
     * Parses and renders {@code json} to a legacy-colour string. Lang keys resolve through {@code lang}.
     *
     * <p>Throws {@link JsonParseException} on malformed input, or when a shape this renderer does not understand
     * appears.
     */
    public static String toLegacy(final String json, final Function<String, String> lang)
    {
        return parse(json).asString(lang);
    }

    public static RootNode parse(final String json)
    {
        // Malformed JSON throws a JsonParseException subtype, which keeps the failure contract of
        // toLegacy.
        final JsonElement element = JsonParser.parseString(json); // throws on malformed input
        if (!element.isJsonObject())
        {
            throw new JsonParseException("rawtext root is not an object");
        }
        return root(element.getAsJsonObject());
    }

    private static RootNode root(final JsonObject object)
    {
        final JsonElement rawtext = object.get("rawtext");
        if (rawtext == null)
        {
            throw new JsonParseException("rawtext missing");
        }
        if (!rawtext.isJsonArray())
        {
            throw new JsonParseException("rawtext is not an array");
        }
        // An empty rawtext array yields a root with no children, which renders as "".
        final List<Node> children = new ArrayList<>();
        for (final JsonElement child : rawtext.getAsJsonArray())
        {
            if (!child.isJsonObject())
            {
                throw new JsonParseException("rawtext element is not an object");
            }
            children.add(node(child.getAsJsonObject()));
        }
        // Copied so the parsed tree cannot be changed afterwards.
        return new RootNode(List.copyOf(children));
    }

    private static Node node(final JsonObject object)
    {
        // Keys are tried in this order, so an object with several keys is read as the first that
        // matches.
        if (object.has("rawtext"))
        {
            return root(object);
        }
        if (object.has("translate"))
        {
            final String key = object.get("translate").getAsString();
            final List<Object> args = new ArrayList<>();
            final JsonElement with = object.get("with");
            if (with != null)
            {
                // "with" is either { "rawtext": [ ... ] } or a plain JSON array of parameters.
                if (with.isJsonObject())
                {
                    // A rawtext object passes its child nodes as arguments, and each is rendered
                    // when the key is translated.
                    args.addAll(root(with.getAsJsonObject()).children());
                }
                else if (with.isJsonArray())
                {
                    final JsonArray array = with.getAsJsonArray();
                    for (final JsonElement arg : array)
                    {
                        // Only primitive args are kept; others are skipped.
                        if (arg.isJsonPrimitive())
                        {
                            // Numbers and booleans become their string form, while JSON null,
                            // objects and arrays are left out.
                            args.add(arg.getAsString());
                        }
                    }
                }
                else
                {
                    throw new JsonParseException("with is neither an object nor an array");
                }
            }
            return new TranslateNode(key, List.copyOf(args));
        }
        if (object.has("text"))
        {
            return new TextNode(object.get("text").getAsString());
        }
        if (object.has("score"))
        {
            final JsonElement score = object.get("score");
            if (!score.isJsonObject())
            {
                throw new JsonParseException("score is not an object");
            }
            final JsonObject s = score.getAsJsonObject();
            if (!s.has("name") || !s.get("name").isJsonPrimitive())
            {
                throw new JsonParseException("score name missing");
            }
            if (!s.has("objective") || !s.get("objective").isJsonPrimitive())
            {
                throw new JsonParseException("score objective missing");
            }
            return new ScoreNode(s.get("name").getAsString(), s.get("objective").getAsString());
        }
        if (object.has("selector"))
        {
            final JsonElement selector = object.get("selector");
            if (!selector.isJsonPrimitive())
            {
                throw new JsonParseException("selector is not a string");
            }
            return new SelectorNode(selector.getAsString());
        }
        throw new JsonParseException("rawtext element has no rawtext, translate, text, score or selector");
    }
}
