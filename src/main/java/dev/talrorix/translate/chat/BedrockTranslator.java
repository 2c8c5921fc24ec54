/*
 * Expands lang text in two passes that share one Budget. references replaces %key references with
 * lang lines, and fill then substitutes %s, %N$s and %% from an argument list. Both scan with
 * indexOf and copy the unchanged stretches between matches through Budget.append, which enforces
 * the caps. Both stop scanning once the budget is full, yet still append the remaining tail as far
 * as the length cap allows. RawText node arguments render lazily under the same budget.
 */
package dev.talrorix.translate.chat;

import dev.talrorix.Talrorix;
import dev.talrorix.debug.DebugStats;

import java.util.List;
import java.util.function.Function;

/**
 * Bedrock's lang placeholders: {@code %s} takes the next argument, {@code %1$s} a numbered one and {@code %%} is a
 * percent sign. A placeholder with no matching argument is kept as written. Inside text, {@code %key} refers to a lang
 * line and is replaced by it.
 */
public final class BedrockTranslator {
    public enum Option {
        /** Arguments are inserted as given; {@code %key} references in them are not resolved. */
        SKIP_ARGS_TRANSLATION,
        /** A {@code %} at the very start of the text is dropped before the text is read. */
        IGNORE_STARTING_PERCENT,
        /** The whole text is never read as a bare key; only {@code %key} references inside it resolve. */
        REQUIRE_PERCENT
    }

    /**
     * Caps one render: each built string stays within {@link #MAX_LENGTH} chars, and once a string was cut or all
     * strings built under one budget reach {@link #MAX_WORK} chars, no further part is rendered, so nested
     * translations cannot blow up. What was already rendered is still put together.
     */
    public static final class Budget {
        /**
         * The largest length any single built string may reach; a piece that does not fit is
         * truncated.
         */
        static final int MAX_LENGTH = 32767;
        /**
         * 2^18 = 262144 chars in total across every string built under this budget.
         */
        static final int MAX_WORK = 1 << 18;
        private int work;
        private boolean cut;

        public boolean full(StringBuilder out) {
            return cut || out.length() >= MAX_LENGTH;
        }

        /** Appends {@code text[from, to)} as far as {@code out} has room, never splitting a surrogate pair. */
        public void append(StringBuilder out, String text, int from, int to) {
            // Example: with out holding 32760 chars, a 10-char piece gives n = 7 and sets cut.
            int n = Math.min(to - from, MAX_LENGTH - out.length());
            if (n < to - from) {
                cut = true;
                if (n > 0 && Character.isHighSurrogate(text.charAt(from + n - 1))) n--;
            }
            if (n <= 0) return;
            out.append(text, from, from + n);
            work += n;
            // Work is only checked after appending, so the piece that crosses MAX_WORK is kept
            // whole and only the parts after it stop.
            if (work >= MAX_WORK) cut = true;
        }

        /** Counts and logs a render that was cut. */
        public void report() {
            if (!cut) return;
            DebugStats.inc("chat.textCapped");
            Talrorix.LOG.debug("Cut a Bedrock text render at its size cap");
        }
    }

    private BedrockTranslator() {
    }

    /**
     * The lang line for {@code key} (the key itself when there is none) with its placeholders filled from
     * {@code args}: {@link RawText.Node}s render under the same budget, anything else is inserted as its string.
     */
    public static String translate(String key, Function<String, String> lang, List<Object> args, Budget budget) {
        String template = lang.apply(key);
        return fill(template == null ? key : template, args, lang, budget);
    }

    /** Fills {@code %s}, {@code %N$s} and {@code %%} in {@code template}. Each argument renders at most once. */
    static String fill(String template, List<?> args, Function<String, String> lang, Budget budget) {
        // Text without any % is returned as the same string and costs nothing from the budget.
        if (template.indexOf('%') < 0) return template;
        String[] rendered = new String[args.size()];
        StringBuilder out = new StringBuilder();
        // from marks the start of template text not yet copied, scan marks where the next % search
        // begins, and next is the index the next bare %s takes.
        int from = 0, scan = 0, next = 0, length = template.length();
        while (!budget.full(out)) {
            int p = template.indexOf('%', scan);
            if (p < 0 || p + 1 >= length) break;
            char c = template.charAt(p + 1);
            int end = p + 2;
            String value;
            if (c == '%') {
                value = "%";
            } else if (c == 's') {
                // Bare %s counts through the arguments on its own, and numbered placeholders never
                // move next.
                value = arg(args, rendered, next++, lang, budget);
            } else {
                // At most two digits are read, so %1$s through %99$s are numbered while %100$s is
                // not a placeholder.
                int d = p + 1;
                while (d < length && d - p <= 2 && template.charAt(d) >= '0' && template.charAt(d) <= '9') d++;
                if (d == p + 1 || d + 1 >= length || template.charAt(d) != '$' || template.charAt(d + 1) != 's') {
                    // Anything else after a %, such as %d, is not a placeholder; scanning resumes
                    // after the % and the text is copied unchanged.
                    scan = p + 1;
                    continue;
                }
                // Numbers are 1-based: %1$s is args[0], and %0$s gives index -1, which arg turns
                // into null, so it stays as written.
                value = arg(args, rendered, Integer.parseInt(template, p + 1, d, 10) - 1, lang, budget);
                end = d + 2;
            }
            scan = end;
            // scan has already moved past the placeholder, and since from is untouched, its text
            // is copied later with the surrounding template.
            if (value == null) continue; // no such argument: the placeholder stays
            budget.append(out, template, from, p);
            budget.append(out, value, 0, value.length());
            from = end;
        }
        budget.append(out, template, from, length);
        return out.toString();
    }

    private static String arg(List<?> args, String[] rendered, int index, Function<String, String> lang,
                              Budget budget) {
        if (index < 0 || index >= args.size()) return null;
        if (rendered[index] == null) {
            Object arg = args.get(index);
            // RawText nodes render under the caller's budget, so their nested translations count
            // toward the same caps.
            rendered[index] = arg instanceof RawText.Node node ? node.asString(lang, budget)
                    : arg == null ? "" : arg.toString();
        }
        return rendered[index];
    }

    /**
     * Replaces each {@code %key} whose key has a lang line by that line. {@code %%} and unknown references stay, and
     * trailing dots or colons are not part of a key ("see %item.name." reads the key {@code item.name}).
     */
    static String references(String text, Function<String, String> lang, Budget budget) {
        if (text.indexOf('%') < 0) return text;
        StringBuilder out = new StringBuilder();
        int from = 0, scan = 0, length = text.length();
        while (!budget.full(out)) {
            int p = text.indexOf('%', scan);
            if (p < 0) break;
            if (p + 1 < length && text.charAt(p + 1) == '%') {
                // %% is skipped as a pair and left intact here, and fill later turns it into one
                // percent sign.
                scan = p + 2;
                continue;
            }
            int end = p + 1;
            while (end < length && keyChar(text.charAt(end))) end++;
            while (end > p + 1 && (text.charAt(end - 1) == '.' || text.charAt(end - 1) == ':')) end--;
            // A % followed by no key character, as in "% off", looks nothing up and stays as text.
            String value = end > p + 1 ? lang.apply(text.substring(p + 1, end)) : null;
            if (value == null) {
                // Only scan moves past the %, and from stays in place, so the unknown reference is
                // copied as written.
                scan = p + 1;
                continue;
            }
            budget.append(out, text, from, p);
            budget.append(out, value, 0, value.length());
            // Inserted lang lines are not scanned again, so a %key inside a replacement stays
            // unresolved in this pass.
            from = scan = end;
        }
        budget.append(out, text, from, length);
        return out.toString();
    }

    private static boolean keyChar(char c) {
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9'
                || c == '.' || c == '_' || c == '-' || c == ':';
    }
}
