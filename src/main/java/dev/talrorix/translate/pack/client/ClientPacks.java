package dev.talrorix.translate.pack.client;

import dev.talrorix.Talrorix;
import dev.talrorix.TalrorixConfig;
import dev.talrorix.bridge.ClientPayloads;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.session.SessionManager;
import dev.talrorix.translate.entity.client.ClientEntityVisuals;
import dev.talrorix.translate.pack.PackContent;
import dev.talrorix.translate.pack.PackOverrides;
import dev.talrorix.translate.pack.VanillaAssets;
import dev.talrorix.translate.pack.model.ClientEntity;
import dev.talrorix.translate.pack.model.Geometry;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.UvMapping;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Draws Bedrock resource pack entities on the Java client.
 *
 * <p>The server sends what an entity looks like and what it is doing;
 * this class keeps one animation instance per entity on screen, advances
 * it within a per-frame {@link FrameBudget} and turns its pose into parts
 * to draw.
 */
public final class ClientPacks {

    /** How long an entity may go unseen before its animation is dropped. */
    private static final long PRUNE_AFTER_MS = 30_000;

    private static boolean registered;
    private static PackContent content;
    private static TalrorixSession owner;

    /** Latest description per entity id. */
    private static final Int2ObjectMap<PackEntityPayload> DATA = new Int2ObjectOpenHashMap<>();

    /** One animation instance per entity id, advanced a frame at a time. */
    private static final Int2ObjectMap<EntityInstance> INSTANCES = new Int2ObjectOpenHashMap<>();

    /** Last time seen, by entity id. */
    private static final Int2ObjectMap<long[]> SEEN = new Int2ObjectOpenHashMap<>();

    /** Baked models keyed by geometry identifier. */
    private static final Map<String, BedrockEntityModel> MODELS = new HashMap<>();

    /** Geometry that failed to build, so it fails once rather than every frame. */
    private static final Set<String> BROKEN = new HashSet<>();

    /**
     * Geometry waiting on a complete description of the vanilla parent
     * it extends, mapped to the {@linkplain VanillaAssets#geometryGeneration
     * generation} of the refusal.
     */
    private static final Map<String, Integer> WAITING = new HashMap<>();

    private static final PackTextures TEXTURES = new PackTextures();
    private static final FrameBudget BUDGET = new FrameBudget();

    private static EntityRendererProvider.Context context;
    /** One renderer shared by every pack entity. */
    private static BedrockEntityRenderer renderer;

    private static long lastPrune;

    private ClientPacks() {
    }

    /** Registers the payload handlers, once. */
    public static synchronized void register() {
        // The flag makes repeat calls harmless, so each payload type gets exactly one handler.
        if (registered) return;
        registered = true;
        ClientPayloads.register(PackDataPayload.class, ClientPacks::onData);
        ClientPayloads.register(PackEntityPayload.class, ClientPacks::onEntity);
        ClientPayloads.register(PackAnimatePayload.class, ClientPacks::onAnimate);
        ClientPayloads.register(SkinGeometryPayload.class, SkinModels::apply);
    }

    /** Takes a new renderer context and drops the renderer built with the old one. */
    public static void onRendererContext(EntityRendererProvider.Context newContext) {
        context = newContext;
        // The next call to renderer() or rendererFor() builds a new renderer with this context.
        renderer = null;
        SkinModels.onReload();
    }

    public static EntityRendererProvider.@Nullable Context context() {
        return context;
    }

    /** Opens this frame's evaluation budget. */
    public static void onFrame() {
        BUDGET.beginFrame(Util.getMillis());
    }

    static void onData(PackDataPayload payload) {
        // Everything built from the previous pack is dropped before the new one is taken, so no
        // model, texture or instance outlives its pack. A null content leaves nothing loaded.
        clearContent();
        owner = payload.session();
        content = payload.content();
        if (content != null) {
            DebugStats.note("pack.client.entities", Integer.toString(content.entities.size()));

            List<String> ids = new ArrayList<>();
            for (ClientEntity entity : content.entities.values()) {
                ids.addAll(entity.geometries().values());
            }
            // Vanilla geometry is requested only when some referenced geometry reaches outside the
            // pack. model() waits on it through the generation check.
            if (content.geometries.refersOutside(ids)) {
                VanillaAssets.requestGeometry();
            }
        }
    }

    static void onEntity(PackEntityPayload payload) {
        // A description without an identifier withdraws the entity, which then falls back to its
        // own identifier or to vanilla.
        if (payload.identifier() == null) {
            DATA.remove(payload.entityId());
            INSTANCES.remove(payload.entityId());
            SEEN.remove(payload.entityId());
            return;
        }
        DATA.put(payload.entityId(), payload);
        EntityInstance instance = INSTANCES.get(payload.entityId());
        if (instance != null) {
            // Same identifier: the running animations carry on with the new description. A
            // different identifier drops the instance; extract builds a new one from DATA.
            if (instance.definition.identifier().equals(payload.identifier())) {
                instance.update(payload);
            } else {
                // Different definition; start fresh on the next frame.
                INSTANCES.remove(payload.entityId());
            }
        }
    }

    static void onAnimate(PackAnimatePayload payload) {
        for (int id : payload.entityIds()) {
            // Entities without an instance yet miss this one-off animation; it is not kept for
            // later.
            EntityInstance instance = INSTANCES.get(id);
            if (instance != null) instance.playOnce(payload);
        }
    }

    /** Forgets the loaded pack and everything built from it. */
    public static void clear() {
        // Unlike clearContent, this also forgets the pack, its owner and the custom skins.
        clearContent();
        content = null;
        owner = null;
        SkinModels.clear();
    }

    private static void clearContent() {
        PackOverlays.clear();
        DATA.clear();
        INSTANCES.clear();
        SEEN.clear();
        MODELS.clear();
        BROKEN.clear();
        WAITING.clear();
        TEXTURES.clear();
    }

    /**
     * The definition binding an entity, or {@code null} for vanilla.
     *
     * <p>The identifier comes from the server's description of the entity
     * when there is one, otherwise from the entity itself.
     */
    static @Nullable ClientEntity definition(Entity entity) {
        if (drawable() == null) return null;
        PackEntityPayload data = DATA.get(entity.getId());
        String identifier = data != null
                ? data.identifier()
                : ClientEntityVisuals.customIdentifier(entity);
        // Lookups are lower-case. Identifiers the overrides mark as vanilla keep the vanilla
        // renderer, even when the pack defines them.
        if (identifier == null || PackOverrides.vanilla(identifier.toLowerCase(Locale.ROOT))) {
            return null;
        }
        return content.entities.get(identifier.toLowerCase(Locale.ROOT));
    }

    /** The loaded pack, when it is allowed to be drawn. */
    static @Nullable PackContent drawable() {
        return content != null && SessionManager.isActive()
                && TalrorixConfig.get().packCustomModels ? content : null;
    }

    static @Nullable PackEntityPayload data(int entityId) {
        return DATA.get(entityId);
    }

    /**
     * Advances this entity's animations by one frame, within the frame
     * budget. When the budget allows nothing, the last pose stays.
     *
     * @param entity the entity, whose position and rotation the
     *               animations read
     * @return whether this entity should be drawn at all
     */
    static boolean runFrame(EntityInstance instance, Entity entity, float partialTicks, long now) {
        // An allowance of zero or less skips the pass but still draws, so the entity keeps its
        // last pose rather than vanishing while it waits.
        long allowance = BUDGET.allowance(instance.ticket, now);
        if (allowance <= 0) {
            DebugStats.inc("pack.entities.framesWaited");
            return true;
        }
        try {
            // Animation time is passed in seconds: 12 500 ms becomes 12.5.
            long spent = instance.frame(entity, partialTicks, now / 1000.0, allowance);
            BUDGET.spent(instance.ticket, allowance, spent, instance.finished());
        } catch (RuntimeException e) {
            // A failed pass is charged the whole allowance and reported as finished. The "entity:"
            // prefix keeps these marks apart from the geometry keys in the same set, so each
            // definition warns once.
            BUDGET.spent(instance.ticket, allowance, allowance, true);
            if (BROKEN.add("entity:" + instance.definition.identifier())) {
                Talrorix.LOG.warn("Pack entity {} failed to animate: {}",
                        instance.definition.identifier(), e.toString());
            }
            // False makes the caller leave this frame's parts empty, so a failing entity is not
            // drawn.
            return false;
        }
        return true;
    }

    /**
     * The renderer that draws whatever the pack says an entity should
     * look like, or {@code null} where the pack has nothing to say.
     *
     * <p>Hands out one shared renderer rather than one per entity.
     */
    public static @Nullable EntityRenderer<?, ?> rendererFor(Entity entity) {
        if (content == null || context == null) {
            return null;
        }
        if (definition(entity) == null) {
            return null;
        }
        if (renderer == null) {
            renderer = new BedrockEntityRenderer(context);
        }
        return renderer;
    }

    /** The shared renderer, built on demand once a context exists. */
    public static @Nullable BedrockEntityRenderer renderer() {
        if (renderer == null && context != null) {
            renderer = new BedrockEntityRenderer(context);
        }
        return renderer;
    }

    /**
     * The visible size of an entity's body, from its first layer's geometry.
     *
     * @return width, height and vertical offset, scaled by the instance, or
     *         {@code null} before the geometry has baked
     */
    static float @Nullable [] visibleBounds(Entity entity) {
        EntityInstance instance = INSTANCES.get(entity.getId());
        if (instance == null || instance.layers().isEmpty() || content == null) {
            return null;
        }
        String id = instance.layers().getFirst().geometry();
        // This may bake the model. Bounds stay null until it has baked, even if the geometry is
        // complete.
        if (model(id) == null) {
            return null;
        }
        Geometry geometry = content.geometries.getComplete(id);
        if (geometry == null) {
            return null;
        }
        float[] offset = geometry.visibleOffset() == null ? new float[] {0, 0, 0} : geometry.visibleOffset();
        float[] scale = instance.scale();
        // Only the vertical part of the visible offset is used, scaled like the height.
        return new float[] {
                geometry.visibleWidth() * scale[0],
                geometry.visibleHeight() * scale[1],
                offset[1] * scale[1]
        };
    }

    /** Advances an entity's instance and turns its current pose into parts to draw. */
    static void extract(Entity entity, BedrockEntityRenderState state, float partialTicks) {
        state.parts.clear();
        ClientEntity definition = definition(entity);
        if (definition == null) {
            return;
        }
        long now = Util.getMillis();
        // Pruning happens here rather than on a timer, so instances are only dropped while some
        // pack entity is being drawn.
        prune(now);

        EntityInstance instance = INSTANCES.get(entity.getId());
        // The definition is compared by identity, so a reloaded pack rebuilds instances even when
        // the identifier is unchanged. The latest server description is replayed so the new
        // instance does not start blank.
        if (instance == null || instance.definition != definition) {
            instance = new EntityInstance(entity.getId(), definition, content);
            PackEntityPayload data = DATA.get(entity.getId());
            if (data != null) instance.update(data);
            INSTANCES.put(entity.getId(), instance);
            DebugStats.inc("pack.entities.instances");
        }
        // Marked seen before the budget check, so an entity that is waiting on the budget is not
        // pruned.
        SEEN.put(entity.getId(), new long[] {now});

        // The animation pass, bounded by the frame budget.
        if (!runFrame(instance, entity, partialTicks, now)) return;

        state.bodyYaw = entity instanceof LivingEntity living
                ? Mth.rotLerp(partialTicks, living.yBodyRotO, living.yBodyRot)
                : entity.getYRot(partialTicks);
        state.scale = instance.scale();

        boolean hurt = entity instanceof LivingEntity hurtLiving && hurtLiving.hurtTime > 0;
        // The hurt overlay is packed with u 0 and the hurt flag set, as vanilla does for a damaged
        // entity.
        state.overlay = hurt ? OverlayTexture.pack(0.0F, true) : OverlayTexture.NO_OVERLAY;

        // The passes: which layers draw, with what texture and material,
        // glowing, glinting or hurt.
        LayerPlanner.Look look = new LayerPlanner.Look(hurt, entity.isOnFire(), state.lightCoords);
        List<LayerPlanner.Planned> planned = LayerPlanner.plan(instance.layers(),
                ClientPacks::model, content, instance.pose().copy(), look);
        submitAll(planned, state.parts);
    }

    /**
     * Turns planned passes into parts, skipping passes whose texture is
     * not available, and counts base passes that draw only some bones.
     */
    static void submitAll(List<LayerPlanner.Planned> planned, java.util.List<BedrockEntityRenderState.Part> parts) {
        int splits = 0;
        for (LayerPlanner.Planned pass : planned) {
            // Counted before the texture check, so a pass skipped for a missing texture still
            // counts.
            if (pass.frame().drawOnly() != null && pass.pass() == LayerPlanner.Pass.BASE) {
                splits++;
            }
            RenderType type;
            // Glint passes need no pack texture. Any other pass is dropped whole when its texture
            // cannot be found.
            if (pass.pass() == LayerPlanner.Pass.GLINT) {
                type = PackMaterials.glintType();
            } else {
                Identifier texture = TEXTURES.get(content.stack, pass.texture(), pass.variant());
                if (texture == null) {
                    continue;
                }
                type = pass.pass() == LayerPlanner.Pass.GLOW
                        ? RenderTypes.entityCutout(texture)
                        : PackMaterials.renderType(pass.material().kind(), texture);
            }
            UvMapping uv = pass.uv() == null ? null : new UvAnimation(pass.uv()[0], pass.uv()[1], pass.uv()[2], pass.uv()[3]);
            parts.add(new BedrockEntityRenderState.Part(pass.model(), pass.frame(), type, pass.tint(), pass.light(), pass.overlay(), uv, pass.order()));
        }
        if (splits > 1) {
            DebugStats.inc("pack.entities.materialSplits");
        }
    }

    /**
     * Where a posed locator stands, relative to the entity.
     *
     * @return the offset in blocks from the entity's position, or
     *         {@code null} when the model has no such locator
     */
    static @Nullable Vec3 locatorOffset(Entity entity, String name, BedrockEntityRenderState state) {
        EntityInstance instance = INSTANCES.get(entity.getId());
        if (instance == null || instance.layers().isEmpty() || content == null) {
            return null;
        }
        BedrockEntityModel model = model(instance.layers().getFirst().geometry());
        Vector3f local = model == null ? null : model.locator(name, instance.pose());
        if (local == null) {
            return null;
        }

        // Body yaw, the entity's scale, the flip and the 1.5 block lift,
        // applied to a point.
        Matrix4f transform = new Matrix4f()
                .rotateY((float) Math.toRadians(180.0F - state.bodyYaw))
                .scale(state.scale[0], state.scale[1], state.scale[2])
                .scale(-1.0F, -1.0F, 1.0F)
                .translate(0.0F, -1.501F, 0.0F);
        Vector3f world = transform.transformPosition(local.div(16.0F));
        return new Vec3(world.x, world.y, world.z);
    }

    /** Re-anchors a single leash rope to the posed {@code "lead"} locator. */
    static void leash(Entity entity, BedrockEntityRenderState state, float partialTicks) {
        // Only a single rope is re-anchored, and only when parts were produced this frame, since
        // the locator reads the pose that frame left.
        if (state.leashStates == null || state.leashStates.size() != 1 || state.parts.isEmpty()) {
            return;
        }
        Vec3 offset = locatorOffset(entity, "lead", state);
        if (offset == null) {
            return;
        }
        EntityRenderState.LeashState rope = state.leashStates.getFirst();
        rope.offset = offset;
        rope.start = entity.getPosition(partialTicks).add(offset);
        DebugStats.inc("pack.entities.leashLocator");
    }

    /** Whether every colour channel of an ARGB colour is at least 192. */
    static boolean whitish(int argb) {
        // Alpha is ignored: 0x00C0C0C0 counts as whitish.
        return ((argb >> 16) & 0xFF) >= 192
                && ((argb >> 8) & 0xFF) >= 192
                && (argb & 0xFF) >= 192;
    }

    /**
     * Scales each channel's distance from white by {@code amount}: 0 gives
     * white, 1 the colour itself. The result is opaque.
     */
    static int towards(int argb, float amount) {
        // With amount 0.5, a channel of 0 gives 255 - 127.5, which rounds to 128. Alpha is always
        // set to 255.
        int r = Math.round(255 + (((argb >> 16) & 0xFF) - 255) * amount);
        int g = Math.round(255 + (((argb >> 8) & 0xFF) - 255) * amount);
        int b = Math.round(255 + ((argb & 0xFF) - 255) * amount);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /** Multiplies two ARGB colours channel by channel. */
    static int multiply(int a, int b) {
        // The unsigned shift keeps alpha from sign-extending. Integer division truncates, so 255 ×
        // 128 / 255 is 128 but 128 × 128 / 255 is 64.
        int alpha = (a >>> 24) * (b >>> 24) / 255;
        int r = ((a >> 16) & 0xFF) * ((b >> 16) & 0xFF) / 255;
        int g = ((a >> 8) & 0xFF) * ((b >> 8) & 0xFF) / 255;
        int blue = (a & 0xFF) * (b & 0xFF) / 255;
        return (alpha << 24) | (r << 16) | (g << 8) | blue;
    }

    /** Scales and offsets texture coordinates. */
    record UvAnimation(float offsetU, float offsetV, float scaleU, float scaleV) implements UvMapping {
        @Override
        public float getU(float u) {
            // With scale 0.5 and offset 0.25, u = 1 maps to 0.75.
            return u * this.scaleU + this.offsetU;
        }

        @Override
        public float getV(float v) {
            return v * this.scaleV + this.offsetV;
        }
    }

    /**
     * The baked model for a geometry identifier, built on first use.
     *
     * <p>A geometry that fails to bake is remembered as failed rather than
     * retried every frame. A geometry that is incomplete while vanilla
     * geometry is still pending is not baked, and not retried until the
     * geometry generation changes.
     */
    static @Nullable BedrockEntityModel model(String geometryId) {
        // Cache keys are lower-cased, so ids differing only in case share one model and one
        // failure mark, while the geometry lookups below still use the id as given.
        String key = geometryId.toLowerCase(java.util.Locale.ROOT);
        BedrockEntityModel model = MODELS.get(key);
        if (model != null || BROKEN.contains(key)) {
            return model;
        }
        int generation = VanillaAssets.geometryGeneration();
        Integer waitingSince = WAITING.get(key);
        // A geometry refused while vanilla geometry was pending is skipped until the generation
        // moves on. A newer generation means more vanilla geometry may have arrived, so it gets
        // one more try.
        if (waitingSince != null && waitingSince == generation) {
            return null;
        }
        boolean pending = VanillaAssets.geometryPending();
        Geometry geometry = content.geometries.getComplete(geometryId);
        if (geometry == null) {
            // Vanilla geometry still pending may complete the parent chain later, so this is a
            // wait rather than a failure.
            if (pending) {
                WAITING.put(key, generation);
            } else {
                BROKEN.add(key);
                // The raw geometry exists but does not resolve to a complete one, so the missing
                // piece is its parent. A geometry absent altogether is marked broken without a
                // warning.
                if (content.geometries.get(geometryId) != null) {
                    DebugStats.inc("pack.entities.missingParentGeometry");
                    Talrorix.LOG.warn("Geometry {} inherits from a geometry that is not available; it is not drawn",
                            geometryId);
                }
            }
            return null;
        }
        try {
            model = new BedrockEntityModel(BedrockSpace.bake(geometry));
            MODELS.put(key, model);
            DebugStats.inc("pack.entities.modelsBaked");
            return model;
        } catch (RuntimeException e) {
            // Marked broken so a bad geometry costs one exception and one warning, not one per
            // frame. Only clearing the pack content gives it another try.
            BROKEN.add(key);
            Talrorix.LOG.warn("Geometry {} could not be built: {}", geometryId, e.toString());
            return null;
        }
    }

    private static void prune(long now) {
        // Entries are scanned at most every 5 seconds. An entity unseen for 30 seconds loses its
        // instance, but its server description in DATA stays.
        if (now - lastPrune < 5_000) {
            return;
        }
        lastPrune = now;
        SEEN.int2ObjectEntrySet().removeIf(entry -> {
            if (now - entry.getValue()[0] < PRUNE_AFTER_MS) {
                return false;
            }
            INSTANCES.remove(entry.getIntKey());
            return true;
        });
    }

    /** Clears on the game's main thread. */
    public static void clearLater() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null) {
            minecraft.execute(ClientPacks::clear);
        }
    }

    /**
     * Clears on the game's main thread, unless a pack from another session
     * has been loaded by then.
     */
    public static void clearLater(TalrorixSession session) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            return;
        }
        minecraft.execute(() -> {
            // Compared by identity: a clear queued for an old session leaves alone a pack that a
            // newer session has loaded since.
            if (owner == null || owner == session) {
                clear();
            }
        });
    }

    /** A one-line summary for debug output. */
    public static String describe() {
        // The root locale keeps the digits the same in every client language.
        return String.format(java.util.Locale.ROOT,
                "%d custom entities on screen, %d attachables and cosmetics, %d models, %d textures, %d custom skins",
                INSTANCES.size(), PackOverlays.size(), MODELS.size(), TEXTURES.size(), SkinModels.size());
    }

    static PackTextures textures() {
        return TEXTURES;
    }
}
