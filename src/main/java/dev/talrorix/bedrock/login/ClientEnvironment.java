package dev.talrorix.bedrock.login;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * What the wider client provides that the protocol needs to start a session.
 */
public interface ClientEnvironment {

    /** The locale strings used as Bedrock language codes. */
    List<String> BEDROCK_LOCALES = List.of("en_US", "en_GB", "de_DE", "es_ES",
            "es_MX", "fr_FR", "fr_CA", "it_IT", "ja_JP", "ko_KR", "pt_BR",
            "pt_PT", "ru_RU", "zh_CN", "zh_TW", "nl_NL", "bg_BG", "cs_CZ",
            "da_DK", "el_GR", "fi_FI", "hu_HU", "id_ID", "nb_NO", "pl_PL",
            "sk_SK", "sv_SE", "tr_TR", "uk_UA");

    /** Used until an application installs an environment. */
    ClientEnvironment DEFAULT = new ClientEnvironment() {
        @Override
        public CompletableFuture<SkinData> skin() {
            // This completes at once with the built-in default skin.
            return CompletableFuture.completedFuture(SkinData.steve());
        }

        @Override
        public String languageCode() {
            return "en_US";
        }
    };

    CompletableFuture<SkinData> skin();

    /** The client's language as a Bedrock locale string such as {@code de_DE}. */
    String languageCode();

    static ClientEnvironment current() {
        return Holder.current;
    }

    static void install(ClientEnvironment environment) {
        // Passing null brings back DEFAULT, so current() never returns null.
        Holder.current = environment == null ? DEFAULT : environment;
    }

    /** Lower-case Java language codes mapped to a Bedrock locale that stands in for them. */
    Map<String, String> LOCALE_ALIASES = Map.of(
            "no_no", "nb_NO", "nn_no", "nb_NO",
            "zh_hk", "zh_TW", "lzh", "zh_TW",
            "es_ar", "es_MX", "es_cl", "es_MX", "es_ec", "es_MX", "es_uy", "es_MX", "es_ve", "es_MX");

    /**
     * Maps a Java language code to a {@link #BEDROCK_LOCALES} entry: an exact
     * match, then an alias, then the first locale of the same language, and
     * {@code en_US} otherwise.
     */
    static String bedrockLanguage(String javaCode) {
        if (javaCode == null || javaCode.isEmpty()) {
            return "en_US";
        }
        // All matching ignores case. For example, DE_de matches de_DE.
        String code = javaCode.toLowerCase(Locale.ROOT);
        for (String locale : BEDROCK_LOCALES) {
            if (locale.toLowerCase(Locale.ROOT).equals(code)) {
                return locale;
            }
        }
        // The alias keys are lower-case, so the lookup uses the lower-cased code. For example,
        // es_ar becomes es_MX.
        String alias = LOCALE_ALIASES.get(code);
        if (alias != null) {
            return alias;
        }
        int split = code.indexOf('_');
        // A code with no underscore is treated as the whole language.
        String language = split < 0 ? code : code.substring(0, split);
        for (String locale : BEDROCK_LOCALES) {
            // The first locale in list order wins. For example, fr_be gives fr_FR, because fr_FR
            // is listed before fr_CA.
            if (locale.substring(0, locale.indexOf('_')).equals(language)) {
                return locale;
            }
        }
        return "en_US";
    }

    /** Holds the installed environment. */
    final class Holder {
        /**
         * This is volatile so that an install() on one thread is seen by current() on others.
         */
        private static volatile ClientEnvironment current = DEFAULT;

        private Holder() {}
    }
}
