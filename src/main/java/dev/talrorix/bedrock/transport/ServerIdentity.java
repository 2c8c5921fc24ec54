package dev.talrorix.bedrock.transport;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.talrorix.bedrock.login.BedrockJwt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.lang.JoseException;

/**
 * Checks the {@code a=identity} line of a NetherNet server's SDP: a token carrying the operator's
 * key ({@code cpk}) that must be signed by that key, and a detached signature by the same key over
 * the SDP's {@code a=fingerprint} lines.
 */
public final class ServerIdentity {

    private ServerIdentity() {
    }

    /** Tolerance on token expiry: the operator's clock and ours are not the same clock. */
    private static final long CLOCK_SKEW_S = 60;

    public enum Status {
        /**
         * Both signatures check out under the token's own key. {@code idp.domain} is not covered
         * by either signature.
         */
        VERIFIED,
        /** The server offered no {@code a=identity} line: it does not sign its SDP at all. */
        MISSING,
        /** A line was there and did not verify; see {@link Outcome#detail()}. */
        INVALID
    }

    /**
     * What the {@code a=identity} line says. {@code domain} and {@code detail} are peer supplied
     * and are clamped to printable ASCII at construction.
     *
     * @param keySha256 the SHA-256, lowercase hex, of the encoded form of the token's {@code cpk}
     */
    public record Outcome(Status status, String keySha256, String domain, String detail) {
        public Outcome {
            // Null becomes an empty string.
            domain = printable(domain);
            detail = printable(detail);
        }

        /** One line, switch on {@link #status} rather than on prose. */
        public String describe() {
            return switch (status) {
                // Shows only the first 16 hex digits of the key hash.
                case VERIFIED -> "verified key " + keySha256.substring(0, Math.min(16, keySha256.length()))
                        + (domain.isEmpty() ? "" : " (" + domain + ")");
                case MISSING -> "missing";
                case INVALID -> "invalid: " + detail;
            };
        }
    }

    /**
     * Reads the {@code a=identity} line out of {@code sdp} and checks everything checkable locally.
     * Failures of the line are reported as {@link Status#INVALID} rather than thrown.
     */
    public static Outcome check(String sdp, long nowEpochSeconds) {
        String line = null;
        // Only the first a=identity line is considered.
        for (String candidate : sdp.split("\r\n|\n")) {
            if (candidate.startsWith("a=identity:")) {
                line = candidate.substring("a=identity:".length()).trim();
                break;
            }
        }
        if (line == null) {
            return new Outcome(Status.MISSING, "", "", "");
        }

        String domain = "";
        String keyHash = "";
        // Declared outside the try, so an INVALID outcome after the key has parsed still carries
        // its hash.
        try {
            // The line is base64 JSON. It holds an optional idp.domain, and an assertion that is
            // itself a JSON string holding token and fingerprints.
            JsonObject envelope = JsonParser.parseString(
                    new String(BedrockJwt.decodeBase64(line), StandardCharsets.UTF_8)).getAsJsonObject();
            if (envelope.has("idp") && envelope.get("idp").isJsonObject()
                    && envelope.getAsJsonObject("idp").has("domain")) {
                domain = envelope.getAsJsonObject("idp").get("domain").getAsString();
            }

            JsonObject assertion = JsonParser.parseString(envelope.get("assertion").getAsString())
                    .getAsJsonObject();
            String token = assertion.get("token").getAsString();
            String fingerprints = assertion.get("fingerprints").getAsString();

            // The claims are read unverified first: the key to verify the token with is inside it.
            JsonObject claims = BedrockJwt.claims(token);
            if (!claims.has("cpk")) {
                return new Outcome(Status.INVALID, "", domain, "token has no cpk");
            }
            // A null key from operatorKey surfaces as a NullPointerException at getEncoded and is
            // reported as INVALID.
            PublicKey key = operatorKey(claims.get("cpk"));
            keyHash = sha256(key.getEncoded());

            // The token is checked against the key it carries. A pass shows only that the signer
            // holds cpk; keySha256 is what tells operators apart.
            JsonWebSignature check = new JsonWebSignature();
            check.setCompactSerialization(token);
            check.setKey(key);
            if (!check.verifySignature()) {
                return new Outcome(Status.INVALID, keyHash, domain, "token is not signed by its cpk");
            }
            // A token without exp never expires here. Example with exp 1000: now 1060 passes, 1061
            // is expired.
            if (claims.has("exp") && claims.get("exp").getAsLong() + CLOCK_SKEW_S < nowEpochSeconds) {
                return new Outcome(Status.INVALID, keyHash, domain, "token expired");
            }

            String canonical = canonicalFingerprints(sdp);
            if (canonical == null) {
                return new Outcome(Status.INVALID, keyHash, domain, "no a=fingerprint lines");
            }

            // The limit of -1 keeps empty parts. A detached JWS is header..signature, with an
            // empty middle.
            String[] parts = fingerprints.split("\\.", -1);
            if (parts.length != 3 || !parts[1].isEmpty()) {
                return new Outcome(Status.INVALID, keyHash, domain, "fingerprints are not a detached JWS");
            }
            JsonWebSignature detached = new JsonWebSignature();
            detached.setCompactSerialization(fingerprints);
            // The payload is rebuilt from this SDP, so the signature must cover the fingerprints
            // actually offered.
            detached.setPayload(canonical);
            detached.setKey(key);
            if (!detached.verifySignature()) {
                return new Outcome(Status.INVALID, keyHash, domain, "fingerprint signature does not match");
            }
            return new Outcome(Status.VERIFIED, keyHash, domain, "");
        } catch (JoseException | GeneralSecurityException | RuntimeException e) {
            // Any parse or signature failure makes the line invalid; the text is clamped by Outcome.
            return new Outcome(Status.INVALID, keyHash, domain,
                    e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    /**
     * The detached payload the fingerprint signature covers: the {@code a=fingerprint} values, in
     * SDP order, as JSON. {@code null} when the SDP has none.
     */
    static String canonicalFingerprints(String sdp) {
        List<String> entries = new ArrayList<>();
        for (String line : sdp.split("\r\n|\n")) {
            if (line.startsWith("a=fingerprint:")) {
                String[] parts = line.substring("a=fingerprint:".length()).trim().split(" ");
                // Lines that do not split into exactly two space-separated fields are skipped.
                if (parts.length == 2) {
                    // Built without escaping. The verified bytes must equal the signed bytes.
                    // Example: sha-256 AB:CD gives
                    // {"fingerprint":[{"algorithm":"sha-256","digest":"AB:CD"}]}.
                    entries.add("{\"algorithm\":\"" + parts[0] + "\",\"digest\":\"" + parts[1] + "\"}");
                }
            }
        }
        return entries.isEmpty() ? null
                : "{\"fingerprint\":[" + String.join(",", entries) + "]}";
    }

    /** The {@code cpk} claim, either a JWK object or an encoded key string. */
    private static PublicKey operatorKey(JsonElement cpk) throws JoseException, GeneralSecurityException {
        if (cpk.isJsonObject()) {
            // A JWK that is not a public key gives null.
            return JsonWebKey.Factory.newJwk(cpk.toString()).getKey() instanceof PublicKey key ? key : null;
        }
        return BedrockJwt.decodePublicKey(cpk.getAsString());
    }

    /**
     * Filters peer supplied text down to at most 120 printable ASCII characters, replacing
     * everything else with {@code ?}.
     */
    static String printable(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(Math.min(text.length(), 120));
        // Stops at 120 characters. Example: "ab\ncd" becomes "ab?cd".
        for (int i = 0; i < text.length() && out.length() < 120; i++) {
            char c = text.charAt(i);
            out.append(c >= ' ' && c <= '~' ? c : '?');
        }
        return out.toString();
    }

    static String sha256(byte[] data) {
        try {
            // Every Java platform provides SHA-256, so the catch is not expected to run.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
