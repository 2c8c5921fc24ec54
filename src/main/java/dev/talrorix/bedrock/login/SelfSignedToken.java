package dev.talrorix.bedrock.login;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The self-signed identity token used for offline logins.
 */
public final class SelfSignedToken {

    public static final String AUDIENCE = "api://auth-minecraft-services/multiplayer";

    public static final Duration LIFETIME = Duration.ofDays(1);

    /** A name longer than this carries no {@code xid} claim. */
    public static final int MAX_NAME_WITH_XUID = 15;

    private SelfSignedToken() {}

    public static String create(KeyPair keyPair, String name, Instant now) {
        String publicKey = BedrockJwt.encodePublicKey(keyPair.getPublic());
        String xuid = offlineXuid(name);

        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("aud", AUDIENCE);
        claims.put("cpk", publicKey);
        claims.put("leguuid", LoginIdentity.identityUuid(xuid).toString());
        // The mid claim is the upper-cased form of the lowercase hex PlayFab id.
        claims.put("mid", offlinePlayFabId(name).toUpperCase(Locale.ROOT));
        claims.put("nid", "");
        claims.put("nname", "");
        claims.put("pid", "");
        claims.put("pname", "");
        // A name longer than 15 characters sends no xid, but it still sends xname and leguuid.
        if (name.length() <= MAX_NAME_WITH_XUID) {
            claims.put("xid", xuid);
        }
        claims.put("xname", name);
        claims.put("iat", now.getEpochSecond());
        // The token expires one day after it is issued, so exp is iat plus 86400.
        claims.put("exp", now.plus(LIFETIME).getEpochSecond());
        return BedrockJwt.sign(keyPair, BedrockJwt.GSON.toJson(claims));
    }

    /** The absolute value of the name's FNV-1 hash, in plain decimal. */
    public static String offlineXuid(String name) {
        return Long.toString(Math.abs(fnv1_64(name.getBytes(StandardCharsets.UTF_8))));
    }

    /** The same hash in hex. */
    public static String offlinePlayFabId(String name) {
        // toHexString treats the hash as unsigned and drops leading zeros.
        return Long.toHexString(fnv1_64(name.getBytes(StandardCharsets.UTF_8)));
    }

    /** FNV-1 over 64 bits, which is multiply-then-xor rather than FNV-1a. */
    public static long fnv1_64(byte[] data) {
        long hash = 0xCBF29CE484222325L;
        for (byte b : data) {
            // The order is multiply, then xor. Swapping the two lines gives FNV-1a and changes
            // every offline xuid and PlayFab id.
            hash *= 0x100000001B3L;
            // Masking with 0xFF stops bytes of 0x80 and above from being sign-extended.
            hash ^= b & 0xFF;
        }
        return hash;
    }

    /**
     * Whether the name is at most 15 ASCII letters, digits, underscores and
     * single inner spaces, and does not start with a digit.
     */
    public static boolean isValidName(String name) {
        // The length is counted in UTF-16 chars.
        if (name == null || name.isEmpty() || name.length() > MAX_NAME_WITH_XUID) {
            return false;
        }
        // This rejects a leading space, a trailing space, or two spaces in a row.
        if (name.charAt(0) == ' ' || name.charAt(name.length() - 1) == ' ' || name.contains("  ")) {
            return false;
        }
        if (Character.isDigit(name.charAt(0))) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z')
                    || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9')
                    || c == ' '
                    || c == '_';
            if (!ok) {
                return false;
            }
        }
        return true;
    }
}
