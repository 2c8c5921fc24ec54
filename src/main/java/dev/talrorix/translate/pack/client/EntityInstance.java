package dev.talrorix.translate.pack.client;

import dev.talrorix.Talrorix;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.translate.pack.PackContent;
import dev.talrorix.translate.pack.VanillaAssets;
import dev.talrorix.translate.pack.model.ClientEntity;
import dev.talrorix.translate.pack.model.Molang;
import dev.talrorix.translate.pack.model.RenderController;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.jspecify.annotations.Nullable;

import team.unnamed.mocha.runtime.Scope;
import team.unnamed.mocha.runtime.value.ArrayValue;
import team.unnamed.mocha.runtime.value.Function;
import team.unnamed.mocha.runtime.value.MutableObjectBinding;
import team.unnamed.mocha.runtime.value.Value;

/**
 * The Molang state of one custom entity. The environment is created once; render controllers
 * and animations are evaluated against the same environment, one layer per live controller.
 *
 * <p>Within a frame the queries are set first; then {@code pre_animation} reads them and assigns
 * {@code v.}, and only then are the render controllers and the animations evaluated.
 */
final class EntityInstance {
    /** One dynamic render-controller layer for one frame: textures resolved, colours evaluated. */
    record Layer(
            String controller,
            String geometry,
            List<String> textures,
            List<Map.Entry<String, String>> materials,
            /** {@code part -> visible}, in the controller's order. */
            List<Map.Entry<String, Boolean>> visibility,
            int tint,
            int overlay,
            /** {@code u, v, scaleU, scaleV} of the UV animation; null for the identity. */
            float @Nullable[] uv,
            boolean ignoreLighting,
            /** The hurt colour, if the controller has one. */
            @Nullable Integer hurtColor,
            int fireColor,
            boolean filterLighting,
            /** The light multiplier; 1 when it did not evaluate to a finite number. */
            float lightMultiplier
    ) {
        /** The first texture. */
        String texture() {
            // Never empty: evaluateControllers substitutes "Texture.default" for an empty texture
            // list and drops any controller whose first texture evaluates to "".
            return textures.getFirst();
        }

        /** The {@code "*"} binding if there is one, else the first. */
        String material() {
            // Holds the first non-empty bound value, so an empty first binding is passed over; ""
            // is returned only when there are no bindings or all are empty.
            var first = "";
            for (var m : materials) {
                if (m.getKey().equals("*")) {
                    return m.getValue();
                }
                if (first.isEmpty()) {
                    first = m.getValue();
                }
            }
            return first;
        }
    }

    /** A controller whose condition held, with its geometry, textures, materials and visibility evaluated. */
    private record Selected(
            RenderController controller,
            MutableObjectBinding arrays,
            String geometry,
            List<String> textures,
            List<Map.Entry<String, String>> materials,
            List<Map.Entry<String, Boolean>> visibility
    ) {
    }

    private final Scope scope = Molang.scope();
    private final MutableObjectBinding variables = new MutableObjectBinding();
    /**
     * {@code query.}, read by render controllers and animations alike; the server's values arrive
     * through {@link #update(PackEntityPayload)}.
     */
    private final MutableObjectBinding query = new MutableObjectBinding();
    /** {@code context.}; {@link #context(String, Value)} fills it. */
    private final MutableObjectBinding context = new MutableObjectBinding();

    private final Animator animator;
    /**
     * Double-buffered: the animator writes the working pose, and the two swap places once a frame
     * finishes, so no copy is made.
     */
    private BonePose working = new BonePose();
    private BonePose pose = new BonePose();

    /** The flags the last payload set: one that is no longer present is set back to 0. */
    private final Set<String> setFlags = new HashSet<>();

    final FrameBudget.Ticket ticket = new FrameBudget.Ticket();

    final int entityId;
    final ClientEntity definition;
    final PackContent content;
    private boolean initialized;
    private boolean finished;
    private PackEntityPayload data;
    private boolean dirty = true;
    /**
     * Negative infinity makes the first time check pass even without the dirty flag.
     */
    private double lastRefresh = Double.NEGATIVE_INFINITY;
    private List<Selected> selected = List.of();
    private List<Layer> layers = List.of();
    private float[] scaled = {1, 1, 1};
    /** Consecutive frames over the full cap. */
    private int overBudget;
    /** The cap was hit three times running. A frozen animation beats a frozen client. */
    private boolean frozen;

    /**
     * NaN marks "no frame yet", so the first frame gets a delta of 0 instead of the whole time
     * since the epoch of now.
     */
    private double lastTime = Double.NaN;
    private double lifeTime;
    private double distanceMoved;
    /**
     * NaN marks "no position yet", so the first frame counts no distance moved.
     */
    private float lastX = Float.NaN;
    private float lastZ = Float.NaN;
    private float scale = 1.0F;
    private final @Nullable Set<String> onlyControllers;

    private static final double REFRESH_SECONDS = 0.2;
    /** Three in a row, not one: a hitch must not be what freezes an animation. */
    private static final int MAX_OVER_BUDGET = 3;
    /** Causes already logged, so that each is reported once. */
    private static final Set<String> REPORTED = new HashSet<>();

    EntityInstance(int entityId, ClientEntity definition, PackContent content) {
        this(entityId, definition, content, null);
    }

    /**
     * @param controllers when non-null, only these {@code render_controllers} run
     */
    EntityInstance(int entityId, ClientEntity definition, PackContent content, @Nullable Set<String> controllers) {
        this.entityId = entityId;
        this.definition = definition;
        this.content = content;
        this.onlyControllers = controllers;
        this.animator = new Animator(definition, content);

        Molang.bind(scope, "variable", "v", variables);
        Molang.bind(scope, "query", "q", query);
        Molang.bind(scope, "context", "c", context);
        // These tables are blocked, so scripts read the definition's names but cannot change them.
        scope.set("geometry", table(definition.geometries()));
        scope.set("texture", table(definition.textures()));
        scope.set("material", table(definition.materials()));

        // Entity properties sent by the server
        query.set("property", (Function) (ctx, args) ->
                property(args.length() > 0 ? args.next().eval().getAsString() : ""));
        query.set("has_property", (Function) (ctx, args) -> Value.of(
                data != null && args.length() > 0 && data.properties().containsKey(args.next().eval().getAsString())));
    }

    private static MutableObjectBinding table(Map<String, String> values) {
        var binding = new MutableObjectBinding();
        for (var entry : values.entrySet()) {
            binding.set(entry.getKey(), Value.of(entry.getValue()));
        }
        // A finished table: scripts cannot write into it
        binding.block();
        return binding;
    }

    /**
     * The exact name is tried before its lower-case form. A missing property, or no payload yet,
     * reads as 0.
     */
    private Value property(String name) {
        if (data == null) {
            return Value.of(0.0);
        }
        var property = data.properties().get(name);
        if (property == null) {
            property = data.properties().get(name.toLowerCase(Locale.ROOT));
        }
        return switch (property) {
            case null -> Value.of(0.0);
            case Boolean bool -> Value.of(bool);
            case Number number -> Value.of(number.doubleValue());
            default -> Value.of(property.toString());
        };
    }

    /** Applies a payload from the server. */
    void update(PackEntityPayload incoming) {
        data = incoming;
        query.set("variant", Value.of(incoming.variant()));
        query.set("mark_variant", Value.of(incoming.markVariant()));
        query.set("skin_id", Value.of(incoming.skinId()));
        // A state false is 0, not "not mentioned": clear what is no longer there
        for (var flag : setFlags) {
            if (!incoming.flags().contains(flag)) {
                query.set(flag, Value.of(0.0));
            }
        }
        setFlags.clear();
        for (var flag : incoming.flags()) {
            query.set(flag, Value.of(1.0));
            setFlags.add(flag);
        }
        // A zero or negative scale from the server counts as unset.
        this.scale = incoming.scale() > 0 ? incoming.scale() : 1.0F;
        // Forces the controllers to be re-evaluated on the next frame, since the new query values
        // may change their conditions.
        dirty = true;
    }

    /** Sets a {@code context.} value and marks the controllers for re-evaluation. */
    void context(String name, Value value) {
        context.set(name, value);
        dirty = true;
    }

    /** Sets one query value. */
    void query(String name, Value value) {
        query.set(name, value);
    }

    /** Evaluates a Molang expression as a string in this entity's scope. */
    String string(String expression) {
        return Molang.compile(expression).string(scope);
    }

    /** Evaluates a Molang expression as a condition — see {@link #string}. */
    boolean test(String expression) {
        return Molang.compile(expression).bool(scope);
    }

    /** Sets a {@code v.} variable. */
    void variable(String name, Value value) {
        variables.set(name, value);
    }

    /** Plays an animation known by name; see {@link Animator#playOnce}. */
    void playOnce(PackAnimatePayload animate) {
        animator.playOnce(animate.animation(), animate.stopExpression(), animate.controller(), animate.nextState());
    }

    /**
     * A render frame: the time queries are set, then the scripts, render controllers and
     * animations run.
     *
     * @return the effort spent, for the caller's frame budget to charge
     */
    long frame(Entity entity, float partialTick, double now, long allowance) {
        // A frozen entity reports itself finished and costs nothing, so the frame budget stops
        // charging for it.
        if (frozen) {
            // A frozen entity keeps its last pose
            finished = true;
            return 0;
        }
        // Clamped to a quarter second; the first frame has no delta
        var delta = Double.isNaN(lastTime) ? 0.0 : Math.max(0.0, Math.min(0.25, now - lastTime));
        lastTime = now;
        lifeTime += delta;
        return advance(() -> updateQueries(entity, partialTick, delta), now, delta, allowance);
    }

    long advance(Runnable queries, double now, double delta, long allowance) {
        // The same cap as FrameBudget's default per-entity share; a frame cut short below it is
        // reported as late, not as over budget.
        var limit = Math.min(allowance, 400_000L);
        var left = Molang.runWithin(limit, () -> {
            if (!initialized) {
                for (var init : definition.initialize()) {
                    Molang.compile(init).eval(scope);
                }
                initialized = true;
            }
            // Order matters: the queries first, then pre_animation, which reads them, then the
            // controllers and animations, which read the v. values it assigns.
            queries.run();
            for (var pre : definition.preAnimation()) {
                Molang.compile(pre).eval(scope);
            }

            // Conditions, geometry, textures, materials and visibility are re-evaluated only when
            // something marked the entity dirty or every 0.2 s. Colours, light and UV below are
            // re-evaluated every frame.
            if (dirty || now - lastRefresh >= REFRESH_SECONDS) {
                selected = evaluateControllers();
                dirty = false;
                lastRefresh = now;
            }
            layers = dynamic(selected);

            animator.tick(scope, query, delta, working);
            scaled = evaluateScale();
        });
        // A negative remainder means the work did not complete; the pose is then not swapped, so
        // the last complete pose stays the one drawn.
        finished = left >= 0;
        if (finished) {
            // The working pose trades places with the drawn one, instead of being copied into it.
            var drawn = working;
            working = pose;
            pose = drawn;
            overBudget = 0;
            // The work spent, charged to the frame budget
            return limit - left;
        }
        if (limit < 400_000L) {
            // Not broken, just late: this frame's share ran out, so this never counts toward freezing
            DebugStats.inc("pack.molang.frameShareExceeded");
            return limit;
        }
        DebugStats.inc("pack.molang.frameBudgetExceeded");
        // Only a completed frame resets this count, so a late frame neither adds to it nor clears
        // it.
        if (++overBudget >= MAX_OVER_BUDGET) {
            frozen = true;
            DebugStats.inc("pack.entities.frozen");
            // REPORTED is shared by all instances, so each entity type is logged once, however
            // many of its entities freeze.
            if (REPORTED.add("budget:" + definition.identifier())) {
                Talrorix.LOG.warn(
                        "Custom entity {} needs more Molang work per frame than allowed; it stops animating",
                        definition.identifier());
            }
        }
        return limit;
    }

    boolean finished() {
        return finished;
    }

    boolean frozen() {
        return frozen;
    }

    private void updateQueries(Entity entity, float partialTick, double delta) {
        // Interpolated body and head yaw
        float body;
        float head;
        if (entity instanceof LivingEntity living) {
            body = Mth.rotLerp(partialTick, living.yBodyRotO, living.yBodyRot);
            head = Mth.rotLerp(partialTick, living.yHeadRotO, living.yHeadRot);
        } else {
            body = entity.getYRot(partialTick);
            head = body;
        }
        var pitch = entity.getXRot(partialTick);
        // A wrapped difference: two yaws on opposite sides of the 180 border (179 and -179)
        // must not produce a full turn that did not happen
        var headRelative = Mth.wrapDegrees(head - body);

        // Horizontal distance since the last frame
        var x = (float) entity.getX();
        var z = (float) entity.getZ();
        // Only horizontal movement counts; falling or climbing adds nothing to the distance.
        var moved = Float.isNaN(lastX)
                ? 0.0F
                : (float) Math.sqrt((x - lastX) * (x - lastX) + (z - lastZ) * (z - lastZ));
        lastX = x;
        lastZ = z;
        distanceMoved += moved;
        // Blocks per second, because delta is in seconds: 0.5 blocks in 0.05 s gives 10. It stays
        // 0 on a frame with no delta.
        var groundSpeed = delta > 0 ? moved / delta : 0.0;

        query.set("life_time", Value.of(lifeTime));
        query.set("delta_time", Value.of(delta));
        query.set("body_y_rotation", Value.of(body));
        query.set("head_x_rotation", constantFunction(pitch));
        query.set("head_y_rotation", constantFunction(headRelative));
        query.set("target_x_rotation", Value.of(pitch));
        query.set("target_y_rotation", Value.of(headRelative));
        query.set("modified_distance_moved", Value.of(distanceMoved));
        query.set("walk_distance", Value.of(distanceMoved));
        // Ground speed over 4.3, capped at 1: 2.15 gives 0.5.
        query.set("modified_move_speed", Value.of(Math.min(1.0, groundSpeed / 4.3)));
        query.set("ground_speed", Value.of(groundSpeed));
        // Delta movement is per tick; at 20 ticks a second, 0.1 becomes 2.0 per second.
        query.set("vertical_speed", Value.of(entity.getDeltaMovement().y * 20.0));
        query.set("is_on_ground", Value.of(entity.onGround()));
        query.set("is_in_water", Value.of(entity.isInWater()));
        query.set("is_alive", Value.of(entity.isAlive()));
        query.set("time_stamp", Value.of(entity.level().getGameTime()));
        // The fraction of the day: a clock of 30000 gives 6000 / 24000 = 0.25.
        query.set("time_of_day", Value.of(entity.level().getOverworldClockTime() % 24000L / 24000.0));
        // The server's is_moving flag also counts, so an entity the server says is moving stays
        // moving when it is standing in place.
        query.set("is_moving", Value.of(groundSpeed > 0.05 || setFlags.contains("is_moving")));

        // Non-living entities never get health or max_health here.
        if (entity instanceof LivingEntity living) {
            query.set("health", Value.of(living.getHealth()));
            query.set("max_health", Value.of(living.getMaxHealth()));
        }
        // Axis 0 is x, 1 is y, and any other value is z; no argument means x.
        query.set("position", (Function) (ctx, args) -> {
            var axis = args.length() > 0 ? (int) args.next().eval().getAsNumber() : 0;
            return Value.of(axis == 0 ? entity.getX() : axis == 1 ? entity.getY() : entity.getZ());
        });

        // States known locally, used only while the server has sent no payload
        javaState("is_sneaking", entity.isCrouching());
        javaState("is_riding", entity.isPassenger());
        javaState("is_sprinting", entity.isSprinting());
        javaState("is_on_fire", entity.isOnFire());
        javaState("is_invisible", entity.isInvisible());
        // Alias of is_on_fire
        query.set("is_onfire", query.get("is_on_fire") == null
                ? Value.of(0.0)
                : query.get("is_on_fire"));
        query.set("is_in_lava", Value.of(entity.isInLava()));

        // Nothing is ever drawn in first person here
        query.set("is_first_person", Value.of(0.0));

        var camera = camera();
        // With no camera, distance_from_camera and camera_rotation keep whatever they held on the
        // last frame.
        if (camera != null) {
            var cameraPosition = camera.position();
            query.set("distance_from_camera", Value.of(Math.sqrt(entity.distanceToSqr(cameraPosition))));
            // query.camera_rotation(1) is the yaw, anything else the pitch, in degrees
            var pitchOfCamera = camera.xRot();
            var yawOfCamera = camera.yRot();
            query.set("camera_rotation", (Function) (ctx, args) -> Value.of(
                    args.length() > 0 && args.next().eval().getAsNumber() == 1.0
                            ? (double) yawOfCamera : pitchOfCamera));
        }
    }

    private void javaState(String query, boolean value) {
        if (data == null) {
            this.query.set(query, Value.of(value));
        }
    }

    private static @Nullable Camera camera() {
        var minecraft = Minecraft.getInstance();
        return minecraft != null && minecraft.gameRenderer != null ? minecraft.gameRenderer.mainCamera() : null;
    }

    /**
     * A function rather than a plain number, so that both the call form q.head_x_rotation(...) and
     * the bare name resolve. The result is the same whatever the arguments.
     */
    private static Function<Object> constantFunction(double value) {
        return (scope, args) -> Value.of(value);
    }

    private List<Layer> dynamic(List<Selected> evaluated) {
        var result = new ArrayList<Layer>(evaluated.size());
        for (var controller : evaluated) {
            var render = controller.controller();
            // Each controller's own arrays must be rebound before its colour and UV expressions
            // are evaluated, since they may index into them.
            scope.set("array", controller.arrays());
            // When unset, the tint is opaque white, and overlay and fire are 0, which means fully
            // transparent.
            var tint = render.color() == null ? 0xFFFFFFFF : argb(render.color());
            var overlay = render.overlayColor() == null ? 0 : argb(render.overlayColor());
            var hurt = render.hurtColor() == null ? null : argb(render.hurtColor());
            var fire = render.fireColor() == null ? 0 : argb(render.fireColor());
            var light = render.lightMultiplier() == null
                    ? 1.0F
                    : (float) Molang.compile(render.lightMultiplier()).number(scope);
            float[] uv = null;
            if (render.uvAnim() != null) {
                uv = new float[4];
                for (var i = 0; i < 4; i++) {
                    uv[i] = (float) Molang.compile(render.uvAnim()[i]).number(scope);
                }
                // The identity transform needs no UV animation
                if (uv[0] == 0.0F && uv[1] == 0.0F && uv[2] == 1.0F && uv[3] == 1.0F) {
                    uv = null;
                }
            }
            result.add(new Layer(render.id(), controller.geometry(), controller.textures(),
                    controller.materials(), controller.visibility(), tint, overlay, uv,
                    render.ignoreLighting(), hurt, fire, render.filterLighting(),
                    Float.isFinite(light) ? light : 1.0F));
        }
        return List.copyOf(result);
    }

    /** An {@code [r, g, b, a]} tuple of Molang expressions. */
    private int argb(String[] components) {
        // The tuple is ordered r, g, b, a, but alpha goes first into argb.
        return argb(
                Molang.compile(components[3]).number(scope), Molang.compile(components[0]).number(scope),
                Molang.compile(components[1]).number(scope), Molang.compile(components[2]).number(scope));
    }

    private List<Selected> evaluateControllers() {
        // An entity without render controllers gets the default one
        var controllers = definition.renderControllers().isEmpty()
                ? List.of(new ClientEntity.Conditional(RenderController.DEFAULT.id(), ""))
                : definition.renderControllers();
        var result = new ArrayList<Selected>();
        var first = true;
        for (var controllerRef : controllers) {
            if (onlyControllers != null && !onlyControllers.contains(controllerRef.name())) {
                // Only the listed controllers run here
                continue;
            }
            // first is cleared after the first controller that passes the filter, whether or not
            // it is found. Only that one may fall back to Default.
            var controller = controller(controllerRef.name(), first);
            first = false;
            if (controller == null) {
                continue;
            }
            if (!controllerRef.condition().isBlank() && !Molang.compile(controllerRef.condition()).bool(scope)) {
                continue;
            }

            // The arrays are evaluated and bound before geometry, materials and textures, because
            // those expressions may index into them.
            var arrays = new MutableObjectBinding();
            for (var array : controller.arrays().entrySet()) {
                var values = new Value[array.getValue().size()];
                for (var i = 0; i < values.length; i++) {
                    values[i] = Value.of(Molang.compile(array.getValue().get(i)).string(scope));
                }
                arrays.set(array.getKey(), ArrayValue.of(values));
            }
            scope.set("array", arrays);

            var model = Molang.compile(controller.geometry()).string(scope);
            // An empty result or a geometry the pack does not contain falls back to "default".
            // Without a usable default, the layer is dropped.
            if (model.isEmpty() || !content.geometries.contains(model)) {
                // An unknown geometry falls back to the entity's default one, if that is known
                var fallback = definition.geometry("default");
                if (fallback != null && content.geometries.contains(fallback)) {
                    model = fallback;
                } else {
                    continue;
                }
            }

            var materials = new ArrayList<Map.Entry<String, String>>();
            for (var binding : controller.materials()) {
                materials.add(Map.entry(binding.getKey(), Molang.compile(binding.getValue()).string(scope)));
            }
            var visibility = new ArrayList<Map.Entry<String, Boolean>>();
            for (var binding : controller.partVisibility()) {
                visibility.add(Map.entry(binding.getKey(), Molang.compile(binding.getValue()).bool(scope)));
            }

            // A layer whose first texture is empty is skipped
            var patterns = controller.textures().isEmpty() ? List.of("Texture.default") : controller.textures();
            var textures = new ArrayList<String>(patterns.size());
            for (var pattern : patterns) {
                textures.add(Molang.compile(pattern).string(scope));
            }
            if (textures.getFirst().isEmpty()) {
                continue;
            }
            result.add(new Selected(controller, arrays, model, List.copyOf(textures), List.copyOf(materials),
                    List.copyOf(visibility)));
        }
        return List.copyOf(result);
    }

    /** Looks up the render controllers of vanilla entities (see {@link VanillaAssets}); replaceable. */
    static UnaryLookup vanillaControllers = VanillaAssets::renderController;

    @FunctionalInterface
    interface UnaryLookup {
        @Nullable RenderController apply(String identifier);
    }

    /**
     * The pack's own, the built-in one, or vanilla's. An unknown first controller falls back to
     * the {@code Default} one; any other unknown one is null, and its layer is skipped.
     */
    private @Nullable RenderController controller(String identifier, boolean allowDynamicFallback) {
        var controller = content.renderControllers.get(identifier);
        if (controller == null) {
            // Not in the pack: try the built-in ones
            controller = RenderController.builtin(identifier);
        }
        if (controller == null) {
            controller = vanillaControllers.apply(identifier);
        }
        if (controller != null) {
            return controller;
        }
        if (allowDynamicFallback) {
            DebugStats.inc("pack.entities.defaultController");
            return RenderController.DEFAULT;
        }
        DebugStats.inc("pack.entities.unknownController");
        if (REPORTED.add("controller:" + identifier)) {
            Talrorix.LOG.debug("Render controller {} is in no pack nor vanilla; its layer is skipped", identifier);
        }
        return null;
    }

    /** Packs channels in {@code [0, 1]} into an ARGB int. */
    private static int argb(double alpha, double red, double green, double blue) {
        // Each channel is rounded and clamped to 0–255: 0.5 gives 128, and 1.2 gives 255. An alpha
        // of 255 makes the int negative, which is expected for ARGB.
        return Mth.clamp((int) Math.round(alpha * 255), 0, 255) << 24
                | Mth.clamp((int) Math.round(red * 255), 0, 255) << 16
                | Mth.clamp((int) Math.round(green * 255), 0, 255) << 8
                | Mth.clamp((int) Math.round(blue * 255), 0, 255);
    }

    List<Layer> layers() {
        return layers;
    }

    BonePose pose() {
        return pose;
    }

    /** {@code {x, y, z}}: the entity's uniform scale times the definition's scales. */
    float[] scale() {
        return scaled;
    }

    private float[] evaluateScale() {
        var uniform = scale;
        // A missing or 0 scale counts as 1. For example, server scale 2, scale 0.5 and scale_y 3
        // give {1, 3, 1}.
        var all = definition.scale() == null ? 1.0F : (float) Molang.compile(definition.scale()).number(scope);
        var x = definition.scaleX() == null ? 1.0F : (float) Molang.compile(definition.scaleX()).number(scope);
        var y = definition.scaleY() == null ? 1.0F : (float) Molang.compile(definition.scaleY()).number(scope);
        var z = definition.scaleZ() == null ? 1.0F : (float) Molang.compile(definition.scaleZ()).number(scope);
        // A scale of 0 counts as unset
        if (all == 0.0F) {
            all = 1.0F;
        }
        return new float[]{
                uniform * all * (x == 0.0F ? 1.0F : x),
                uniform * all * (y == 0.0F ? 1.0F : y),
                uniform * all * (z == 0.0F ? 1.0F : z)
        };
    }

    PackEntityPayload data() {
        return data;
    }

}
