package dev.talrorix.translate.pack;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.talrorix.TalrorixConfig;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.pack.client.SkinGeometryPayload;
import dev.talrorix.translate.pack.content.LenientJson;
import dev.talrorix.translate.pack.model.BuiltinGeometry;
import dev.talrorix.translate.pack.model.Geometry;
import dev.talrorix.translate.pack.model.GeometryParser;
import dev.talrorix.translate.player.PlayerRegistry;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;

import org.cloudburstmc.protocol.bedrock.data.skin.ImageData;
import org.cloudburstmc.protocol.bedrock.data.skin.SerializedSkin;
import org.cloudburstmc.protocol.bedrock.packet.PlayerListPacket;
import org.cloudburstmc.protocol.bedrock.packet.PlayerSkinPacket;

/**
 * Bedrock skins carry their geometry as a JSON blob that no Java client
 * understands; this turns custom geometry into a payload for the Java client.
 *
 * <p>The parse runs once per distinct geometry; per player only the RGBA
 * pixels are converted.</p>
 */
public final class PackSkins {

    /**
     * Largest skin width or height accepted, in pixels.
     */
    private static final int MAX_SIZE = 1024;
    /** Upper bound on the inline geometry JSON accepted from the server. */
    static final int MAX_GEOMETRY_CHARS = 2 << 20;
    /**
     * This is an access-ordered map, so it keeps the 64 most recently used parses. It is shared by
     * every session, and even get reorders entries, which is why every call goes through the
     * synchronized wrapper.
     */
    private static final Map<String, Geometry> PARSED =
            Collections.synchronizedMap(new LinkedHashMap<>(64, 0.75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<String, Geometry> eldest) {
                    return size() > 64;
                }
            });

    /** Bedrock identities drive skins; Java renders by whatever identity the tab names. */
    public static final class Sent {
        // Bedrock uuid -> the uuid we advertised its skin under, so a row that
        // leaves us can be followed by the matching release instead of leaking.
        final Map<UUID, UUID> javaUuids = new HashMap<>();
    }

    private PackSkins() {}

    static void onPlayerList(TalrorixSession session, PlayerListPacket packet) {
        Sent sent = session.state(Sent.class);
        PlayerRegistry players = session.state(PlayerRegistry.class);
        for (PlayerListPacket.Entry entry : packet.getEntries()) {
            // An entry's own action takes precedence over the packet-wide one.
            PlayerListPacket.Action action = entry.getAction() != null ? entry.getAction() : packet.getAction();

            if (action == PlayerListPacket.Action.REMOVE) {
                // A player the registry still knows keeps its geometry.
                if (players.get(entry.getUuid()) != null) {
                    if (sent.javaUuids.containsKey(entry.getUuid())) {
                        // Counts only players whose geometry is being kept.
                        DebugStats.inc("pack.skins.keptUnlisted");
                    }
                    continue;
                }

                // A row left the player list, so its geometry has no reason to
                // stay on the client either.
                UUID javaUuid = sent.javaUuids.remove(entry.getUuid());
                // A release is sent only for players that were given geometry. A null skin in the
                // payload means release.
                if (javaUuid != null) {
                    session.sendJava(new ClientboundCustomPayloadPacket(new SkinGeometryPayload(javaUuid, null)));
                }
                continue;
            }

            // Any action other than REMOVE is treated as adding or updating the skin.
            apply(session, sent, entry.getUuid(), entry.getSkin());
        }
    }

    /** Releases the geometry sent for players the registry no longer knows. */
    static void releaseForgotten(TalrorixSession session) {
        Sent sent = session.state(Sent.class);
        if (sent.javaUuids.isEmpty()) return;
        PlayerRegistry players = session.state(PlayerRegistry.class);
        // Uses the iterator so entries can be removed during the walk.
        var it = sent.javaUuids.entrySet().iterator();
        while (it.hasNext()) {
            var remembered = it.next();
            if (players.get(remembered.getKey()) != null) continue;
            it.remove();
            session.sendJava(new ClientboundCustomPayloadPacket(
                    new SkinGeometryPayload(remembered.getValue(), null)));
        }
    }

    static void onPlayerSkin(TalrorixSession session, PlayerSkinPacket packet) {
        apply(session, session.state(Sent.class), packet.getUuid(), packet.getSkin());
    }

    private static void apply(TalrorixSession session, Sent sent, UUID bedrockUuid, SerializedSkin skin) {
        PlayerRegistry.Entry player = session.state(PlayerRegistry.class).get(bedrockUuid);
        // Without a registry entry, the skin is advertised under the Bedrock uuid itself.
        UUID javaUuid = player != null ? player.javaUuid : bedrockUuid;

        // With custom models turned off, this takes the release path below.
        SkinGeometryPayload.Skin custom = TalrorixConfig.get().packCustomModels ? custom(skin) : null;
        UUID previous = sent.javaUuids.get(bedrockUuid);
        if (custom == null) {
            // Only remove what was added earlier.
            if (previous != null) {
                sent.javaUuids.remove(bedrockUuid);
                session.sendJava(new ClientboundCustomPayloadPacket(new SkinGeometryPayload(previous, null)));
            }
            return;
        }

        // The model has to follow the id the tab carries: a changed id moves
        // the model to the new one and releases the old.
        if (previous != null && !previous.equals(javaUuid)) {
            session.sendJava(new ClientboundCustomPayloadPacket(new SkinGeometryPayload(previous, null)));
        }
        // Recorded before sending, so a later REMOVE or releaseForgotten can find it.
        sent.javaUuids.put(bedrockUuid, javaUuid);
        session.sendJava(new ClientboundCustomPayloadPacket(new SkinGeometryPayload(javaUuid, custom)));
    }

    /** @return the Java skin, or null when the skin has no usable custom geometry. */
    public static SkinGeometryPayload.Skin custom(SerializedSkin skin) {
        if (skin == null) return null;
        String name = geometryName(skin);
        if (BuiltinGeometry.isStandardSkin(name)) return null;
        String data = skin.getGeometryData();
        // The literal text "null" is treated like missing geometry.
        if (data == null || data.isBlank() || data.equals("null")) return null;
        // The raw geometry is JSON delivered inline by the skin packet.
        if (data.length() > MAX_GEOMETRY_CHARS) {
            DebugStats.inc("pack.limits.skinGeometry");
            return null;
        }

        ImageData image = skin.getSkinData();
        if (image == null || image.getWidth() <= 0 || image.getHeight() <= 0
                || image.getWidth() > MAX_SIZE || image.getHeight() > MAX_SIZE) {
            return null;
        }
        byte[] rgba = image.getImage();
        // Needs exactly 4 bytes per pixel. For example, 64x64 needs 16384 bytes. At the 1024 limit
        // the product is 4,194,304, which fits in an int.
        if (rgba == null || rgba.length != image.getWidth() * image.getHeight() * 4) return null;

        // The name is part of the key because one JSON blob can hold several geometries.
        String geometryKey = sha1(data + "|" + name);
        Geometry geometry = PARSED.get(geometryKey);
        if (geometry == null) {
            geometry = parse(data, name);
            // Failed parses are not cached, so the same bad geometry is parsed again on every
            // skin.
            if (geometry != null) PARSED.put(geometryKey, geometry);
        }
        // A geometry without bones counts as unreadable.
        if (geometry == null || geometry.bones().isEmpty()) {
            DebugStats.inc("pack.skins.unreadableGeometry");
            return null;
        }

        int[] abgr = new int[image.getWidth() * image.getHeight()];
        // Reverses the byte order into one int. For example, the RGBA bytes 11 22 33 44 become
        // 0x44332211, with alpha on top and red lowest.
        for (int i = 0, p = 0; i < abgr.length; i++, p += 4) {
            abgr[i] = ((rgba[p + 3] & 0xFF) << 24) | ((rgba[p + 2] & 0xFF) << 16)
                    | ((rgba[p + 1] & 0xFF) << 8) | (rgba[p] & 0xFF);
        }
        // The arm size changes the base mesh and has no flag of its own, so it
        // has to be part of the id or a slim and a wide skin would collide.
        boolean slim = "slim".equalsIgnoreCase(skin.getArmSize());
        // The texture hash covers the pixels plus the dimensions. The geometry id covers the JSON,
        // the name and the arm size.
        return new SkinGeometryPayload.Skin(geometry, sha1(data + "|" + name + "|" + slim),
                slim, image.getWidth(), image.getHeight(), abgr,
                sha1(rgba, image.getWidth(), image.getHeight()));
    }

    static Geometry parse(String data, String name) {
        JsonObject root = LenientJson.parseObject(data.getBytes(StandardCharsets.UTF_8));
        if (root == null) return null;
        GeometryParser.Library library = new GeometryParser.Library();
        List<GeometryParser.Raw> raws = GeometryParser.parse(root);
        library.addAll(raws);
        // The named geometry is tried first, then the first one the file declares.
        Geometry geometry = name == null ? null : library.get(name);
        if (geometry == null && !raws.isEmpty()) geometry = library.get(raws.getFirst().id());
        return geometry;
    }

    /**
     * The geometry a skin wears: the {@code "default"} entry of the
     * {@code geometry} object in the skin resource patch, falling back to
     * {@code SerializedSkin.geometryName}.
     */
    public static String geometryName(SerializedSkin skin) {
        String resource = skin.getSkinResourcePatch();
        // A patch over 64 KiB is not parsed, and the name from the skin is used instead.
        if (resource != null && !resource.isBlank() && resource.length() <= 64 * 1024) {
            JsonObject root = LenientJson.parseObject(resource.getBytes(StandardCharsets.UTF_8));
            JsonElement geometry = root == null ? null : LenientJson.get(root, "geometry");
            if (geometry != null && geometry.isJsonObject()) {
                String selected = LenientJson.string(geometry, "default", null);
                if (selected != null) return selected;
            }
        }
        return skin.getGeometryName();
    }

    private static String sha1(String text) {
        // Passing zero size still appends two zero bytes, so this hash is not a plain SHA-1 of the
        // text.
        return sha1(text.getBytes(StandardCharsets.UTF_8), 0, 0);
    }

    private static String sha1(byte[] bytes, int width, int height) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(bytes);
            // The cast keeps only the low 8 bits, so 64 and 320 hash the same here.
            digest.update((byte) width);
            digest.update((byte) height);
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
