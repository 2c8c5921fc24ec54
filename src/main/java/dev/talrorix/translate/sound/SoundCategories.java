package dev.talrorix.translate.sound;

import java.util.Locale;

import net.minecraft.sounds.SoundSource;

/**
 * Bedrock sound category strings to Java {@link SoundSource}s. Several Bedrock categories collapse
 * onto one Java source; anything unrecognised maps to {@code MASTER}.
 */
public final class SoundCategories {
    private SoundCategories() {}

    public static SoundSource toJava(String bedrockCategory) {
        // A null category maps to MASTER, like unknown ones.
        if (bedrockCategory == null) return SoundSource.MASTER;
        // Locale.ROOT keeps matching case-insensitive without locale-specific case rules.
        return switch (bedrockCategory.toLowerCase(Locale.ROOT)) {
            case "ambient" -> SoundSource.AMBIENT;
            case "block" -> SoundSource.BLOCKS;
            case "hostile" -> SoundSource.HOSTILE;
            case "music" -> SoundSource.MUSIC;
            case "player" -> SoundSource.PLAYERS;
            case "record" -> SoundSource.RECORDS;
            // Bottle and sparkler have no Java source of their own and share NEUTRAL.
            case "neutral", "bottle", "sparkler" -> SoundSource.NEUTRAL;
            case "ui" -> SoundSource.UI;
            case "weather" -> SoundSource.WEATHER;
            case "voice" -> SoundSource.VOICE;
            default -> SoundSource.MASTER; // unknown categories
        };
    }
}
