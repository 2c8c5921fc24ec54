package dev.talrorix.account;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * A fixed, development-only Xbox identity.
 *
 * <p>{@link #minecraftServicesAuthorization()} carries a correctly-shaped but <em>unsigned</em>
 * {@code MCToken} (a base64url JWT with {@code alg: none}), so it can be decoded but not verified.
 *
 * <p>No secret is involved, so {@link #devOnly()} is {@code true}.
 */
final class DevXboxCredentials implements XboxCredentials {
    static final DevXboxCredentials INSTANCE = new DevXboxCredentials();

    static final String XUID = "1000000000000001";
    static final String GAMERTAG = "TalrorixDev";

    /**
     * System property that overrides {@link #GAMERTAG}. Read on every call rather than baked into a
     * constant; when it is unset or blank, the static {@link #GAMERTAG} is used.
     */
    static final String GAMERTAG_PROPERTY = "talrorix.dev.gamertag";
    static final String PMID = "d0000000-0000-4000-8000-000000000001";

    /** The unsigned JWT handed out as the {@code MCToken} header's token. */
    private static final String MC_TOKEN = "MCToken " + unsignedJwt("{"
            + "\"pmid\":\"" + PMID + "\","
            + "\"xid\":\"" + XUID + "\","
            + "\"exp\":4102444800}");

    private DevXboxCredentials() {}

    @Override
    public String xuid() {
        return XUID;
    }

    @Override
    public String gamertag() {
        // The "" default makes unset and whitespace-only behave alike. Example: " Tester " is
        // returned as "Tester", and "  " falls back to GAMERTAG.
        String override = System.getProperty(GAMERTAG_PROPERTY, "").strip();
        return override.isEmpty() ? GAMERTAG : override;
    }

    @Override
    public String xboxLiveAuthorization() {
        return "XBL3.0 x=dev;dev";
    }

    @Override
    public String minecraftServicesAuthorization() {
        return MC_TOKEN;
    }

    @Override
    public void invalidateXboxLive() {
        // Nothing cached, nothing to drop — the identity is static.
    }

    @Override
    public String realmsAuthorization() {
        return "XBL3.0 x=dev;realms-dev";
    }

    @Override
    public boolean devOnly() {
        return true;
    }

    /** A JWS with {@code alg: none}: {@code base64url(header) . base64url(payload) . } (no signature). */
    private static String unsignedJwt(String payloadJson) {
        // JWT segments are base64url with no '=' padding.
        Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
        String header = url.encodeToString(
                "{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String payload = url.encodeToString(payloadJson.getBytes(StandardCharsets.UTF_8));
        // The trailing dot keeps an empty third segment, so the token still splits into three
        // parts.
        return header + "." + payload + ".";
    }
}
