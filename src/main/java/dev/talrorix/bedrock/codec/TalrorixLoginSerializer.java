package dev.talrorix.bedrock.codec;

import com.google.gson.JsonObject;

import org.cloudburstmc.protocol.bedrock.codec.v818.serializer.LoginSerializer_v818;
import org.cloudburstmc.protocol.bedrock.data.auth.AuthPayload;
import org.cloudburstmc.protocol.bedrock.data.auth.AuthType;
import org.cloudburstmc.protocol.bedrock.data.auth.TokenPayload;

/**
 * Writes token auth payloads as a JSON object with the auth type, a placeholder certificate and the
 * token. Everything else defers to the stock writer.
 */
public final class TalrorixLoginSerializer extends LoginSerializer_v818 {

    public static final TalrorixLoginSerializer INSTANCE = new TalrorixLoginSerializer();

    /** Placeholder value for the legacy certificate chain slot. */
    public static final String PLACEHOLDER_CERTIFICATE = "{\"chain\":[\"..\"]}\n";

    @Override
    protected String writeAuthJwt(AuthPayload payload) {
        if (payload instanceof TokenPayload token) {
            // These are rejected because UNKNOWN has no meaningful wire value.
            if (payload.getAuthType() == null || payload.getAuthType() == AuthType.UNKNOWN) {
                throw new IllegalArgumentException("Login needs a FULL or SELF_SIGNED auth type");
            }
            JsonObject json = new JsonObject();
            // The wire value is the ordinal minus one, so reordering AuthType changes what is
            // sent.
            json.addProperty("AuthenticationType", payload.getAuthType().ordinal() - 1);
            json.addProperty("Certificate", PLACEHOLDER_CERTIFICATE);
            json.addProperty("Token", token.getToken());
            return json.toString();
        }
        // Payloads that are not token payloads keep the stock encoding.
        return super.writeAuthJwt(payload);
    }
}
