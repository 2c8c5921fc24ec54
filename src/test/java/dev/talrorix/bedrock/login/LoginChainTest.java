/*
 * Checks the login chain end to end. An offline identity's token and client data are signed,
 * written through the codec with the mod's login serializer, and read back. The server handshake
 * JWT yields the same key both sides derive. Forged tokens, unusable auth types and offline id
 * rules are refused or checked. verifiedSigner and login are shared helpers, and the wire buffer
 * from login is read by hand after decoding.
 */
package dev.talrorix.bedrock.login;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.talrorix.bedrock.codec.Codecs;
import dev.talrorix.bedrock.codec.TalrorixLoginSerializer;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.time.Instant;
import java.util.Base64;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;

import org.cloudburstmc.protocol.bedrock.codec.BedrockCodec;
import org.cloudburstmc.protocol.bedrock.codec.BedrockCodecHelper;
import org.cloudburstmc.protocol.bedrock.codec.PacketSerializeException;
import org.cloudburstmc.protocol.bedrock.data.auth.AuthType;
import org.cloudburstmc.protocol.bedrock.data.auth.TokenPayload;
import org.cloudburstmc.protocol.bedrock.packet.LoginPacket;
import org.cloudburstmc.protocol.common.util.VarInts;
import org.jose4j.jws.JsonWebSignature;
import org.junit.jupiter.api.Test;

class LoginChainTest {

    /**
     * One codec helper is shared by every encode and decode here.
     */
    private static final BedrockCodecHelper HELPER = new BedrockCodecHelper();

    /** Verifies a compact JWT against the key its own x5u header names, and returns that key. */
    private static PublicKey verifiedSigner(String jwt) throws Exception {
        // The key comes from the token's own x5u header, so a passing check only proves
        // self-consistency; callers compare the returned key with the one they expect.
        JsonWebSignature jws = new JsonWebSignature();
        jws.setCompactSerialization(jwt);
        PublicKey key = BedrockJwt.decodePublicKey(jws.getHeader("x5u"));
        jws.setKey(key);
        assertTrue(jws.verifySignature(), "signature does not verify with its x5u key");
        return key;
    }

    /** The login as the connection builds it, written by the patched codec; the wire bytes are kept in {@code wire}. */
    private static LoginPacket login(BedrockCodec codec, LoginIdentity identity, ByteBuf wire) {
        LoginPacket login = new LoginPacket();
        login.setProtocolVersion(codec.getProtocolVersion());
        login.setAuthPayload(new TokenPayload(identity.token(), identity.authType()));
        login.setClientJwt(ClientData.jwt(identity, SkinData.steve(), codec.getMinecraftVersion(),
                "127.0.0.1:19132", "en_US"));
        // Encoding returns the packet id. Decoding a duplicate leaves wire's reader index at the
        // start, so the test can read the raw bytes afterwards.
        int id = codec.tryEncode(HELPER, wire, login);
        return (LoginPacket) codec.tryDecode(HELPER, wire.duplicate(), id);
    }

    @Test
    void anOfflineLoginIsSignedSentThroughThePatchedCodecAndReadBack() throws Exception {
        // A fresh offline identity with its own key pair, token and device id.
        LoginIdentity identity = LoginIdentitySource.ephemeralOffline("Steve");
        BedrockCodec codec = Codecs.forProtocol(2225);
        ByteBuf wire = Unpooled.buffer();
        LoginPacket read = login(codec, identity, wire);

        assertEquals(2225, read.getProtocolVersion());
        TokenPayload token = assertInstanceOf(TokenPayload.class, read.getAuthPayload());
        // An offline login is self-signed, and the identity's token passes unchanged through
        // encode and decode.
        assertEquals(AuthType.SELF_SIGNED, token.getAuthType());
        assertEquals(identity.token(), token.getToken());
        // The mod's serializer wrote the auth block: its placeholder certificate is on the wire.
        wire.skipBytes(4);
        // With four bytes already skipped, this varint is stepped over, leaving the little-endian
        // int length that prefixes the auth JSON.
        VarInts.readUnsignedInt(wire);
        JsonObject auth = JsonParser.parseString(wire.readCharSequence(wire.readIntLE(), StandardCharsets.UTF_8)
                .toString()).getAsJsonObject();
        assertEquals(TalrorixLoginSerializer.PLACEHOLDER_CERTIFICATE, auth.get("Certificate").getAsString());
        // SELF_SIGNED goes on the wire as authentication type 2.
        assertEquals(2, auth.get("AuthenticationType").getAsInt());

        // The identity token: signed by the account's own key, carrying its name and offline xuid.
        PublicKey signer = verifiedSigner(token.getToken());
        // The token's x5u key must be the identity's own public key.
        assertArrayEquals(identity.keyPair().getPublic().getEncoded(), signer.getEncoded());
        JsonObject claims = BedrockJwt.claims(token.getToken());
        assertEquals("Steve", claims.get("xname").getAsString());
        assertEquals(SelfSignedToken.offlineXuid("Steve"), claims.get("xid").getAsString());
        // cpk carries the signer key in the form encodePublicKey writes.
        assertEquals(BedrockJwt.encodePublicKey(signer), claims.get("cpk").getAsString());
        assertEquals(SelfSignedToken.AUDIENCE, claims.get("aud").getAsString());

        // The client data: same key, the player's name, the codec's game version and the address.
        assertArrayEquals(signer.getEncoded(), verifiedSigner(read.getClientJwt()).getEncoded());
        JsonObject client = BedrockJwt.claims(read.getClientJwt());
        assertEquals("Steve", client.get("ThirdPartyName").getAsString());
        assertEquals("1.26.60", client.get("GameVersion").getAsString());
        assertEquals("127.0.0.1:19132", client.get("ServerAddress").getAsString());
        assertEquals(identity.deviceId(), client.get("DeviceId").getAsString());
        assertFalse(client.has("Nonce"));
    }

    @Test
    void theServerHandshakeGivesTheKeyBothSidesDerive() throws Exception {
        KeyPair server = BedrockJwt.generateKeyPair();
        KeyPair client = BedrockJwt.generateKeyPair();
        // 16 ASCII bytes, base64-encoded into the handshake's salt claim.
        byte[] salt = "sixteen byte slt".getBytes(StandardCharsets.US_ASCII);
        String jwt = BedrockJwt.sign(server, "{\"salt\":\"" + Base64.getEncoder().encodeToString(salt) + "\"}");

        HandshakeCrypto.ServerHandshake handshake = HandshakeCrypto.parse(jwt);
        assertArrayEquals(server.getPublic().getEncoded(), handshake.serverKey().getEncoded());
        assertArrayEquals(salt, handshake.salt());
        // This is the client side: its private key with the server's public key taken from the
        // token.
        SecretKey key = HandshakeCrypto.deriveKey(client.getPrivate(), handshake.serverKey(), handshake.salt());

        // The server's side of the same exchange: ECDH with the client's key, then SHA-256(salt || secret).
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(server.getPrivate());
        agreement.doPhase(client.getPublic(), true);
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(salt);
        sha.update(agreement.generateSecret());
        // Equal keys show the salt is hashed before the shared secret; the other order would give
        // a different key.
        assertArrayEquals(sha.digest(), key.getEncoded());
    }

    @Test
    void forgedOrIncompleteTokensAndUnusableLoginsAreRefused() throws Exception {
        KeyPair server = BedrockJwt.generateKeyPair();
        KeyPair other = BedrockJwt.generateKeyPair();
        // A token whose x5u names a key other than the one that signed it.
        String signed = BedrockJwt.sign(other, "{\"salt\":\"AAAA\"}");
        String[] parts = signed.split("\\.");
        // A new header naming the server's key replaces the original. The signature covers the
        // header too, so it can no longer verify under either key.
        String header = Base64.getUrlEncoder().withoutPadding().encodeToString(("{\"alg\":\"ES384\",\"x5u\":\""
                + BedrockJwt.encodePublicKey(server.getPublic()) + "\"}").getBytes(StandardCharsets.UTF_8));
        assertThrows(GeneralSecurityException.class, () -> HandshakeCrypto.parse(header + "." + parts[1] + "." + parts[2]));
        // The token is correctly signed, but a payload without a salt is refused.
        assertThrows(GeneralSecurityException.class, () -> HandshakeCrypto.parse(BedrockJwt.sign(server, "{}")));
        // Input that does not parse as a JWT is also reported as GeneralSecurityException.
        assertThrows(GeneralSecurityException.class, () -> HandshakeCrypto.parse("not a jwt"));

        // A login whose auth type has no wire value is not written.
        LoginPacket login = new LoginPacket();
        login.setAuthPayload(new TokenPayload("t", AuthType.UNKNOWN));
        assertThrows(PacketSerializeException.class,
                () -> Codecs.forProtocol(2259).tryEncode(HELPER, Unpooled.buffer(), login));

        // Offline ids: FNV-1 (multiply, then xor), and a name over 15 characters sends no xid.
        assertEquals(0xaf63bd4c8601b7beL, SelfSignedToken.fnv1_64("a".getBytes(StandardCharsets.UTF_8)));
        // SixteenCharsName is 16 characters, one over the limit.
        String longName = SelfSignedToken.create(server, "SixteenCharsName", Instant.EPOCH);
        assertFalse(BedrockJwt.claims(longName).has("xid"));
        // Issued at the epoch, the token expires 86400 seconds later, one day.
        assertEquals(86400, BedrockJwt.claims(longName).get("exp").getAsLong());
    }
}
