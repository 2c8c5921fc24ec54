/*
 * Builds the claims for the client-data token and signs them with the identity's key pair through
 * BedrockJwt. Values come from the LoginIdentity, the SkinData, the caller's game version, address
 * and language, and fixed device values in ClientDevice. The skin geometry text is read once from
 * a classpath resource and cached in a static field that all threads share. The overloads without
 * a nonce pass null, which leaves the Nonce claim out.
 */
package dev.talrorix.bedrock.login;

import dev.talrorix.bedrock.ClientDevice;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the client-data JWT the client sends alongside its identity token.
 */
public final class ClientData {

    private static final String GEOMETRY_RESOURCE = "/assets/talrorix/data/net/skin_geometry.json";

    /**
     * Null means the resource has not been read yet; after the first read it holds the text, or an
     * empty string if the read failed.
     */
    private static volatile String geometry;

    private ClientData() {}

    public static Map<String, Object> claims(LoginIdentity identity, SkinData skin,
                                             String gameVersion, String serverAddress,
                                             String languageCode) {
        // A null nonce means the token has no Nonce claim.
        return claims(identity, skin, gameVersion, serverAddress, languageCode, null);
    }

    /**
     * {@code expectedNonce} is added as the {@code Nonce} claim when it is
     * neither null nor empty.
     */
    public static Map<String, Object> claims(LoginIdentity identity, SkinData skin,
                                             String gameVersion, String serverAddress,
                                             String languageCode, String expectedNonce) {
        Base64.Encoder base64 = Base64.getEncoder();
        // LinkedHashMap keeps insertion order, so the JSON lists the claims in the order they are
        // put here.
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("AnimatedImageData", List.of());
        claims.put("ArmSize", skin.slim() ? "slim" : "wide");
        claims.put("CapeData", "");
        claims.put("CapeId", "");
        claims.put("CapeImageHeight", 0);
        claims.put("CapeImageWidth", 0);
        claims.put("CapeOnClassicSkin", false);
        claims.put("ClientRandomId", identity.clientRandomId());
        claims.put("ClientEditorConnectionIntent", 0);
        claims.put("ClientIsEditorCapable", false);
        claims.put("CompatibleWithClientSideChunkGen", false);
        claims.put("CurrentInputMode", ClientDevice.INPUT_MODE);
        claims.put("DefaultInputMode", ClientDevice.INPUT_MODE);
        claims.put("DeviceId", identity.deviceId());
        claims.put("DeviceModel", ClientDevice.deviceModel(identity.deviceId()));
        claims.put("DeviceOS", ClientDevice.DEVICE_OS);
        claims.put("FilterProfanity", false);
        claims.put("GameVersion", gameVersion);
        claims.put("GraphicsMode", ClientDevice.GRAPHICS_MODE);
        claims.put("GuiScale", ClientDevice.GUI_SCALE);
        claims.put("IsEditorMode", false);
        claims.put("IsPartyLeader", false);
        claims.put("LanguageCode", languageCode);
        claims.put("MaxViewDistance", ClientDevice.MAX_VIEW_DISTANCE);
        claims.put("MemoryTier", ClientDevice.MEMORY_TIER);
        // An empty nonce counts the same as null: for "" there is no Nonce key at all.
        if (expectedNonce != null && !expectedNonce.isEmpty()) {
            claims.put("Nonce", expectedNonce);
        }
        claims.put("OverrideSkin", false);
        claims.put("PartyId", "");
        claims.put("PersonaPieces", List.of());
        claims.put("PersonaSkin", false);
        claims.put("PieceTintColors", List.of());
        claims.put("PlatformOfflineId", "");
        claims.put("PlatformOnlineId", "");
        claims.put("PlatformType", ClientDevice.PLATFORM_TYPE);
        claims.put("PlayFabId", identity.playFabId());
        claims.put("PremiumSkin", false);
        claims.put("ProfileHash", "");
        claims.put("SelfSignedId", identity.selfSignedId());
        claims.put("ServerAddress", serverAddress);
        claims.put("SkinAnimationData", "");
        claims.put("SkinColor", "#0");
        // The skin pixels are Base64-encoded as raw bytes, while geometry, engine version and
        // resource patch are strings turned into UTF-8 bytes first.
        claims.put("SkinData", base64.encodeToString(skin.rgba()));
        // If the geometry resource could not be read, geometry() returns "", and the Base64 of no
        // bytes is also "".
        claims.put("SkinGeometryData",
                base64.encodeToString(geometry().getBytes(StandardCharsets.UTF_8)));
        claims.put("SkinGeometryDataEngineVersion",
                base64.encodeToString("0.0.0".getBytes(StandardCharsets.UTF_8)));
        claims.put("SkinId", skin.skinId());
        claims.put("SkinImageHeight", skin.height());
        claims.put("SkinImageWidth", skin.width());
        claims.put("SkinResourcePatch",
                base64.encodeToString(skin.resourcePatch().getBytes(StandardCharsets.UTF_8)));
        claims.put("ThirdPartyName", identity.displayName());
        claims.put("TrustedSkin", false);
        claims.put("UIProfile", ClientDevice.UI_PROFILE);
        return claims;
    }

    /** The client-data JWT, signed with the identity's key pair. */
    public static String jwt(LoginIdentity identity, SkinData skin, String gameVersion,
                             String serverAddress, String languageCode) {
        return jwt(identity, skin, gameVersion, serverAddress, languageCode, null);
    }

    /** {@link #claims(LoginIdentity, SkinData, String, String, String, String)} signed. */
    public static String jwt(LoginIdentity identity, SkinData skin, String gameVersion,
                             String serverAddress, String languageCode, String expectedNonce) {
        // The claims map is serialized to JSON with the shared Gson instance, and that JSON text
        // is what gets signed.
        return BedrockJwt.sign(identity.keyPair(),
                BedrockJwt.GSON.toJson(claims(identity, skin, gameVersion, serverAddress,
                        languageCode, expectedNonce)));
    }

    public static String geometry() {
        // The field is read once into a local so the check and the return see the same value; two
        // threads may both miss and both read the resource, each storing the same text.
        String cached = geometry;
        if (cached != null) {
            return cached;
        }
        // The leading slash makes the path absolute from the classpath root, and
        // getResourceAsStream returns null when nothing is there.
        try (InputStream in = ClientData.class.getResourceAsStream(GEOMETRY_RESOURCE)) {
            if (in == null) {
                // A missing resource is turned into an IOException so the catch below handles it
                // the same way as a failed read.
                throw new IOException("missing " + GEOMETRY_RESOURCE);
            }
            cached = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A missing or unreadable resource yields empty geometry.
            cached = "";
        }
        // The empty string from a failure is cached too, so later calls return it without trying
        // the resource again.
        geometry = cached;
        return cached;
    }
}
