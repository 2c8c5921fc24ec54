package dev.talrorix.bedrock.login;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.channel.ChannelPipeline;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.cloudburstmc.protocol.bedrock.netty.codec.encryption.BedrockEncryptionDecoder;
import org.cloudburstmc.protocol.bedrock.netty.codec.encryption.BedrockEncryptionEncoder;
import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.lang.JoseException;

/**
 * The encryption the server settles on during the handshake.
 *
 * <p>The server's handshake token must be signed with {@code ES384} by the
 * key in its {@code x5u} header; that key and the token's salt make up the
 * handshake.
 */
public final class HandshakeCrypto {

    private static final AlgorithmConstraints ES384_ONLY =
            new AlgorithmConstraints(AlgorithmConstraints.ConstraintType.PERMIT, "ES384");

    private HandshakeCrypto() {}

    /** The server's key and salt from the handshake JWT. */
    public record ServerHandshake(ECPublicKey serverKey, byte[] salt) {}

    public static ServerHandshake parse(String jwt) throws GeneralSecurityException {
        try {
            JsonWebSignature jws = new JsonWebSignature();
            jws.setCompactSerialization(jwt);
            // Only ES384 is allowed. A token signed with any other algorithm fails in jose4j, and
            // that error is reported as a malformed JWT.
            jws.setAlgorithmConstraints(ES384_ONLY);
            String x5u = jws.getHeader("x5u");
            if (x5u == null) {
                throw new GeneralSecurityException("Handshake JWT has no x5u header");
            }
            // The verification key comes from the token's own x5u header, and the signature is
            // checked against that key.
            ECPublicKey serverKey = BedrockJwt.decodePublicKey(x5u);
            jws.setKey(serverKey);
            if (!jws.verifySignature()) {
                throw new GeneralSecurityException("Handshake JWT signature does not match its key");
            }
            // The payload has already been verified above, so reading it through the unverified
            // accessor is sound.
            JsonObject payload = JsonParser.parseString(jws.getUnverifiedPayload()).getAsJsonObject();
            if (!payload.has("salt")) {
                throw new GeneralSecurityException("Handshake JWT has no salt");
            }
            return new ServerHandshake(serverKey,
                    BedrockJwt.decodeBase64(payload.get("salt").getAsString()));
        } catch (JoseException | IllegalStateException | IllegalArgumentException e) {
            // JSON that is not an object, or a salt that is not a string, throws a runtime
            // exception. That exception is rethrown here as a checked error.
            throw new GeneralSecurityException("Malformed handshake JWT: " + e.getMessage(), e);
        }
    }

    /** {@code SHA-256(salt || ECDH secret)} - the salt goes in first. */
    public static SecretKey deriveKey(PrivateKey privateKey, PublicKey remoteKey, byte[] salt)
            throws GeneralSecurityException {
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(privateKey);
        // true marks this as the last phase, which is all a two-party ECDH needs.
        agreement.doPhase(remoteKey, true);
        byte[] secret = agreement.generateSecret();

        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The salt must go in before the secret. Swapping them changes the key.
        digest.update(salt);
        digest.update(secret);
        // SHA-256 gives 32 bytes, so this is an AES-256 key.
        return new SecretKeySpec(digest.digest(), "AES");
    }

    /** AES/CTR with an IV of the key's first twelve bytes followed by {@code 0, 0, 0, 2}. */
    public static Cipher cipher(SecretKey key, boolean encrypt) throws GeneralSecurityException {
        // The first 16 key bytes are copied, then bytes 12 to 15 are overwritten.
        byte[] iv = Arrays.copyOf(key.getEncoded(), 16);
        iv[12] = 0;
        iv[13] = 0;
        iv[14] = 0;
        iv[15] = 2;
        // CTR is a stream mode, so encrypted frames keep their exact length.
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        return cipher;
    }

    /**
     * Adds the encryption codecs after the frame-id codec, failing if either
     * is already in the pipeline.
     */
    public static void install(ChannelPipeline pipeline, SecretKey key) throws GeneralSecurityException {
        // Installing twice would encrypt every frame twice.
        if (pipeline.get(BedrockEncryptionEncoder.class) != null
                || pipeline.get(BedrockEncryptionDecoder.class) != null) {
            throw new IllegalStateException("Encryption is already enabled");
        }
        // Both codecs are added right after frame-id-codec, which must already exist. The decoder
        // goes in last, so the final order is frame-id-codec, decoder, encoder. Each codec gets
        // its own Cipher because each direction keeps its own counter state.
        pipeline.addAfter("frame-id-codec", "bedrock-encryption-encoder",
                new BedrockEncryptionEncoder(key, cipher(key, true)));
        pipeline.addAfter("frame-id-codec", "bedrock-encryption-decoder",
                new BedrockEncryptionDecoder(key, cipher(key, false)));
    }
}
