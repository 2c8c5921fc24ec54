// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;
import net.minecraft.util.FormattedCharSequence;

public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final String fallback;
    private final Object[] args;
    private final Object object;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text, String key, String fallback, Object[] args, Object object) {
        this.text = text;
        this.key = key;
        this.fallback = fallback;
        this.args = args;
        this.object = object;
    }

    public String getText() {
        return text;
    }

    public String getKey() {
        return key;
    }

    public String getFallback() {
        return fallback;
    }

    public Object[] getArgs() {
        return args;
    }

    public Object getObject() {
        return object;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent withStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        return withStyle(change.apply(style));
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        for (ChatFormatting format : formats) style = style.applyFormat(format);
        return this;
    }

    public MutableComponent withColor(int rgb) {
        return withStyle(style.withColor(rgb));
    }

    @Override
    public MutableComponent copy() {
        MutableComponent out = new MutableComponent(text, key, fallback, args, object);
        out.style = style;
        out.siblings.addAll(siblings);
        return out;
    }

    @Override
    public FormattedCharSequence getVisualOrderText() {
        String s = getString();
        return sink -> {
            for (int i = 0; i < s.length(); i++) {
                // Every character, siblings' text included, carries this component's own style;
                // Minecraft gives each piece its own merged style.
                if (!sink.accept(i, style, s.charAt(i))) return false;
            }
            return true;
        };
    }

    @Override
    public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) {
        // The parent style is ignored: each piece gets only its own style, where Minecraft merges
        // it onto the parent's.
        Optional<T> result = consumer.accept(style, ownString());
        if (result.isPresent()) return result;
        for (Component sibling : siblings) {
            result = sibling.visit(consumer, style);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(ownString());
        for (Component sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    /** This component's own text, without its siblings. */
    private String ownString() {
        StringBuilder out = new StringBuilder();
        if (text != null) {
            out.append(text);
        } else if (key != null) {
            // No language lookup: the pattern is the fallback or the key, where Minecraft first
            // looks the key up in the current language.
            String pattern = fallback != null ? fallback : key;
            try {
                Object[] shown = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    shown[i] = args[i] instanceof Component c ? c.getString() : args[i];
                }
                // String.format stands in for Minecraft's own parsing of %s and %1$s.
                out.append(args.length == 0 ? pattern : String.format(pattern, shown));
            } catch (IllegalFormatException e) {
                out.append(pattern);
            }
        }
        return out.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent other && Objects.equals(text, other.text) && Objects.equals(key, other.key)
                && Objects.equals(fallback, other.fallback) && Arrays.equals(args, other.args)
                && Objects.equals(object, other.object) && style.equals(other.style) && siblings.equals(other.siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, key, fallback, style, siblings);
    }

    @Override
    public String toString() {
        return getString();
    }
}
