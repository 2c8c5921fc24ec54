// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.codec.v818.serializer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

import org.cloudburstmc.protocol.bedrock.codec.BedrockCodecHelper;
import org.cloudburstmc.protocol.bedrock.codec.BedrockPacketSerializer;
import org.cloudburstmc.protocol.bedrock.data.auth.AuthPayload;
import org.cloudburstmc.protocol.bedrock.data.auth.AuthType;
import org.cloudburstmc.protocol.bedrock.data.auth.TokenPayload;
import org.cloudburstmc.protocol.bedrock.packet.LoginPacket;
import org.cloudburstmc.protocol.common.util.VarInts;

/**
 * Protocol version (int, big-endian), then a var-int sized block holding the auth JSON and the client
 * JWT, each as an int (little-endian) length and the text.
 */
public class LoginSerializer_v818 implements BedrockPacketSerializer<LoginPacket> {
    public static final LoginSerializer_v818 INSTANCE = new LoginSerializer_v818();

    @Override
    public void serialize(ByteBuf buffer, BedrockCodecHelper helper, LoginPacket packet) {
        buffer.writeInt(packet.getProtocolVersion());
        byte[] auth = writeAuthJwt(packet.getAuthPayload()).getBytes(StandardCharsets.UTF_8);
        byte[] client = (packet.getClientJwt() == null ? "" : packet.getClientJwt()).getBytes(StandardCharsets.UTF_8);
        VarInts.writeUnsignedInt(buffer, 8 + auth.length + client.length);
        buffer.writeIntLE(auth.length).writeBytes(auth);
        buffer.writeIntLE(client.length).writeBytes(client);
    }

    @Override
    public void deserialize(ByteBuf buffer, BedrockCodecHelper helper, LoginPacket packet) {
        packet.setProtocolVersion(buffer.readInt());
        ByteBuf body = buffer.readSlice(VarInts.readUnsignedInt(buffer));
        packet.setAuthPayload(readAuthJwt(readText(body)));
        packet.setClientJwt(readText(body));
    }

    private static String readText(ByteBuf body) {
        return body.readCharSequence(body.readIntLE(), StandardCharsets.UTF_8).toString();
    }

    /** The auth JSON for a payload: authentication type (ordinal minus one), certificate and token. */
    protected String writeAuthJwt(AuthPayload payload) {
        JsonObject json = new JsonObject();
        // This stub fills the JSON only for a TokenPayload, so any other payload, such as a
        // certificate chain, is written as an empty object with no AuthenticationType; the
        // CloudburstMC library also writes certificate chain payloads.
        if (payload instanceof TokenPayload token) {
            json.addProperty("AuthenticationType", payload.getAuthType() == null ? -1 : payload.getAuthType().ordinal() - 1);
            json.addProperty("Certificate", "");
            json.addProperty("Token", token.getToken());
        }
        return json.toString();
    }

    protected AuthPayload readAuthJwt(String json) {
        JsonObject object = JsonParser.parseString(json).getAsJsonObject();
        int type = object.has("AuthenticationType") ? object.get("AuthenticationType").getAsInt() + 1 : 0;
        AuthType authType = type > 0 && type < AuthType.values().length ? AuthType.values()[type] : AuthType.UNKNOWN;
        // This stub always builds a TokenPayload and ignores the Certificate field, unlike the
        // CloudburstMC library, which can also read a certificate chain payload.
        return new TokenPayload(object.has("Token") ? object.get("Token").getAsString() : "", authType);
    }
}
