package dev.talrorix.translate.hud;

import dev.talrorix.bridge.TalrorixPayload;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffect;

import org.cloudburstmc.protocol.bedrock.data.HudElement;
import org.jspecify.annotations.Nullable;

/** Server-to-client Talrorix payloads of the formHUD group. */
public final class HudPayloads {

    private HudPayloads() {}

    /** Drop all client-side HUD state. */
    public record Reset() implements TalrorixPayload {
        /**
         * The id string names this payload type; every record here uses a distinct formhud/ id.
         */
        public static final Type<Reset> TYPE = TalrorixPayload.type("formhud/hud_reset");

        @Override public Type<Reset> type() { return TYPE; }
    }

    /**
     * The HUD elements Bedrock currently hides.
     *
     * @param hidden the hidden {@link HudElement}s
     */
    public record Visibility(Set<HudElement> hidden) implements TalrorixPayload {
        public static final Type<Visibility> TYPE = TalrorixPayload.type("formhud/hud_visibility");

        public Visibility {
            // Snapshots the set so later changes to the session's hidden set do not alter a
            // payload already built. EnumSet.copyOf throws on an empty collection that is not an
            // EnumSet, hence the Set.of() branch; a null set or null element throws.
            hidden = hidden.isEmpty() ? Set.of() : Set.copyOf(EnumSet.copyOf(hidden));
        }

        @Override public Type<Visibility> type() { return TYPE; }
    }

    /** A toast with {@code title} and {@code content}. */
    public record Toast(Component title, Component content) implements TalrorixPayload {
        public static final Type<Toast> TYPE = TalrorixPayload.type("formhud/toast");

        @Override public Type<Toast> type() { return TYPE; }
    }

    /** An on-screen animation shown for a Java effect. */
    public record TextureAnimation(Holder<MobEffect> effect) implements TalrorixPayload {
        public static final Type<TextureAnimation> TYPE = TalrorixPayload.type("formhud/texture_animation");

        @Override public Type<TextureAnimation> type() { return TYPE; }
    }

    /** Bedrock camera presets. */
    public record CameraPresets(List<CameraData.Preset> presets) implements TalrorixPayload {
        public static final Type<CameraPresets> TYPE = TalrorixPayload.type("formhud/camera_presets");

        public CameraPresets {
            // Immutable copy; a null list or null preset throws NullPointerException.
            presets = List.copyOf(presets);
        }

        @Override public Type<CameraPresets> type() { return TYPE; }
    }

    /** A camera instruction. */
    public record Camera(CameraData.Instruction instruction) implements TalrorixPayload {
        public static final Type<Camera> TYPE = TalrorixPayload.type("formhud/camera");

        @Override public Type<Camera> type() { return TYPE; }
    }

    /** A camera shake. */
    public record Shake(CameraData.Shake shake) implements TalrorixPayload {
        public static final Type<Shake> TYPE = TalrorixPayload.type("formhud/camera_shake");

        @Override public Type<Shake> type() { return TYPE; }
    }

    /** Text for the marker under {@code key}, shown for {@code ticks}. */
    public record MarkerText(String key, Component text, int ticks) implements TalrorixPayload {
        public static final Type<MarkerText> TYPE = TalrorixPayload.type("formhud/marker_text");

        @Override public Type<MarkerText> type() { return TYPE; }
    }

    /** Keeps a locator waypoint marker under its entity; a {@code null} start stops following. */
    public record WaypointFollow(UUID uuid, @Nullable BlockPos start) implements TalrorixPayload {
        public static final Type<WaypointFollow> TYPE = TalrorixPayload.type("formhud/waypoint_follow");

        @Override public Type<WaypointFollow> type() { return TYPE; }
    }

    /** Close the Java credits screen. */
    public record CloseCredits() implements TalrorixPayload {
        public static final Type<CloseCredits> TYPE = TalrorixPayload.type("formhud/close_credits");

        @Override public Type<CloseCredits> type() { return TYPE; }
    }
}
