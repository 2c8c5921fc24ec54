/*
 * Tracks the local player's input and interaction state and, only while SessionManager reports an
 * active session, sends it to the server as custom payloads through send. Game hooks call the
 * before and after methods in pairs. beforeUseItemOn or beforeUseItem store a snapshot and targets
 * in static fields, and afterUseItemOn or afterItemUse store the result. beforePredictedSend then
 * reads and clears them as the matching vanilla packet goes out. Per-tick hooks keep the previous
 * hover, key, spin, brush and riding state so only changes are sent. Server payloads set the
 * mining, building and blocking flags, and a session-start flag clears the tracked state.
 */
package dev.talrorix.translate.interaction.client;

import dev.talrorix.TalrorixConfig;
import dev.talrorix.bridge.TalrorixPayload;
import dev.talrorix.bridge.ClientPayloads;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.SessionManager;
import dev.talrorix.translate.interaction.InteractionPayloads.AcceptPrediction;
import dev.talrorix.translate.interaction.InteractionPayloads.BookBaseline;
import dev.talrorix.translate.interaction.InteractionPayloads.BreakContext;
import dev.talrorix.translate.interaction.InteractionPayloads.BreakHint;
import dev.talrorix.translate.interaction.InteractionPayloads.BrushStopped;
import dev.talrorix.translate.interaction.InteractionPayloads.Dismount;
import dev.talrorix.translate.interaction.InteractionPayloads.EditorClosed;
import dev.talrorix.translate.interaction.InteractionPayloads.EditorKind;
import dev.talrorix.translate.interaction.InteractionPayloads.EntityContext;
import dev.talrorix.translate.interaction.InteractionPayloads.Hover;
import dev.talrorix.translate.interaction.InteractionPayloads.ItemClass;
import dev.talrorix.translate.interaction.InteractionPayloads.KeyEdge;
import dev.talrorix.translate.interaction.InteractionPayloads.LecternClick;
import dev.talrorix.translate.interaction.InteractionPayloads.LocalBlocking;
import dev.talrorix.translate.interaction.InteractionPayloads.Permissions;
import dev.talrorix.translate.interaction.InteractionPayloads.PlayerSnapshot;
import dev.talrorix.translate.interaction.InteractionPayloads.ReleaseContext;
import dev.talrorix.translate.interaction.InteractionPayloads.SignContext;
import dev.talrorix.translate.interaction.InteractionPayloads.Spin;
import dev.talrorix.translate.interaction.InteractionPayloads.StopUsing;
import dev.talrorix.translate.interaction.InteractionPayloads.Swing;
import dev.talrorix.translate.interaction.InteractionPayloads.SwingKind;
import dev.talrorix.translate.interaction.InteractionPayloads.UseContext;
import dev.talrorix.translate.interaction.InteractionPayloads.UseKind;
import dev.talrorix.translate.interaction.InteractionPayloads.UseOrigin;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundSetCommandMinecartPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragonPart;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BoatItem;
import net.minecraft.world.item.BottleItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.BrushItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.BundleItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.EggItem;
import net.minecraft.world.item.EnderpearlItem;
import net.minecraft.world.item.ExperienceBottleItem;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.InstrumentItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PlaceOnWaterBlockItem;
import net.minecraft.world.item.SnowballItem;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.SpyglassItem;
import net.minecraft.world.item.ThrowablePotionItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.WindChargeItem;
import net.minecraft.world.item.WritableBookItem;
import net.minecraft.world.item.WrittenBookItem;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side interaction tracking: captures the player's state around
 * block breaking, item use, entity actions and editors, and reports it
 * to the server as payloads while a session is active.
 */
public final class ClientInteraction {

    /** Minimum ticks between two projectile uses. */
    static final int PROJECTILE_GAP_TICKS = 4;

    /**
     * canMine and canBuild start true, so nothing is blocked before the first Permissions payload
     * arrives. They are consulted only while a session is active.
     */
    private static volatile boolean canMine = true;
    private static volatile boolean canBuild = true;
    /**
     * Shield blocking as reported by the server. It is read through localBlocking(), which ignores
     * it outside a session.
     */
    private static volatile boolean localBlocking;

    /**
     * Counter advanced by tick(). Starting at 1000 puts the initial lastProjectileTick of -100
     * already 1100 ticks behind, so the first projectile use is never gated.
     */
    private static long clientTick = 1000;

    /**
     * Attack and use clicks get separate limiters, so each button keeps its own click history and
     * limit.
     */
    private static final ClickLimiter leftClicks = new ClickLimiter();
    private static final ClickLimiter rightClicks = new ClickLimiter();

    /**
     * Tick of the last projectile use that refuseUse let through. Refused attempts do not update
     * it.
     */
    private static long lastProjectileTick = -100;
    /**
     * Brush-use state from the previous beforeTickEnd, compared with the current one to detect the
     * moment brushing stops.
     */
    private static boolean wasUsingBrush;

    // ---- captured interaction state
    private static boolean playerInputUse = true;
    /**
     * Set through setContinuingDestroy and copied into each BreakContext as it is sent.
     */
    private static boolean inContinueDestroy;

    /**
     * beginAttack clears this flag and startedBreak, and the attack hooks set them. beforePunch
     * sends a MISS swing only when both are still false.
     */
    private static boolean attacked;
    private static boolean startedBreak;

    /**
     * The use fields below are filled by the before and after use hooks and consumed by
     * beforePredictedSend. When they are missing, the send falls back to a fresh snapshot and a
     * PASS result.
     */
    private static PlayerSnapshot useBefore;
    private static BlockState useClickedState;
    private static boolean useOnItemPath;
    private static InteractionResult useOnResult;
    private static InteractionResult useResult;
    /**
     * Block hit by the fluid-aware raycast in beforeUseItem. It is forwarded only in an IN_AIR
     * UseContext and cleared after that send.
     */
    private static BlockHitResult fluidTarget;
    private static BlockState fluidTargetState;

    /**
     * Id of the entity last reported as hovered, or -1 for none. afterPick sends Hover only when
     * the id changes.
     */
    private static int hoverId = -1;
    /**
     * attackDown, useDown, spinning and shiftWhileRiding keep last tick's values, so that
     * beforeTickEnd and afterRelease send edges rather than levels.
     */
    private static boolean attackDown;
    private static boolean useDown;
    private static boolean spinning;
    private static boolean shiftWhileRiding;
    /**
     * Page text as of the editor opening or the last save. It is sent as the baseline before each
     * save.
     */
    private static List<String> bookBaseline = List.of();

    private ClientInteraction() {
    }

    /**
     * Almost every hook checks this first. Outside a session the hooks return early, and the
     * mining, building and click gates let everything through.
     */
    public static boolean active() {
        return SessionManager.isActive();
    }

    /**
     * Bedrock combat parity applies only inside a session with bedrockCombat enabled.
     * beforePredictedSend uses it to decide whether to start break-time timing.
     */
    public static boolean parity() {
        return active() && TalrorixConfig.get().bedrockCombat;
    }

    /**
     * Registers handlers for five server payloads. A Permissions payload stores the new flags
     * before a session start wipes the rest through resetForSession, so the permissions survive
     * the reset. StopUsing ends local item use only when a player exists and is using an item.
     */
    public static void registerPayloadHandlers() {
        ClientPayloads.register(AcceptPrediction.class,
                payload -> acceptPrediction(payload.sequence()));
        ClientPayloads.register(Permissions.class, payload -> {
            canMine = payload.canMine();
            canBuild = payload.canBuild();
            if (payload.sessionStart()) {
                resetForSession();
            }
        });
        // Break hints go straight to BreakTimeCalculator, which beforePredictedSend also feeds
        // through started.
        ClientPayloads.register(BreakHint.class, BreakTimeCalculator::hint);
        ClientPayloads.register(LocalBlocking.class,
                payload -> localBlocking = payload.blocking());
        ClientPayloads.register(StopUsing.class, payload -> {
            LocalPlayer player = Minecraft.getInstance().player;
            if (player != null && player.isUsingItem()) {
                player.stopUsingItem();
            }
        });
    }

    /**
     * Outside a session mining is always allowed. Inside one, the last value sent by the server
     * decides, and canBuild works the same way.
     */
    public static boolean canMine() {
        return !active() || canMine;
    }

    public static boolean canBuild() {
        return !active() || canBuild;
    }

    /**
     * True while the use key is held with no screen open and either hand
     * holds a shield, when right-click shield blocking is enabled.
     */
    public static boolean shieldSneak() {
        if (!active() || !TalrorixConfig.get().rightClickShieldBlock) {
            return false;
        }
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        // An open screen cancels shield sneaking even while the use key is held, as does a missing
        // player.
        if (player == null || minecraft.gui.screen() != null
                || !minecraft.options.keyUse.isDown()) {
            return false;
        }
        return classify(player.getMainHandItem()) == ItemClass.SHIELD
                || classify(player.getOffhandItem()) == ItemClass.SHIELD;
    }

    public static boolean localBlocking() {
        return active() && localBlocking;
    }

    /**
     * Whether the given shield stack should render in the blocking pose:
     * only for the local player while the server reports blocking, and
     * only for the hand that holds the active shield.
     */
    public static boolean rendersBlocking(Entity owner, ItemStack itemInUse) {
        // A null, empty or non-shield stack never renders blocking, and neither does any entity
        // other than the local player.
        if (!localBlocking() || itemInUse == null || itemInUse.isEmpty()
                || classify(itemInUse) != ItemClass.SHIELD) {
            return false;
        }
        LocalPlayer self = Minecraft.getInstance().player;
        if (owner != self || self == null) {
            return false;
        }
        // The main hand wins. With shields in both hands, the main-hand stack returns true and the
        // offhand stack returns false, so only one shield takes the pose.
        ItemStack main = self.getMainHandItem();
        boolean mainIsShield = classify(main) == ItemClass.SHIELD;
        if (itemInUse == main) {
            return mainIsShield;
        }
        ItemStack offhand = self.getOffhandItem();
        if (itemInUse == offhand) {
            return !mainIsShield;
        }
        // A detached equal stack: trust the hand that holds a shield.
        return ItemStack.isSameItem(itemInUse, mainIsShield ? main : offhand);
    }

    /**
     * Wraps the payload in a serverbound custom payload packet. With no connection, such as before
     * joining a world, the payload is dropped silently.
     */
    static void send(TalrorixPayload payload) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection != null) {
            connection.send(new ServerboundCustomPayloadPacket(payload));
        }
    }

    /**
     * Copies the main-hand stack, so later consumption or count changes on the live stack do not
     * alter the snapshot. The cooldown check runs on that copy.
     */
    public static PlayerSnapshot snapshot(LocalPlayer player) {
        ItemStack held = player.getMainHandItem().copy();
        return new PlayerSnapshot(
                player.getX(), player.getY(), player.getZ(),
                player.getYRot(), player.getXRot(),
                player.getInventory().getSelectedSlot(),
                held,
                player.getAbilities().instabuild,
                player.getCooldowns().isOnCooldown(held),
                player.isShiftKeyDown(),
                player.onGround());
    }

    /**
     * Checks run in order and the first match wins. Shields and any stack with BLOCKS_ATTACKS come
     * first. Fluid-placing items come before BlockItem because PlaceOnWaterBlockItem is a
     * BlockItem. The spear animation comes before CONSUMABLE, and CONSUMABLE before the
     * throwables, so a consumable throwable counts as CONSUMABLE. A null or empty stack is NONE.
     */
    public static ItemClass classify(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return ItemClass.NONE;
        }
        Item item = stack.getItem();
        if (stack.is(Items.SHIELD) || stack.has(DataComponents.BLOCKS_ATTACKS)) {
            return ItemClass.SHIELD;
        }
        if (item instanceof BucketItem || item instanceof BoatItem
                || item instanceof PlaceOnWaterBlockItem || item instanceof SpawnEggItem
                || item instanceof BottleItem) {
            return ItemClass.FLUID_RAYCAST;
        }
        if (item instanceof BlockItem) {
            return ItemClass.BLOCK;
        }
        if (item instanceof CrossbowItem) {
            return ItemClass.CROSSBOW;
        }
        if (item instanceof BowItem) {
            return ItemClass.BOW;
        }
        if (item instanceof TridentItem) {
            return ItemClass.TRIDENT;
        }
        if (item instanceof SpyglassItem) {
            return ItemClass.SPYGLASS;
        }
        if (item instanceof InstrumentItem) {
            return ItemClass.GOAT_HORN;
        }
        if (item instanceof BrushItem) {
            return ItemClass.BRUSH;
        }
        if (item instanceof FishingRodItem) {
            return ItemClass.FISHING_ROD;
        }
        if (item instanceof WrittenBookItem) {
            return ItemClass.WRITTEN_BOOK;
        }
        if (item instanceof WritableBookItem) {
            return ItemClass.WRITABLE_BOOK;
        }
        if (item instanceof BundleItem) {
            return ItemClass.BUNDLE;
        }
        if (stack.getUseAnimation() == ItemUseAnimation.SPEAR) {
            return ItemClass.SPEAR;
        }
        if (stack.has(DataComponents.CONSUMABLE)) {
            return ItemClass.CONSUMABLE;
        }
        if (item instanceof SnowballItem || item instanceof EggItem
                || item instanceof EnderpearlItem || item instanceof ThrowablePotionItem
                || item instanceof ExperienceBottleItem || item instanceof WindChargeItem) {
            return ItemClass.PROJECTILE;
        }
        return ItemClass.OTHER;
    }

    /**
     * Boats hit any fluid. The empty bucket needs a source block to pick up, while other buckets
     * ignore fluids and hit solid blocks. Everything else, such as bottles and spawn eggs, targets
     * source blocks.
     */
    static ClipContext.Fluid fluidMode(ItemStack stack) {
        Item item = stack.getItem();
        if (item instanceof BoatItem) {
            return ClipContext.Fluid.ANY;
        }
        if (item instanceof BucketItem) {
            return stack.is(Items.BUCKET) ? ClipContext.Fluid.SOURCE_ONLY : ClipContext.Fluid.NONE;
        }
        return ClipContext.Fluid.SOURCE_ONLY;
    }

    // ------------------------------------------------------------ clicks

    public static void tick() {
        // The counter drives projectile gating and is passed to the click limiters.
        clientTick++;
    }

    public static boolean allowLeftClick() {
        return allowClick(leftClicks, true);
    }

    public static boolean allowRightClick() {
        return allowClick(rightClicks, false);
    }

    /**
     * Inside a session, the limiter gets both the tick and System.nanoTime, the configured rate
     * setting and the clamped CPS. Each refusal bumps a debug counter for the button concerned.
     */
    private static boolean allowClick(ClickLimiter limiter, boolean attack) {
        if (!active()) {
            return true;
        }
        TalrorixConfig config = TalrorixConfig.get();
        boolean allowed = limiter.tryClick(clientTick, System.nanoTime(),
                config.clickRateLimit, cpsLimit(config));
        if (!allowed) {
            DebugStats.inc(attack
                    ? "interaction.leftClickLimited" : "interaction.rightClickLimited");
        }
        return allowed;
    }

    /**
     * Keeps the configured CPS within the limiter's bounds. For example, a config value of 0
     * becomes ClickLimiter.MIN_CPS.
     */
    public static int cpsLimit(TalrorixConfig config) {
        return Math.clamp(config.clickCpsLimit, ClickLimiter.MIN_CPS, ClickLimiter.MAX_CPS);
    }

    /**
     * The flag is copied into every UseContext as its player-input field until it is set again.
     */
    public static void setUseTrigger(boolean playerInput) {
        playerInputUse = playerInput;
    }

    // ---------------------------------------------------------- swings

    public static void beginAttack() {
        // Must run at the start of each attack, or flags left from the previous attack would
        // suppress this attack's MISS swing.
        attacked = false;
        startedBreak = false;
    }

    public static void onAttackedEntity() {
        attacked = true;
    }

    public static void onStartedBreak() {
        startedBreak = true;
    }

    public static void beforePunch() {
        if (!active()) {
            return;
        }
        if (!attacked && !startedBreak) {
            send(new Swing(SwingKind.MISS));
        }
    }

    /**
     * Sends a MINE swing only when the hook reports that the player actually punched.
     */
    public static void onMiningSwing(boolean punched) {
        if (punched && active()) {
            send(new Swing(SwingKind.MINE));
        }
    }

    public static void onUseSwing() {
        if (active()) {
            send(new Swing(SwingKind.USE));
        }
    }

    public static void setContinuingDestroy(boolean continuing) {
        inContinueDestroy = continuing;
    }

    public static boolean isContinuingDestroy() {
        return inContinueDestroy;
    }

    // -------------------------------------------------------------- use

    /** Pre-input gates. True cancels the use. */
    public static boolean refuseUse(LocalPlayer player, InteractionHand hand) {
        // Outside a session nothing is refused.
        if (!active()) {
            return false;
        }
        ItemStack stack = player.getItemInHand(hand);
        ItemClass itemClass = classify(stack);
        // With bedrockCombat on, shield use is always cancelled on the client. The blocking pose
        // then comes only from the server's LocalBlocking payload, through rendersBlocking.
        if (itemClass == ItemClass.SHIELD && TalrorixConfig.get().bedrockCombat) {
            return true;
        }
        if (itemClass == ItemClass.PROJECTILE) {
            // Example: if the last use was allowed at tick 1200, a use at tick 1203 differs by 3,
            // which is less than 4, so it is refused. A use at tick 1204 is allowed and records
            // 1204.
            if (clientTick - lastProjectileTick < PROJECTILE_GAP_TICKS) {
                DebugStats.inc("interaction.projectileGated");
                return true;
            }
            lastProjectileTick = clientTick;
        }
        return false;
    }

    public static void beforeUseItemOn(LocalPlayer player, InteractionHand hand,
            BlockHitResult hit) {
        if (!active()) {
            return;
        }
        // The clicked block state is read before the use can change it. The path flag and result
        // are reset, so values from an earlier use cannot leak into this one.
        useBefore = snapshot(player);
        useClickedState = player.level().getBlockState(hit.getBlockPos());
        useOnItemPath = false;
        useOnResult = InteractionResult.PASS;
    }

    public static void onItemUseOnBlock() {
        // Marks that the item path handled the click. beforePredictedSend then reports
        // ITEM_ON_BLOCK instead of BLOCK for a result that consumes the action.
        useOnItemPath = true;
    }

    public static void afterUseItemOn(InteractionResult result) {
        useOnResult = result;
    }

    public static void beforeUseItem(LocalPlayer player, InteractionHand hand) {
        if (!active()) {
            return;
        }
        useBefore = snapshot(player);
        useResult = InteractionResult.PASS;
        fluidTarget = null;
        fluidTargetState = null;
        ItemStack stack = player.getItemInHand(hand);
        // For fluid-raycast items, casts a ray from the eye along the view direction out to block
        // interaction range, using the item's fluid mode. Only a BLOCK hit is kept, and a miss
        // leaves both fields null.
        if (classify(stack) == ItemClass.FLUID_RAYCAST) {
            Vec3 eye = player.getEyePosition();
            Vec3 end = eye.add(Player.calculateViewVector(player.getXRot(),
                    player.getYRot()).scale(player.blockInteractionRange()));
            BlockHitResult hit = player.level().clip(new ClipContext(eye, end,
                    ClipContext.Block.OUTLINE, fluidMode(stack), player));
            if (hit.getType() == HitResult.Type.BLOCK) {
                fluidTarget = hit;
                fluidTargetState = player.level().getBlockState(hit.getBlockPos());
            }
        }
    }

    public static void afterItemUse(InteractionResult result) {
        useResult = result;
    }

    // ------------------------------------------------------------ send

    public static void beforePredictedSend(Packet<?> packet, int sequence,
            long[] predicted, boolean continuingDestroy, BlockPos destroyPos) {
        // Sends the context payload before the predicted packet itself. It handles start and stop
        // destroy actions, use on a block and use in the air, and does nothing for any other
        // packet.
        if (!active()) {
            return;
        }
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return;
        }
        if (packet instanceof ServerboundPlayerActionPacket action
                && (action.getAction() == ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK
                || action.getAction() == ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK)) {
            boolean start = action.getAction()
                    == ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK;
            // A start counts as instant locally in creative, when no destroy is being continued,
            // or when the continued destroy is at another position. Example: in survival,
            // continuing at the same position gives false, and with parity on, BreakTimeCalculator
            // starts timing. A stop is never instant and carries a null target state.
            boolean localInstant = start && (player.getAbilities().instabuild
                    || !continuingDestroy || !action.getPos().equals(destroyPos));
            BlockState target = start
                    ? player.level().getBlockState(action.getPos()) : null;
            if (start && !localInstant && parity()) {
                BreakTimeCalculator.started(player, target, player.level(),
                        action.getPos(), sequence);
            }
            send(new BreakContext(snapshot(player), action.getPos(), sequence,
                    localInstant, inContinueDestroy, target, predicted));
            return;
        }
        if (packet instanceof ServerboundUseItemOnPacket useOn) {
            // heldBefore comes from the snapshot taken before the use, while the current hand
            // stack is copied after it, so both states travel together. The origin is NONE unless
            // the result consumes the action.
            PlayerSnapshot before = useBefore != null ? useBefore : snapshot(player);
            InteractionResult result = useOnResult != null ? useOnResult : InteractionResult.PASS;
            UseOrigin origin = !result.consumesAction() ? UseOrigin.NONE
                    : useOnItemPath ? UseOrigin.ITEM_ON_BLOCK : UseOrigin.BLOCK;
            ItemStack heldBefore = before.held();
            send(new UseContext(before, UseKind.ON_BLOCK, sequence, useOn.hand(),
                    player.getItemInHand(useOn.hand()).copy(), result.consumesAction(),
                    swings(result), origin, playerInputUse, useClickedState, predicted,
                    classify(heldBefore), player.isUsingItem(),
                    heldBefore.getUseDuration(player),
                    chargeDuration(heldBefore, player),
                    heldBefore.getItem() instanceof CrossbowItem
                            && CrossbowItem.isCharged(heldBefore),
                    null, null));
            // Cleared so the next use-on packet cannot reuse this snapshot.
            useBefore = null;
            return;
        }
        if (packet instanceof ServerboundUseItemPacket use) {
            PlayerSnapshot before = useBefore != null ? useBefore : snapshot(player);
            InteractionResult result = useResult != null ? useResult : InteractionResult.PASS;
            ItemStack heldBefore = before.held();
            // In-air use always reports the ITEM origin and no clicked block, but does carry the
            // fluid raycast target, which is cleared afterwards along with the snapshot.
            send(new UseContext(before, UseKind.IN_AIR, sequence, use.hand(),
                    player.getItemInHand(use.hand()).copy(), result.consumesAction(),
                    swings(result), UseOrigin.ITEM, playerInputUse, null, predicted,
                    classify(heldBefore), player.isUsingItem(),
                    heldBefore.getUseDuration(player),
                    chargeDuration(heldBefore, player),
                    heldBefore.getItem() instanceof CrossbowItem
                            && CrossbowItem.isCharged(heldBefore),
                    fluidTarget, fluidTargetState));
            useBefore = null;
            fluidTarget = null;
            fluidTargetState = null;
        }
    }

    private static boolean swings(InteractionResult result) {
        // True only for a Success whose swing source is PREDICTED. PASS and any other result
        // report no swing.
        return result instanceof InteractionResult.Success success
                && success.swingSource() == InteractionResult.SwingSource.PREDICTED;
    }

    private static int chargeDuration(ItemStack stack, LocalPlayer player) {
        // Non-crossbow items report a charge duration of 0.
        return stack.getItem() instanceof CrossbowItem
                ? CrossbowItem.getChargeDuration(stack, player) : 0;
    }

    // ---------------------------------------------------------- entity

    public static void beforeEntityAction(LocalPlayer player, Entity target, Vec3 vanillaHit) {
        if (!active()) {
            return;
        }
        // Uses the hit point supplied by vanilla when there is one. Otherwise it uses the
        // crosshair's hit location if the crosshair is on this same entity, and failing that the
        // centre of the target's bounding box.
        Vec3 hit = vanillaHit;
        if (hit == null) {
            HitResult pick = Minecraft.getInstance().hitResult;
            hit = pick instanceof EntityHitResult ehr && ehr.getEntity() == target
                    ? ehr.getLocation() : target.getBoundingBox().getCenter();
        }
        BlockPos framePos = null;
        Direction frameFacing = null;
        boolean frameHasItem = false;
        if (target instanceof ItemFrame frame) {
            framePos = frame.getPos();
            frameFacing = frame.getDirection();
            frameHasItem = !frame.getItem().isEmpty();
        }
        // Ender dragon parts report their parent mob's id, and every other entity reports -1.
        int parentId = target instanceof EnderDragonPart part ? part.parentMob.getId() : -1;
        send(new EntityContext(snapshot(player), target.getId(),
                hit.x, hit.y, hit.z, framePos, frameFacing, frameHasItem, parentId));
    }

    // -------------------------------------------------------- release

    public static void beforeRelease(LocalPlayer player) {
        if (active()) {
            send(new ReleaseContext(snapshot(player)));
        }
    }

    public static void afterRelease(LocalPlayer player) {
        if (!active()) {
            return;
        }
        // Sends Spin(true) once when a release starts riptide auto-spin. beforeTickEnd sends the
        // matching Spin(false), and the spinning flag keeps the two paired.
        if (player.isAutoSpinAttack() && !spinning) {
            spinning = true;
            send(new Spin(true));
        }
    }

    // ---------------------------------------------------- per-tick watch

    public static void afterPick(Minecraft minecraft) {
        if (!active() || minecraft.player == null) {
            return;
        }
        HitResult hit = minecraft.hitResult;
        int id = -1;
        Vec3 local = Vec3.ZERO;
        // Item frames report their id but keep a ZERO location. Other entities send the crosshair
        // hit point, and a non-entity target gives id -1.
        if (hit instanceof EntityHitResult ehr && !(ehr.getEntity() instanceof ItemFrame)) {
            id = ehr.getEntity().getId();
            local = ehr.getLocation();
        } else if (hit instanceof EntityHitResult ehr) {
            id = ehr.getEntity().getId();
        }
        // Only a change of id is sent, so moving the crosshair across the same entity sends
        // nothing after the first Hover.
        if (id == hoverId) {
            return;
        }
        hoverId = id;
        send(new Hover(id, local.x, local.y, local.z, snapshot(minecraft.player)));
    }

    public static void beforeTickEnd(Minecraft minecraft) {
        LocalPlayer player = minecraft.player;
        if (!active() || player == null) {
            return;
        }
        // A key counts as down only while no screen is open. Each change sends one KeyEdge, whose
        // first argument is true for attack and false for use.
        boolean attack = minecraft.options.keyAttack.isDown()
                && minecraft.gui.screen() == null;
        if (attack != attackDown) {
            attackDown = attack;
            send(new KeyEdge(true, attack));
        }
        boolean use = minecraft.options.keyUse.isDown()
                && minecraft.gui.screen() == null;
        if (use != useDown) {
            useDown = use;
            send(new KeyEdge(false, use));
        }
        if (spinning && !player.isAutoSpinAttack()) {
            spinning = false;
            send(new Spin(false));
        }
        // Report the moment the player stops using a brush.
        boolean usingBrush = player.isUsingItem()
                && classify(player.getUseItem()) == ItemClass.BRUSH;
        if (wasUsingBrush && !usingBrush) {
            send(new BrushStopped());
        }
        wasUsingBrush = usingBrush;
        // shiftWhileRiding stays true while shift is held as a passenger, so a Dismount is sent
        // once per press rather than on every tick. Releasing shift or leaving the vehicle re-arms
        // it.
        boolean shift = player.input != null && player.input.keyPresses.shift();
        if (player.isPassenger() && shift && !shiftWhileRiding
                && player.getVehicle() != null) {
            send(new Dismount(player.getVehicle().getId(), snapshot(player)));
        }
        shiftWhileRiding = shift && player.isPassenger();
    }

    // -------------------------------------------------------- editors

    public static void openBook(List<String> pages) {
        // Records the baseline even outside a session, so a book opened before a session still has
        // one when it is saved.
        bookBaseline = List.copyOf(pages);
    }

    public static void beforeBookSave(int slot, List<String> pages) {
        if (!active()) {
            return;
        }
        // Sends the previous baseline, then the saved pages become the new one. Each later save
        // therefore carries the text as of the save before it.
        send(new BookBaseline(slot, bookBaseline));
        bookBaseline = List.copyOf(pages);
    }

    public static void lecternClick(int containerId, int button, int page, int pageCount) {
        if (active()) {
            send(new LecternClick(containerId, button, page, pageCount));
        }
    }

    public static void editorClosed(EditorKind kind) {
        if (active()) {
            send(new EditorClosed(kind));
        }
    }

    public static void beforeSignUpdate(SignContext context) {
        if (active()) {
            send(context);
        }
    }

    public static int commandMinecartId(ServerboundSetCommandMinecartPacket packet) {
        // Returns -1 when the packet does not implement CommandMinecartAccess.
        return packet instanceof CommandMinecartAccess access ? access.talrorix$entityId() : -1;
    }

    // ---------------------------------------------- predicted sequence

    /** Hands an accepted prediction sequence to the client level. */
    static void acceptPrediction(int ack) {
        // Acknowledgements are ignored when the client level does not implement
        // LevelPredictionAccess.
        ClientLevel level = Minecraft.getInstance().level;
        if (level instanceof LevelPredictionAccess access) {
            access.talrorix$predictions().talrorix$accept(ack, level);
        }
    }

    /** Positions predicted for the sequence; empty when the level tracks none. */
    public static long[] predictedPositions(ClientLevel level, int ack) {
        return level instanceof LevelPredictionAccess access
                ? access.talrorix$predictions().talrorix$positions(ack) : new long[0];
    }

    /**
     * Runs on a session-start Permissions payload. Clearing the edge state makes the first ticks
     * resend the current state: a held attack key, for example, produces KeyEdge(true, true)
     * again.
     */
    private static void resetForSession() {
        localBlocking = false;
        hoverId = -1;
        attackDown = false;
        useDown = false;
        spinning = false;
        shiftWhileRiding = false;
        wasUsingBrush = false;
        useBefore = null;
        fluidTarget = null;
        bookBaseline = new ArrayList<>();
        leftClicks.reset();
        rightClicks.reset();
        BreakTimeCalculator.reset();
    }

    /**
     * The prediction tracker reached through the client level. accept takes an acknowledged
     * sequence along with the level, and positions returns the packed positions predicted for a
     * sequence.
     */
    public interface PredictionAccess {
        void talrorix$accept(int ack, ClientLevel level);

        long[] talrorix$positions(int ack);

        int talrorix$currentSequence();
    }

    /**
     * Implemented by a client level that exposes its prediction tracker. acceptPrediction and
     * predictedPositions test for it before use.
     */
    public interface LevelPredictionAccess {
        PredictionAccess talrorix$predictions();
    }

    /**
     * Implemented by a command minecart packet that exposes the target entity id, which
     * commandMinecartId reads.
     */
    public interface CommandMinecartAccess {
        int talrorix$entityId();
    }
}
