/*
 * Converts Bedrock camera packets into CameraData records and forwards them to the Java client as
 * HudPayloads custom payloads. Preset packets are resolved through their parent chains and cached
 * in the session State. Later instruction packets look presets up in that cache by identifier or
 * runtime index, so a presets packet must arrive first for set instructions to get full presets.
 * Entity references are mapped to Java ids through the session EntityTracker. Floats and vectors
 * pass through sanitizers that drop non-finite values and clamp radii, offsets and times.
 */
package dev.talrorix.translate.hud;

import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.entity.EntityTracker;
import dev.talrorix.translate.entity.TrackedEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import org.cloudburstmc.math.vector.Vector2f;
import org.cloudburstmc.math.vector.Vector3f;
import org.cloudburstmc.protocol.bedrock.data.CameraShakeAction;
import org.cloudburstmc.protocol.bedrock.data.CameraShakeType;
import org.cloudburstmc.protocol.bedrock.data.camera.CameraAttachToEntityInstruction;
import org.cloudburstmc.protocol.bedrock.data.camera.CameraFadeInstruction;
import org.cloudburstmc.protocol.bedrock.data.camera.CameraFovInstruction;
import org.cloudburstmc.protocol.bedrock.data.camera.CameraPreset;
import org.cloudburstmc.protocol.bedrock.data.camera.CameraSetInstruction;
import org.cloudburstmc.protocol.bedrock.data.camera.CameraSplineInstruction;
import org.cloudburstmc.protocol.bedrock.data.camera.CameraSplineType;
import org.cloudburstmc.protocol.bedrock.data.camera.CameraTargetInstruction;
import org.cloudburstmc.protocol.bedrock.packet.CameraInstructionPacket;
import org.cloudburstmc.protocol.bedrock.packet.CameraPresetsPacket;
import org.cloudburstmc.protocol.bedrock.packet.CameraShakePacket;
import org.cloudburstmc.protocol.common.NamedDefinition;
import org.cloudburstmc.protocol.common.util.OptionalBoolean;
import org.jspecify.annotations.Nullable;

/**
 * Translation boundary for Bedrock camera state.  Camera packets are forwarded to the Java client
 * as Talrorix custom payloads.
 */
public final class Cameras {
    /**
     * Upper bound for a preset radius, which is clamped to 0..MAX_RADIUS.
     */
    public static final float MAX_RADIUS = 128f;
    /**
     * Bound for each view and entity offset component, which is clamped to
     * -MAX_OFFSET..MAX_OFFSET. Positions and facing points are not clamped.
     */
    public static final float MAX_OFFSET = 128f;

    public static final class State {
        /**
         * Resolved presets in the order of the last presets packet; Bedrock runtime ids index into
         * this list.
         */
        final List<CameraData.Preset> presets = new ArrayList<>();
        /**
         * The same presets by identifier; the first preset with a given identifier wins.
         */
        final Map<String, CameraData.Preset> byName = new HashMap<>();

        public List<CameraData.Preset> presets() { return presets; }
    }

    private Cameras() {}

    static void onPresets(TalrorixSession session, CameraPresetsPacket packet) {
        State state = session.state(State.class);
        // Each presets packet replaces the whole cache rather than adding to it.
        state.presets.clear();
        state.byName.clear();
        Map<String, CameraPreset> raw = new HashMap<>();
        for (CameraPreset preset : packet.getPresets()) {
            // Presets without an identifier can never be parents. For duplicate identifiers, the
            // first one is the parent used.
            if (preset.getIdentifier() != null) raw.putIfAbsent(preset.getIdentifier(), preset);
        }
        // Resolve every preset's parent chain immediately.
        for (CameraPreset preset : packet.getPresets()) {
            // A preset without an identifier is still added to the list under the empty
            // identifier, so runtime indexes stay aligned with packet order.
            CameraData.Preset merged = merge(preset, raw);
            state.presets.add(merged);
            state.byName.putIfAbsent(merged.identifier(), merged);
        }
        session.sendJava(new ClientboundCustomPayloadPacket(new HudPayloads.CameraPresets(state.presets)));
        DebugStats.note("formhud.camera.presets", Integer.toString(state.presets.size()));
    }

    /**
     * Walks from the preset up its parent chain, then fills each field from the nearest preset in
     * the chain that sets it and sanitizes the result. The base camera type comes from the last
     * identifier reached, which is the root of the chain.
     */
    public static CameraData.Preset merge(CameraPreset preset, Map<String, CameraPreset> byName) {
        List<CameraPreset> chain = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        String root = preset.getIdentifier() == null ? "" : preset.getIdentifier();
        // The seen set stops cycles: for A with parent B and B with parent A, the chain is [A, B].
        for (CameraPreset current = preset; current != null
                && seen.add(current.getIdentifier() == null ? "" : current.getIdentifier());) {
            chain.add(current);
            root = current.getIdentifier() == null ? root : current.getIdentifier();
            String parent = current.getParentPreset();
            if (parent == null || parent.isEmpty()) break;
            CameraPreset next = byName.get(parent);
            // A parent missing from the packet still names the base: a preset whose parent
            // minecraft:free has no entry resolves to base FREE.
            if (next == null) {
                root = parent;
                break;
            }
            current = next;
        }

        Vector3f pos = null;
        Float yaw = null;
        Float pitch = null;
        Vector2f viewOffset = null;
        Vector3f entityOffset = null;
        Float radius = null;
        Vector2f horizontal = null;
        Vector2f vertical = null;
        Vector2f starting = null;
        // From leaf to root: the first non-null value of each field wins.
        for (CameraPreset link : chain) {
            // For a leaf with radius 5 under a parent with radius 10 and yaw 30, the result has
            // radius 5 and yaw 30.
            if (pos == null) pos = link.getPos();
            if (yaw == null) yaw = link.getYaw();
            if (pitch == null) pitch = link.getPitch();
            if (viewOffset == null) viewOffset = link.getViewOffset();
            if (entityOffset == null) entityOffset = link.getEntityOffset();
            if (radius == null) radius = link.getRadius();
            if (horizontal == null) horizontal = link.getHorizontalRotationLimit();
            if (vertical == null) vertical = link.getVerticalRotationLimit();
            if (starting == null) starting = link.getStartingRotation();
        }
        // Radius and offsets are clamped and non-finite values become null. Position, rotation
        // limits and starting rotation are only checked for finiteness.
        return new CameraData.Preset(preset.getIdentifier() == null ? "" : preset.getIdentifier(),
                CameraData.Base.of(root), vec3(pos), finite(yaw), finite(pitch), offset(viewOffset),
                offset(entityOffset), radius(radius), vec2(horizontal), vec2(vertical), vec2(starting));
    }

    static void onInstruction(TalrorixSession session, CameraInstructionPacket packet) {
        CameraData.Instruction instruction = translate(session, packet);
        session.sendJava(new ClientboundCustomPayloadPacket(new HudPayloads.Camera(instruction)));
        DebugStats.inc("formhud.camera.instructions");
    }

    /**
     * Each sub-instruction is translated on its own. An absent or rejected part becomes null,
     * false or -1 without affecting the others.
     */
    public static CameraData.Instruction translate(TalrorixSession session, CameraInstructionPacket packet) {
        return new CameraData.Instruction(isTrue(packet.getClear()),
                set(session, packet.getSetInstruction()), fade(packet.getFadeInstruction()),
                isTrue(packet.getRemoveTarget()), target(session, packet.getTargetInstruction()),
                fov(packet.getFovInstruction()), spline(packet.getSplineInstruction()),
                isTrue(packet.getDetachFromEntity()), attach(session, packet.getAttachInstruction()));
    }

    static void onShake(TalrorixSession session, CameraShakePacket packet) {
        // Any action other than STOP starts a shake, and any type other than ROTATIONAL is sent as
        // non-rotational.
        boolean stop = packet.getShakeAction() == CameraShakeAction.STOP;
        // Intensity and duration are forced to finite non-negative values, so NaN or -1 becomes 0.
        CameraData.Shake shake = new CameraData.Shake(nonNegative(packet.getIntensity()),
                nonNegative(packet.getDuration()), packet.getShakeType() == CameraShakeType.ROTATIONAL, stop);
        session.sendJava(new ClientboundCustomPayloadPacket(new HudPayloads.Shake(shake)));
        DebugStats.inc(stop ? "formhud.camera.shakeStop" : "formhud.camera.shake");
    }

    private static CameraData.@Nullable Set set(TalrorixSession session,
            @Nullable CameraSetInstruction set) {
        if (set == null) return null;
        State state = session.state(State.class);
        CameraData.Preset preset;
        NamedDefinition definition = set.getPreset();
        // Lookup order is the identifier in the cache, then the runtime id as an index into the
        // cached list, then a bare preset whose base comes from the identifier and whose fields
        // are all null.
        if (definition != null) {
            preset = state.byName.get(definition.getIdentifier());
            if (preset == null && definition.getRuntimeId() >= 0
                    && definition.getRuntimeId() < state.presets.size()) {
                preset = state.presets.get(definition.getRuntimeId());
            }
            if (preset == null) {
                String id = definition.getIdentifier() == null ? "" : definition.getIdentifier();
                preset = new CameraData.Preset(id, CameraData.Base.of(id), null, null, null, null,
                        null, null, null, null, null);
            }
        } else {
            // A set with no preset definition uses an empty OTHER preset.
            preset = new CameraData.Preset("", CameraData.Base.OTHER, null, null, null, null, null,
                    null, null, null, null);
        }
        CameraSetInstruction.EaseData ease = set.getEase();
        // Ease is kept only for a finite time above zero; otherwise easeData is null.
        CameraData.Ease easeData = ease != null && ease.getTime() > 0f
                && Float.isFinite(ease.getTime())
                ? new CameraData.Ease(Easing.byName(ease.getEaseType() == null
                        ? null : ease.getEaseType().name()), ease.getTime())
                : null;
        // pos and facing are only checked for finite values, while view and entity offsets are
        // also clamped.
        return new CameraData.Set(preset, easeData, vec3(set.getPos()), vec2(set.getRot()),
                vec3(set.getFacing()), offset(set.getViewOffset()), offset(set.getEntityOffset()));
    }

    private static CameraData.@Nullable Fade fade(@Nullable CameraFadeInstruction fade) {
        if (fade == null) return null;
        CameraFadeInstruction.TimeData time = fade.getTimeData();
        // Missing time data gives 1 for fade-in, hold and fade-out. Present values are made
        // non-negative.
        float in = time == null ? 1f : nonNegative(time.getFadeInTime());
        float hold = time == null ? 1f : nonNegative(time.getWaitTime());
        float out = time == null ? 1f : nonNegative(time.getFadeOutTime());
        // The mask keeps the low 24 bits and drops any alpha byte, so 0x80FF0000 becomes 0xFF0000.
        // A null color gives 0.
        int rgb = fade.getColor() == null ? 0 : fade.getColor().getRGB() & 0xFFFFFF;
        return new CameraData.Fade(in, hold, out, rgb);
    }

    private static CameraData.@Nullable Target target(TalrorixSession session,
            @Nullable CameraTargetInstruction target) {
        if (target == null) return null;
        // An entity the tracker does not know, or one not spawned on Java, drops the target and is
        // counted.
        int javaId = javaId(session, target.getUniqueEntityId());
        if (javaId < 0) {
            DebugStats.inc("formhud.camera.unknownTarget");
            return null;
        }
        Vec3 offset = vec3(target.getTargetCenterOffset());
        // A missing or non-finite center offset becomes zero rather than dropping the target.
        return new CameraData.Target(javaId, offset == null ? Vec3.ZERO : offset);
    }

    private static CameraData.@Nullable Fov fov(@Nullable CameraFovInstruction fov) {
        // A non-finite field of view drops the whole FOV instruction, while a bad ease time is
        // only clamped.
        if (fov == null || !Float.isFinite(fov.getFov())) return null;
        return new CameraData.Fov(fov.getFov(), nonNegative(fov.getEaseTime()),
                Easing.byName(fov.getEaseType() == null ? null : fov.getEaseType().name()),
                fov.isClear());
    }

    private static CameraData.@Nullable Spline spline(@Nullable CameraSplineInstruction spline) {
        if (spline == null || spline.getCurve() == null || spline.getCurve().isEmpty()) return null;
        List<Vec3> curve = new ArrayList<>();
        // Non-finite curve points are dropped one at a time. The spline is dropped only when none
        // survive or the total time is non-finite.
        for (Vector3f point : spline.getCurve()) {
            Vec3 finite = vec3(point);
            if (finite != null) curve.add(finite);
        }
        if (curve.isEmpty() || !Float.isFinite(spline.getTotalTime())) return null;

        List<CameraData.ProgressKey> progress = new ArrayList<>();
        if (spline.getProgressKeyFrames() != null) {
            for (CameraSplineInstruction.SplineProgressOption key : spline.getProgressKeyFrames()) {
                // Progress keyframes with a non-finite value or time are skipped.
                if (Float.isFinite(key.getValue()) && Float.isFinite(key.getTime())) {
                    progress.add(new CameraData.ProgressKey(key.getValue(), key.getTime(),
                            Easing.byName(key.getEase() == null ? null : key.getEase().name())));
                }
            }
        }
        List<CameraData.RotationKey> rotations = new ArrayList<>();
        if (spline.getRotationOption() != null) {
            for (CameraSplineInstruction.SplineRotationOption key : spline.getRotationOption()) {
                Vec3 rotation = vec3(key.getKeyFrameValues());
                // Rotation keyframes with a non-finite vector component or time are skipped.
                if (rotation != null && Float.isFinite(key.getKeyFrameTimes())) {
                    rotations.add(new CameraData.RotationKey(rotation, key.getKeyFrameTimes(),
                            Easing.byName(key.getEase() == null ? null : key.getEase().name())));
                }
            }
        }
        // Total time has a floor of 0.05, so 0 or a negative time becomes 0.05. Any spline type
        // other than LINEAR, including a null type, selects Catmull-Rom.
        return new CameraData.Spline(Math.max(0.05f, spline.getTotalTime()),
                spline.getType() != CameraSplineType.LINEAR, curve, progress, rotations);
    }

    private static int attach(TalrorixSession session,
            @Nullable CameraAttachToEntityInstruction attach) {
        // -1 marks no attach, both when the instruction is absent and when the entity is unknown.
        if (attach == null) return -1;
        int javaId = javaId(session, attach.getUniqueEntityId());
        if (javaId < 0) DebugStats.inc("formhud.camera.unknownAttach");
        return javaId;
    }

    private static int javaId(TalrorixSession session, long uniqueId) {
        EntityTracker tracker = session.state(EntityTracker.class);
        TrackedEntity entity = tracker.byUniqueId(uniqueId);
        // Returns -1 for an unknown entity or one not yet spawned on the Java side.
        return entity == null || !entity.spawned ? -1 : entity.javaId;
    }

    private static boolean isTrue(@Nullable OptionalBoolean value) {
        // An absent or empty OptionalBoolean counts as false.
        return value != null && value.isPresent() && value.getAsBoolean();
    }

    private static @Nullable Vec3 vec3(@Nullable Vector3f v) {
        // Any non-finite component rejects the whole vector.
        return v == null || !Float.isFinite(v.getX()) || !Float.isFinite(v.getY())
                || !Float.isFinite(v.getZ()) ? null : new Vec3(v.getX(), v.getY(), v.getZ());
    }

    private static @Nullable Vec2 vec2(@Nullable Vector2f v) {
        return v == null || !Float.isFinite(v.getX()) || !Float.isFinite(v.getY())
                ? null : new Vec2(v.getX(), v.getY());
    }

    private static @Nullable Vec3 offset(@Nullable Vector3f v) {
        Vec3 finite = vec3(v);
        if (finite == null) return null;
        // Non-finite input yields null, and finite components are clamped, so (200, -5, 0) becomes
        // (128, -5, 0).
        return new Vec3(clampOffset(finite.x), clampOffset(finite.y), clampOffset(finite.z));
    }

    private static @Nullable Vec2 offset(@Nullable Vector2f v) {
        Vec2 finite = vec2(v);
        // Works like the Vec3 overload; clamping runs in double and is cast back to float.
        return finite == null ? null : new Vec2((float) clampOffset(finite.x),
                (float) clampOffset(finite.y));
    }

    private static double clampOffset(double value) {
        return Math.max(-MAX_OFFSET, Math.min(MAX_OFFSET, value));
    }

    private static @Nullable Float radius(@Nullable Float radius) {
        // A non-finite radius becomes null. Finite values clamp to 0..MAX_RADIUS, so -3 gives 0
        // and 500 gives 128.
        if (radius == null || !Float.isFinite(radius)) return null;
        return Math.max(0f, Math.min(MAX_RADIUS, radius));
    }

    private static @Nullable Float finite(@Nullable Float value) {
        return value == null || !Float.isFinite(value) ? null : value;
    }

    private static float nonNegative(float value) {
        // NaN, infinities and negatives all become 0; for example -2 gives 0 and 1.5 stays 1.5.
        return Float.isFinite(value) ? Math.max(0f, value) : 0f;
    }
}
