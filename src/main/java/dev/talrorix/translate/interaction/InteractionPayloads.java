/*
 * Defines the payloads passed between the interaction code and its tasks, each record bound to its
 * own "interaction/..." key through TalrorixPayload.type and returned from type(). PlayerSnapshot
 * carries Java-side player state and turns its feet position into a Bedrock eye position by adding
 * EYE_OFFSET to y. Small enums classify where a use came from, its kind, the swing kind, the
 * editor kind and the held item's class, and ItemClass.heldUse picks out the classes that act
 * while the input is held. BreakHint turns a per-tick progress value into a tick count.
 */
package dev.talrorix.translate.interaction;

import dev.talrorix.bridge.TalrorixPayload;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.cloudburstmc.math.vector.Vector3f;

/**
 * Interaction payloads exchanged with the interaction tasks.
 */
public final class InteractionPayloads {
    /** Bedrock player position is eye height above Java feet. */
    public static final float EYE_OFFSET = 1.62001f;

    /**
     * Private constructor, so the class only serves as a holder for the nested types and is never
     * instantiated.
     */
    private InteractionPayloads() {
    }

    /** Java-side player state captured alongside an interaction. */
    public record PlayerSnapshot(
            double x, double y, double z, float yaw, float pitch,
            int slot, ItemStack held, boolean creative, boolean cooldown,
            boolean sneaking, boolean onGround
    ) {
        /**
         * Each coordinate is narrowed to float and only y is shifted, so a snapshot at y = 64.0
         * gives a Bedrock y of 65.62001f while x and z keep their values.
         */
        public Vector3f bedrockPosition() {
            return Vector3f.from((float) x, (float) y + EYE_OFFSET, (float) z);
        }
    }

    /**
     * predicted is a long array held by reference, so the record's generated equals and hashCode
     * compare it by identity rather than by content.
     */
    public record BreakContext(
            PlayerSnapshot player, BlockPos pos, int sequence, boolean instant,
            boolean continuation, BlockState state,
            long[] predicted
    ) implements TalrorixPayload {
        /**
         * Every record in this class registers a different key string, which is what lets the
         * payloads be told apart.
         */
        public static final Type<BreakContext> TYPE = TalrorixPayload.type("interaction/break");

        @Override
        public Type<BreakContext> type() {
            return TYPE;
        }
    }

    public enum UseOrigin { BLOCK, ITEM_ON_BLOCK, ITEM, NONE }
    public enum UseKind { ON_BLOCK, IN_AIR }

    /**
     * Bundles a use action's result: the stack after use, whether it was consumed or swung, its
     * origin and whether player input drove it. It also carries the item class, whether use
     * started, the use and charge durations, and a fluid hit result together with that block's
     * state.
     */
    public record UseContext(
            PlayerSnapshot player, UseKind kind, int sequence, InteractionHand hand,
            ItemStack after, boolean consumed, boolean swing, UseOrigin origin,
            boolean playerInput,
            BlockState clickedState, long[] predicted,
            ItemClass itemClass, boolean startedUsing, int useDuration,
            int chargeDuration, boolean chargedCrossbow,
            BlockHitResult fluidTarget,
            BlockState fluidTargetState
    ) implements TalrorixPayload {
        public static final Type<UseContext> TYPE = TalrorixPayload.type("interaction/use");

        @Override
        public Type<UseContext> type() {
            return TYPE;
        }
    }

    public enum ItemClass {
        NONE, BLOCK, FLUID_RAYCAST, CONSUMABLE, BOW, CROSSBOW, TRIDENT,
        SPYGLASS, GOAT_HORN, BRUSH, SPEAR, PROJECTILE, SHIELD,
        WRITTEN_BOOK, WRITABLE_BOOK, FISHING_ROD, BUNDLE, OTHER;

        /** Item classes that are used by holding the use input. */
        public boolean heldUse() {
            // Nine constants return true; every other constant, including any added later, reaches
            // the default branch and returns false.
            return switch (this) {
                case CONSUMABLE, BOW, CROSSBOW, TRIDENT, SPYGLASS, GOAT_HORN, BRUSH, SPEAR, BUNDLE -> true;
                default -> false;
            };
        }
    }

    /**
     * Besides the target entity id and hit point, it carries the position, facing and item flag of
     * a frame plus an owner id.
     */
    public record EntityContext(
            PlayerSnapshot player, int entityId, double hitX, double hitY, double hitZ,
            BlockPos framePos, Direction frameFacing,
            boolean frameHasItem, int ownerId
    ) implements TalrorixPayload {
        public static final Type<EntityContext> TYPE = TalrorixPayload.type("interaction/entity");

        @Override
        public Type<EntityContext> type() {
            return TYPE;
        }
    }

    public record ReleaseContext(PlayerSnapshot player) implements TalrorixPayload {
        public static final Type<ReleaseContext> TYPE = TalrorixPayload.type("interaction/release");

        @Override
        public Type<ReleaseContext> type() {
            return TYPE;
        }
    }

    public enum SwingKind { MISS, MINE, USE }

    /**
     * Carries only the swing kind, with no player snapshot or position.
     */
    public record Swing(SwingKind kind) implements TalrorixPayload {
        public static final Type<Swing> TYPE = TalrorixPayload.type("interaction/swing");

        @Override
        public Type<Swing> type() {
            return TYPE;
        }
    }

    public record Hover(
            int entityId, double x, double y, double z, PlayerSnapshot player
    ) implements TalrorixPayload {
        public static final Type<Hover> TYPE = TalrorixPayload.type("interaction/hover");

        @Override
        public Type<Hover> type() {
            return TYPE;
        }
    }

    public record KeyEdge(boolean attack, boolean down) implements TalrorixPayload {
        public static final Type<KeyEdge> TYPE = TalrorixPayload.type("interaction/key");

        @Override
        public Type<KeyEdge> type() {
            return TYPE;
        }
    }

    public record Spin(boolean active) implements TalrorixPayload {
        public static final Type<Spin> TYPE = TalrorixPayload.type("interaction/spin");

        @Override
        public Type<Spin> type() {
            return TYPE;
        }
    }

    /**
     * With no components, every instance is equal to every other, so it works only as a signal.
     */
    public record BrushStopped() implements TalrorixPayload {
        public static final Type<BrushStopped> TYPE =
                TalrorixPayload.type("interaction/brush_stopped");

        @Override
        public Type<BrushStopped> type() {
            return TYPE;
        }
    }

    /**
     * Pairs the vehicle's entity id with the player snapshot taken at dismount.
     */
    public record Dismount(int vehicleId, PlayerSnapshot player) implements TalrorixPayload {
        public static final Type<Dismount> TYPE = TalrorixPayload.type("interaction/dismount");

        @Override
        public Type<Dismount> type() {
            return TYPE;
        }
    }

    /**
     * Front and back text are separate string lists, each side with its own colour int and glowing
     * flag, and waxed applies to the whole sign.
     */
    public record SignContext(
            BlockPos pos, boolean hanging, List<String> front, List<String> back,
            int frontColor, int backColor, boolean frontGlowing, boolean backGlowing,
            boolean waxed
    ) implements TalrorixPayload {
        public static final Type<SignContext> TYPE = TalrorixPayload.type("interaction/sign");

        @Override
        public Type<SignContext> type() {
            return TYPE;
        }
    }

    /**
     * Pairs a slot with that book's page strings.
     */
    public record BookBaseline(int slot, List<String> pages) implements TalrorixPayload {
        public static final Type<BookBaseline> TYPE = TalrorixPayload.type("interaction/book");

        @Override
        public Type<BookBaseline> type() {
            return TYPE;
        }
    }

    /**
     * Carries the container id and pressed button along with the current page and total page
     * count.
     */
    public record LecternClick(int containerId, int button, int page, int pageCount)
            implements TalrorixPayload {
        public static final Type<LecternClick> TYPE =
                TalrorixPayload.type("interaction/lectern");

        @Override
        public Type<LecternClick> type() {
            return TYPE;
        }
    }

    public enum EditorKind { COMMAND_BLOCK, STRUCTURE_BLOCK, JIGSAW_BLOCK }

    public record EditorClosed(EditorKind kind) implements TalrorixPayload {
        public static final Type<EditorClosed> TYPE =
                TalrorixPayload.type("interaction/editor_closed");

        @Override
        public Type<EditorClosed> type() {
            return TYPE;
        }
    }

    /**
     * Carries only the sequence number being accepted.
     */
    public record AcceptPrediction(int sequence) implements TalrorixPayload {
        public static final Type<AcceptPrediction> TYPE =
                TalrorixPayload.type("interaction/accept_prediction");

        @Override
        public Type<AcceptPrediction> type() {
            return TYPE;
        }
    }

    /**
     * sessionStart is sent alongside the two permission flags in the same payload.
     */
    public record Permissions(boolean canMine, boolean canBuild, boolean sessionStart)
            implements TalrorixPayload {
        public static final Type<Permissions> TYPE =
                TalrorixPayload.type("interaction/permissions");

        @Override
        public Type<Permissions> type() {
            return TYPE;
        }
    }

    /** Block-break hint; data is the per-tick progress out of 65535. */
    public record BreakHint(BlockPos pos, int sequence, int data) implements TalrorixPayload {
        public static final Type<BreakHint> TYPE = TalrorixPayload.type("interaction/break_hint");

        public int serverTicks() {
            // A non-positive data value returns 0 and so avoids dividing by zero. Otherwise it
            // floors 65535 / data after adding 1e-9, so a quotient a hair below a whole number
            // still counts as that number. Worked values: data 65535 gives 1, 13107 gives 5, and
            // 6554 gives 65535 / 6554 ≈ 9.9992, which floors to 9.
            return data <= 0 ? 0 : (int) Math.floor(65535.0 / data + 1.0e-9);
        }

        @Override
        public Type<BreakHint> type() {
            return TYPE;
        }
    }

    /** Observed Bedrock local-player blocking state. */
    public record LocalBlocking(boolean blocking) implements TalrorixPayload {
        /**
         * Only the flag travels; InteractionState keeps its own localBlocking field for the value.
         */
        public static final Type<LocalBlocking> TYPE = TalrorixPayload.type("interaction/blocking");

        @Override
        public Type<LocalBlocking> type() {
            return TYPE;
        }
    }

    public record StopUsing() implements TalrorixPayload {
        public static final Type<StopUsing> TYPE =
                TalrorixPayload.type("interaction/stop_using");

        @Override
        public Type<StopUsing> type() {
            return TYPE;
        }
    }
}
