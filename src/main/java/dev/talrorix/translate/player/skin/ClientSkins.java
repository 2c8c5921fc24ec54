package dev.talrorix.translate.player.skin;

import dev.talrorix.bridge.ClientPayloads;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.SessionManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

import org.jspecify.annotations.Nullable;

/**
 * Client-side table of the skins received per profile, plus the shared dynamic textures they use,
 * which are registered under the "talrorix" namespace.
 */
public final class ClientSkins {
    private static final Map<UUID, PlayerSkin> SKINS = new HashMap<>();
    // Textures each profile acquired, so a skin change releases its old body
    // and cape.
    private static final Map<UUID, String[]> OWNED = new HashMap<>();
    // Dynamic textures are shared by key and reference-counted, so identical
    // skins upload their pixels once.
    private static final Map<String, Texture> TEXTURES = new HashMap<>();
    private static boolean registered;

    private ClientSkins() {}

    /**
     * Calling this more than once does nothing, so the payload handler is registered a single
     * time; the lock keeps two racing first calls from both registering it.
     */
    public static synchronized void register() {
        if (registered) return;
        registered = true;
        ClientPayloads.register(SkinPayload.class, ClientSkins::apply);
    }

    /** The skin to render with, or {@code null} when no session is active
     *  or none has been received for the profile. */
    public static @Nullable PlayerSkin get(UUID profileId) {
        // Stored skins are kept while no session is active, but they are not handed out.
        if (!SessionManager.isActive()) return null;
        return SKINS.get(profileId);
    }

    static void apply(SkinPayload payload) {
        var profileId = payload.profileId();
        // This runs first so a null skin clears the profile and a replacement drops its old
        // references. When the sole owner resends the same skin, the texture is freed and uploaded
        // again.
        release(profileId);
        var decoded = payload.skin();
        if (decoded == null) return; // server says: no custom skin

        // Keys come from the content hash, so profiles with equal hashes share one texture. The
        // prefixes keep the body and cape apart even though they share a hash.
        String bodyKey = decoded.body() == null ? null : "skins/" + decoded.hash();
        String capeKey = decoded.cape() == null ? null : "capes/" + decoded.hash();
        Identifier body = bodyKey == null ? null : acquire(bodyKey, decoded.body());
        Identifier cape = capeKey == null ? null : acquire(capeKey, decoded.cape());
        // Null keys are stored as well, and release skips them.
        OWNED.put(profileId, new String[] { bodyKey, capeKey });

        // Without a custom body the default skin's texture and model apply.
        var model = decoded.slim() ? PlayerModelType.SLIM : PlayerModelType.WIDE;
        var bodyTex = body != null
            ? new ClientAsset.ResourceTexture(body, body)
            : DefaultPlayerSkin.get(profileId).body();
        var capeTex = cape != null ? new ClientAsset.ResourceTexture(cape, cape) : null;
        // The cape texture is also passed as the elytra texture.
        SKINS.put(profileId,
            PlayerSkin.insecure(bodyTex, capeTex, capeTex,
                body != null ? model : DefaultPlayerSkin.get(profileId).model()));
        DebugStats.inc("player.skin.applied");
    }

    private static Identifier acquire(String key, SkinImage image) {
        Texture texture = TEXTURES.get(key);
        if (texture == null) {
            var id = Identifier.fromNamespaceAndPath("talrorix", key);
            Minecraft.getInstance().getTextureManager()
                .register(id, new DynamicTexture(() -> "talrorix " + key, image.toNativeImage()));
            // The count is an array because record fields are final; the array lets it change in
            // place.
            texture = new Texture(id, new int[] { 0 });
            TEXTURES.put(key, texture);
        }
        // Every acquire adds one, including the first, so a new texture starts at 1.
        texture.refs[0]++;
        return texture.id;
    }

    private static void release(UUID profileId) {
        SKINS.remove(profileId);
        String[] owned = OWNED.remove(profileId);
        if (owned == null) return;
        for (String key : owned) {
            if (key == null) continue;
            Texture texture = TEXTURES.get(key);
            // A texture that other profiles still reference is kept. At zero it leaves both the
            // map and the texture manager.
            if (texture == null || --texture.refs[0] > 0) continue;
            TEXTURES.remove(key);
            Minecraft.getInstance().getTextureManager().release(texture.id);
        }
    }

    public static void clear() {
        // The keys are copied first because release removes entries from OWNED during the loop.
        for (UUID profile : Map.copyOf(OWNED).keySet()) release(profile);
        SKINS.clear();
    }

    private record Texture(Identifier id, int[] refs) {}
}
