/*
 * Builds and reads the tokens and EC P-384 keys used in the Bedrock login. sign produces a compact
 * ES384 token whose header carries its own public key. claims and claim read a token's payload
 * without checking its signature. The key helpers generate secp384r1 pairs and convert them to and
 * from base64 DER. Decoding failures surface as GeneralSecurityException, and decodeBase64 accepts
 * both base64 alphabets.
 */
package dev.talrorix.bedrock.login;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.lang.JoseException;

/**
 * The JWTs and EC P-384 keys of the Bedrock login: compact ES384 signatures whose header names the
 * signing public key in {@code x5u}, and keys as base64 X.509 / PKCS#8.
 */
public final class BedrockJwt {

    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private BedrockJwt() {}

    public static String sign(KeyPair keyPair, String json) {
        JsonWebSignature jws = new JsonWebSignature();
        jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.ECDSA_USING_P384_CURVE_AND_SHA384);
        // x5u carries the base64 X.509 form of the signing public key, so the token names the key
        // that verifies it.
        jws.setHeader("x5u", encodePublicKey(keyPair.getPublic()));
        jws.setPayload(json);
        jws.setKey(keyPair.getPrivate());
        try {
            // The result has the form header.payload.signature, each part base64url-encoded.
            return jws.getCompactSerialization();
        } catch (JoseException e) {
            throw new IllegalStateException("Cannot sign a Bedrock JWT", e);
        }
    }

    /** The payload of a compact JWT, not verified. */
    public static JsonObject claims(String jwt) {
        // Splits on a literal dot. parts[1] is the payload, and the signature is never looked at.
        String[] parts = jwt.split("\\.");
        if (parts.length < 2) {
            throw new IllegalArgumentException("Not a compact JWT");
        }
        return JsonParser.parseString(new String(decodeBase64(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** One string claim of a JWT's payload, or the fallback when it is missing or unreadable. */
    public static String claim(String jwt, String name, String fallback) {
        try {
            JsonObject claims = claims(jwt);
            // A missing claim, or one that is an object or array, gives the fallback. So does any
            // parse failure, which is caught below.
            return claims.has(name) && claims.get(name).isJsonPrimitive() ? claims.get(name).getAsString() : fallback;
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    public static KeyPair generateKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            // secp384r1 is the P-384 curve that ES384 signatures require.
            generator.initialize(new ECGenParameterSpec("secp384r1"));
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("No EC P-384 key generator", e);
        }
    }

    public static String encodePublicKey(PublicKey key) {
        return Base64.getEncoder().encodeToString(key.getEncoded());
    }

    public static String encodePrivateKey(PrivateKey key) {
        return Base64.getEncoder().encodeToString(key.getEncoded());
    }

    public static KeyPair decodeKeyPair(String publicKey, String privateKey) throws GeneralSecurityException {
        try {
            return new KeyPair(decodePublicKey(publicKey),
                    KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(decodeBase64(privateKey))));
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("Not an EC private key", e);
        }
    }

    public static ECPublicKey decodePublicKey(String publicKey) throws GeneralSecurityException {
        try {
            return (ECPublicKey) KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(decodeBase64(publicKey)));
        } catch (IllegalArgumentException | ClassCastException e) {
            throw new GeneralSecurityException("Not an EC public key", e);
        }
    }

    /** Standard or URL-safe base64, padding optional. */
    public static byte[] decodeBase64(String text) {
        // Maps the URL-safe characters - and _ onto + and /. The whitespace trim lets stored or
        // pasted keys with line ends decode.
        return Base64.getDecoder().decode(text.trim().replace('-', '+').replace('_', '/'));
    }
}
