package dev.talrorix.ui.server;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

/**
 * Bedrock MOTDs use Minecraft's legacy colour codes, but with a larger colour set.
 */
public final class BedrockFormatting {

    private static final char SECTION = '§';

    private BedrockFormatting() {}

    public static MutableComponent format(String text) {
        MutableComponent result = Component.empty();
        // Null or empty input gives an empty component, never null.
        if (text == null || text.isEmpty()) {
            return result;
        }

        StringBuilder run = new StringBuilder();
        TextColor colour = null;
        boolean bold = false;
        boolean italic = false;
        boolean obfuscated = false;

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != SECTION) {
                run.append(c);
                continue;
            }
            // A lone section sign at the very end is dropped with nothing emitted for it.
            if (i + 1 >= text.length()) {
                break;
            }

            // The code character is consumed here and lower-cased, so "§A" and "§a" behave the
            // same.
            char code = Character.toLowerCase(text.charAt(++i));
            TextColor parsedColour = color(code);
            // An unknown code is dropped along with its marker and the run continues, so "a§zb"
            // yields the single run "ab".
            if (parsedColour == null && "klor".indexOf(code) < 0) {
                continue;
            }
            // Flushing before the state change keeps the text already collected in its old style.
            flush(result, run, colour, bold, italic, obfuscated);
            if (parsedColour != null) {
                // A colour does not clear the flags, so in "§lA§cB" the B is both bold and red.
                colour = parsedColour;
            } else {
                switch (code) {
                    case 'k' -> obfuscated = true;
                    case 'l' -> bold = true;
                    case 'o' -> italic = true;
                    // Only 'r' reaches here after the filter above; it clears colour and all three
                    // flags.
                    default -> {
                        colour = null;
                        bold = italic = obfuscated = false;
                    }
                }
            }
        }
        // Emits whatever text follows the last code.
        flush(result, run, colour, bold, italic, obfuscated);
        return result;
    }

    /** Joins a two-line MOTD into one component; a blank second line is left out. */
    public static MutableComponent motd(String line1, String line2) {
        // String.strip trims whitespace only; section codes stay for format to read.
        MutableComponent result = format(line1 == null ? "" : line1.strip());
        // Blankness is judged on the code-free text, so a second line of "§a  " is left out.
        if (line2 != null && !strip(line2).isBlank()) {
            result.append(Component.literal("\n")).append(format(line2.strip()));
        }
        return result;
    }

    /** Removes every section code and preserves all other characters. */
    public static String strip(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        StringBuilder stripped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == SECTION) {
                // Like format, the character after a section sign is dropped whether or not it is
                // a known code; a trailing sign just ends the loop.
                i++;
            } else {
                stripped.append(c);
            }
        }
        return stripped.toString();
    }

    public static TextColor color(char code) {
        // Lower-cased so callers may pass upper-case codes directly.
        return switch (Character.toLowerCase(code)) {
            case '0' -> TextColor.fromLegacyFormat(ChatFormatting.BLACK);
            case '1' -> TextColor.fromLegacyFormat(ChatFormatting.DARK_BLUE);
            case '2' -> TextColor.fromLegacyFormat(ChatFormatting.DARK_GREEN);
            case '3' -> TextColor.fromLegacyFormat(ChatFormatting.DARK_AQUA);
            case '4' -> TextColor.fromLegacyFormat(ChatFormatting.DARK_RED);
            case '5' -> TextColor.fromLegacyFormat(ChatFormatting.DARK_PURPLE);
            case '6' -> TextColor.fromLegacyFormat(ChatFormatting.GOLD);
            case '7' -> TextColor.fromLegacyFormat(ChatFormatting.GRAY);
            case '8' -> TextColor.fromLegacyFormat(ChatFormatting.DARK_GRAY);
            case '9' -> TextColor.fromLegacyFormat(ChatFormatting.BLUE);
            case 'a' -> TextColor.fromLegacyFormat(ChatFormatting.GREEN);
            case 'b' -> TextColor.fromLegacyFormat(ChatFormatting.AQUA);
            case 'c' -> TextColor.fromLegacyFormat(ChatFormatting.RED);
            case 'd' -> TextColor.fromLegacyFormat(ChatFormatting.LIGHT_PURPLE);
            case 'e' -> TextColor.fromLegacyFormat(ChatFormatting.YELLOW);
            case 'f' -> TextColor.fromLegacyFormat(ChatFormatting.WHITE);
            // 'k', 'l', 'o' and 'r' have no colour here, which is how format tells them apart as
            // format codes; 'm' and 'n' are colours, not strikethrough or underline.
            case 'g' -> TextColor.fromRgb(0xDDD605);
            case 'h' -> TextColor.fromRgb(0xE3D4D1);
            case 'i' -> TextColor.fromRgb(0xCECACA);
            case 'j' -> TextColor.fromRgb(0x443A3B);
            case 'm' -> TextColor.fromRgb(0x971607);
            case 'n' -> TextColor.fromRgb(0xB4684D);
            case 'p' -> TextColor.fromRgb(0xDEB12D);
            case 'q' -> TextColor.fromRgb(0x47A036);
            case 's' -> TextColor.fromRgb(0x2CBAA8);
            case 't' -> TextColor.fromRgb(0x21497B);
            case 'u' -> TextColor.fromRgb(0x9A5CC6);
            case 'v' -> TextColor.fromRgb(0xEB7114);
            default -> null;
        };
    }

    private static void flush(
            MutableComponent result,
            StringBuilder run,
            TextColor colour,
            boolean bold,
            boolean italic,
            boolean obfuscated
    ) {
        // Back-to-back codes leave the run empty, and no empty sibling is appended.
        if (run.isEmpty()) {
            return;
        }
        // Underline and strikethrough are always set false, since no code in this format turns
        // them on.
        Style style = Style.EMPTY.withColor(colour)
                .withBold(bold)
                .withItalic(italic)
                .withObfuscated(obfuscated)
                .withUnderlined(false)
                .withStrikethrough(false);
        result.append(Component.literal(run.toString()).withStyle(style));
        // Clears the builder so the next run starts fresh.
        run.setLength(0);
    }
}
