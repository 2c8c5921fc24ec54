/*
 * Carries one session's player interactions between a Java client and a Bedrock server, in both
 * directions. Java packets and custom payloads are routed into the per-session InteractionState,
 * whose sub-handlers (breaking, use, entities, editors, cracks, acks, predictions) do the
 * translation. Context payloads are parked as pending fields that later player-action packets
 * consume. Bedrock block updates, level events, entity flags, game types and abilities update the
 * same state and sometimes send custom payloads back to the Java client. The Java tick-end packet
 * advances the shared tick counter that the crack, ack and prediction timing is measured against.
 */
package dev.talrorix.translate.interaction;

import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.TranslatorModule;
import dev.talrorix.translate.TranslatorRegistry;
import dev.talrorix.translate.interaction.client.ClientInteraction;
import dev.talrorix.translate.player.LocalPlayerState;
import dev.talrorix.translate.world.BlockTranslator;

import java.util.EnumMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ServerboundAttackPacket;
import net.minecraft.network.protocol.game.ServerboundClientTickEndPacket;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.network.protocol.game.ServerboundEditBookPacket;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;
import net.minecraft.network.protocol.game.ServerboundPunchPacket;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.network.protocol.game.ServerboundSetCommandBlockPacket;
import net.minecraft.network.protocol.game.ServerboundSetCommandMinecartPacket;
import net.minecraft.network.protocol.game.ServerboundSetJigsawBlockPacket;
import net.minecraft.network.protocol.game.ServerboundSetStructureBlockPacket;
import net.minecraft.network.protocol.game.ServerboundSignUpdatePacket;
import net.minecraft.network.protocol.game.ServerboundSpectatorActionPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.world.level.block.state.BlockState;

import org.cloudburstmc.math.vector.Vector3f;
import org.cloudburstmc.math.vector.Vector3i;
import org.cloudburstmc.protocol.bedrock.data.BlockChangeEntry;
import org.cloudburstmc.protocol.bedrock.data.GameType;
import org.cloudburstmc.protocol.bedrock.data.LevelEvent;
import org.cloudburstmc.protocol.bedrock.data.PlayerActionType;
import org.cloudburstmc.protocol.bedrock.data.definitions.BlockDefinition;
import org.cloudburstmc.protocol.bedrock.data.entity.EntityFlag;
import org.cloudburstmc.protocol.bedrock.data.inventory.ItemUseType;
import org.cloudburstmc.protocol.bedrock.packet.AnimatePacket;
import org.cloudburstmc.protocol.bedrock.packet.BlockEntityDataPacket;
import org.cloudburstmc.protocol.bedrock.packet.ChangeDimensionPacket;
import org.cloudburstmc.protocol.bedrock.packet.CompletedUsingItemPacket;
import org.cloudburstmc.protocol.bedrock.packet.ContainerClosePacket;
import org.cloudburstmc.protocol.bedrock.packet.ContainerOpenPacket;
import org.cloudburstmc.protocol.bedrock.packet.LevelEventPacket;
import org.cloudburstmc.protocol.bedrock.packet.OpenSignPacket;
import org.cloudburstmc.protocol.bedrock.packet.RespawnPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetDefaultGameTypePacket;
import org.cloudburstmc.protocol.bedrock.packet.SetEntityDataPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetPlayerGameTypePacket;
import org.cloudburstmc.protocol.bedrock.packet.StartGamePacket;
import org.cloudburstmc.protocol.bedrock.packet.UpdateAbilitiesPacket;
import org.cloudburstmc.protocol.bedrock.packet.UpdateAdventureSettingsPacket;
import org.cloudburstmc.protocol.bedrock.packet.UpdateBlockPacket;
import org.cloudburstmc.protocol.bedrock.packet.UpdateBlockSyncedPacket;
import org.cloudburstmc.protocol.bedrock.packet.UpdatePlayerGameTypePacket;
import org.cloudburstmc.protocol.bedrock.packet.UpdateSubChunkBlocksPacket;

/**
 * Translates the player's interactions from the Java client to the Bedrock server, and the
 * server's answers back to the Java client.
 */
public final class InteractionModule implements TranslatorModule {

    /**
     * Wires every handler for both directions at once; each handler fetches the session's
     * InteractionState on demand, so nothing here holds per-session data itself.
     */
    @Override
    public void register(TranslatorRegistry registry) {
        // Registers the client-side payload handling that ClientInteraction owns, before any of
        // the packet handlers below are registered.
        ClientInteraction.registerPayloadHandlers();

        // ---------------- Java -> Bedrock: the Java client's choices ----------------
        registry.onJava(ServerboundCustomPayloadPacket.class,
                (session, packet) -> onPayload(session, packet.payload()));
        // Destroy, release and stab actions are dispatched by action kind; the registry receives
        // the boolean that onPlayerAction returns.
        registry.onJava(ServerboundPlayerActionPacket.class, InteractionModule::onPlayerAction);

        // Using an item on a block is handed wholly to the use handler, and the handler always
        // reports true.
        registry.onJava(ServerboundUseItemOnPacket.class,
                (session, packet) -> {
                    InteractionState st = state(session);
                    st.use.useOn(session, st, packet);
                    return true;
                });
        // Using an item in the air goes to the same use handler through a separate entry point
        // from block use.
        registry.onJava(ServerboundUseItemPacket.class,
                (session, packet) -> {
                    InteractionState st = state(session);
                    st.use.useInAir(session, st, packet);
                    return true;
                });
        // Attacks and interactions on entities both go to the entities handler with the shared
        // state, so it can read pending entity context.
        registry.onJava(ServerboundAttackPacket.class,
                (session, packet) -> {
                    InteractionState st = state(session);
                    st.entities.attack(session, st, packet);
                    return true;
                });
        registry.onJava(ServerboundInteractPacket.class,
                (session, packet) -> {
                    InteractionState st = state(session);
                    st.entities.interact(session, st, packet);
                    return true;
                });
        // A punch is routed to the breaking handler, not the entities handler, and carries no
        // packet data.
        registry.onJava(ServerboundPunchPacket.class,
                (session, packet) -> {
                    InteractionState st = state(session);
                    st.breaking.onPunch(session, st);
                    return true;
                });

        // spectator actions are counted and dropped
        registry.onJava(ServerboundSpectatorActionPacket.class,
                (session, packet) -> {
                    DebugStats.inc("interaction.spectatorActionDropped");
                    return true;
                });

        // editors
        registry.onJava(ServerboundSignUpdatePacket.class,
                (session, packet) -> {
                    state(session).editors.onSignUpdate(session, packet);
                    return true;
                });
        registry.onJava(ServerboundEditBookPacket.class,
                (session, packet) -> {
                    state(session).editors.onEditBook(session, packet);
                    return true;
                });
        registry.onJava(ServerboundSetCommandBlockPacket.class,
                (session, packet) -> {
                    state(session).editors.onSetCommandBlock(session, packet);
                    return true;
                });
        registry.onJava(ServerboundSetCommandMinecartPacket.class,
                (session, packet) -> {
                    state(session).editors.onSetCommandMinecart(session, packet, ClientInteraction.commandMinecartId(packet));
                    return true;
                });
        registry.onJava(ServerboundSetStructureBlockPacket.class,
                (session, packet) -> {
                    state(session).editors.onSetStructureBlock(session, packet);
                    return true;
                });
        registry.onJava(ServerboundSetJigsawBlockPacket.class,
                (session, packet) -> {
                    state(session).editors.onJigsawUpdate(session, packet);
                    return true;
                });
        // The result of lecternOpen is returned directly, so the editors decide what the registry
        // is told for this button click.
        registry.onJava(ServerboundContainerButtonClickPacket.class,
                (session, packet) -> state(session).editors.lecternOpen());
        registry.onJava(ServerboundContainerClosePacket.class,
                (session, packet) -> {
                    // Container close notifies the editors but, unlike the other editor handlers,
                    // reports false.
                    state(session).editors.onJavaContainerClose();
                    return false;
                });
        registry.onJava(ServerboundPlayerCommandPacket.class,
                (session, packet) -> {
                    // Only STOP_SLEEPING is translated; every other player command reports false
                    // without touching any state.
                    if (packet.getAction() != ServerboundPlayerCommandPacket.Action.STOP_SLEEPING) {
                        return false;
                    }
                    InteractionState st = state(session);
                    // Leaving a bed becomes a Bedrock STOP_SLEEP player action for the local
                    // runtime id, with both positions at zero and face 0.
                    TickSends.send(session, Transactions.action(
                            st.localRuntimeId(session), PlayerActionType.STOP_SLEEP, Vector3i.ZERO, Vector3i.ZERO, 0));
                    DebugStats.inc("interaction.leaveBed");
                    return true;
                });

        registry.onJava(ServerboundSetCarriedItemPacket.class,
                (session, packet) -> {
                    InteractionState st = state(session);
                    // The slot is stored on the shared state before the use handler hears of the
                    // change, so code reading selectedSlot sees the new value.
                    st.selectedSlot = packet.getSlot();
                    st.use.onSlotChange(packet.getSlot());
                    return false;
                });

        registry.onJava(ServerboundClientTickEndPacket.class,
                (session, packet) -> {
                    // Tick end drives all per-tick work through onTickEnd and reports false.
                    onTickEnd(session);
                    return false;
                });

        // ---------------- Bedrock -> Java: the server's answer ----------------
        registry.onBedrock(LevelEventPacket.class, InteractionModule::onLevelEvent);
        // Only data layer 0 is checked against local predictions, but every layer still reaches
        // serverBlock so acks and prediction timers see the update.
        registry.onBedrock(UpdateBlockPacket.class, (session, packet) -> {
            if (packet.getDataLayer() == 0) {
                checkPrediction(session, packet.getBlockPosition(), packet.getDefinition());
            }
            serverBlock(session, packet.getBlockPosition());
        });
        // Synced block updates get exactly the same treatment as plain block updates.
        registry.onBedrock(UpdateBlockSyncedPacket.class, (session, packet) -> {
            if (packet.getDataLayer() == 0) {
                checkPrediction(session, packet.getBlockPosition(), packet.getDefinition());
            }
            serverBlock(session, packet.getBlockPosition());
        });
        registry.onBedrock(UpdateSubChunkBlocksPacket.class, (session, packet) -> {
            // Standard block entries are both checked and recorded; extra-block entries below are
            // only recorded through serverBlock.
            for (BlockChangeEntry entry : packet.getStandardBlocks()) {
                checkPrediction(session, entry.getPosition(), entry.getDefinition());
                serverBlock(session, entry.getPosition());
            }
            for (BlockChangeEntry entry : packet.getExtraBlocks()) {
                serverBlock(session, entry.getPosition());
            }
        });

        // editors: block-entity data, signs and containers
        registry.onBedrock(BlockEntityDataPacket.class,
                (session, packet) -> state(session).editors.onBlockEntityData(packet));
        registry.onBedrock(OpenSignPacket.class,
                (session, packet) -> state(session).editors.onOpenSign(session, packet));
        registry.onBedrock(ContainerOpenPacket.class,
                (session, packet) -> state(session).editors.onContainerOpen(packet));
        registry.onBedrock(ContainerClosePacket.class,
                (session, packet) -> state(session).editors.onContainerClosed(packet.getId()));

        // EAT and CONSUME share one completion path, brushing has its own, and any other use type
        // is ignored.
        registry.onBedrock(CompletedUsingItemPacket.class, (session, packet) -> {
            InteractionState st = state(session);
            if (packet.getType() == ItemUseType.EAT || packet.getType() == ItemUseType.CONSUME) {
                st.use.onServerCompleted(session, st);
            } else if (packet.getType() == ItemUseType.BRUSHING_COMPLETED) {
                st.use.onBrushingCompleted(session);
            }
        });

        registry.onBedrock(SetEntityDataPacket.class, InteractionModule::onEntityData);

        // The gamemode id is mapped through gameType, so an out-of-range id becomes
        // GameType.DEFAULT rather than throwing.
        registry.onBedrock(SetPlayerGameTypePacket.class,
                (session, packet) -> setPlayerGameType(session, gameType(packet.getGamemode())));
        // only the local player's own game type is applied
        registry.onBedrock(UpdatePlayerGameTypePacket.class, (session, packet) -> {
            StartGamePacket start = session.startGame();
            // Updates for other players are ignored by comparing with the start-game unique entity
            // id; before startGame is known, every update is ignored.
            if (start != null && packet.getEntityId() == start.getUniqueEntityId()) {
                setPlayerGameType(session, packet.getGameType());
            }
        });
        registry.onBedrock(SetDefaultGameTypePacket.class, (session, packet) -> {
            InteractionState st = state(session);
            // Creative is read before the level game type changes so gameModeChanged can compare
            // old and new.
            boolean creative = st.creative();
            st.levelGameType = gameType(packet.getGamemode());
            gameModeChanged(session, st, creative);
        });

        // abilities and permissions
        registry.onBedrock(UpdateAbilitiesPacket.class,
                (session, packet) -> syncAbilities(session));
        registry.onBedrock(UpdateAdventureSettingsPacket.class,
                (session, packet) -> syncAbilities(session));

        registry.onBedrock(RespawnPacket.class, (session, packet) -> {
            // Only the SERVER_READY respawn state resets interaction state; earlier respawn states
            // are ignored.
            if (packet.getState() != RespawnPacket.State.SERVER_READY) {
                return;
            }
            InteractionState st = state(session);
            resetActions(st);
            // Attributes are deferred until the client has applied the packet, then sent with the
            // creative flag as it is at that moment.
            session.afterClientApplied(() -> LocalAttributes.send(session, st.creative()));
        });
        // A dimension change clears more than a respawn does: editors, crack tracking and pending
        // block acks are also dropped.
        registry.onBedrock(ChangeDimensionPacket.class, (session, packet) -> {
            InteractionState st = state(session);
            resetActions(st);
            st.editors.reset();
            st.cracks.clear();
            st.acks.clear();
            session.afterClientApplied(() -> LocalAttributes.send(session, st.creative()));
        });
    }

    /**
     * Seeds the state from the start-game packet, copies abilities, then sends the first
     * Permissions payload with its third flag true and records what was sent, so syncPermissions
     * stays silent until mine or build actually changes.
     */
    @Override
    public void onSessionStart(TalrorixSession session) {
        InteractionState st = state(session);
        StartGamePacket start = session.startGame();
        if (start != null) {
            // Null game types in startGame leave the state's existing values in place; breaking
            // authority is copied whenever startGame exists.
            st.serverAuthBreaking = start.isServerAuthoritativeBlockBreaking();
            if (start.getPlayerGameType() != null) {
                st.playerGameType = start.getPlayerGameType();
            }
            if (start.getLevelGameType() != null) {
                st.levelGameType = start.getLevelGameType();
            }
        }
        copyAbilities(st, session.state(LocalPlayerState.class));

        session.sendJava(new ClientboundCustomPayloadPacket(
                new InteractionPayloads.Permissions(st.canMine(), st.canBuild(), true)));
        st.lastSentMine = st.canMine();
        st.lastSentBuild = st.canBuild();

        // Attributes are sent immediately here, not through afterClientApplied as in the later
        // game-mode paths.
        LocalAttributes.send(session, st.creative());
    }

    /**
     * Shared lookup of the session's InteractionState, used by every handler in this class.
     */
    static InteractionState state(TalrorixSession session) {
        return session.state(InteractionState.class);
    }

    // ---------------- payloads from the Java client ----------------

    private static boolean onPayload(TalrorixSession session, Object payload) {
        // Records client payloads and reports true for every recognised payload type and false for
        // any other.
        InteractionState st = state(session);
        switch (payload) {
            // A context payload replaces any earlier one of the same kind that was not yet
            // consumed.
            case InteractionPayloads.BreakContext ctx -> st.pendingBreak = ctx;
            case InteractionPayloads.UseContext ctx -> st.pendingUse = ctx;
            case InteractionPayloads.EntityContext ctx -> st.pendingEntity = ctx;
            case InteractionPayloads.ReleaseContext ctx -> {
                st.pendingRelease = ctx;
                // A release context is the only context whose player snapshot is also passed to
                // remember.
                st.remember(ctx.player());
            }
            case InteractionPayloads.Swing swing -> {
                // MISS goes to the entities handler, MINE is sent directly as a swing animation
                // with the MINE source, USE goes to the use handler; any other kind is ignored but
                // still reports true.
                switch (swing.kind()) {
                    case MISS -> st.entities.missed(session, st);
                    case MINE -> TickSends.send(session, Transactions.swing(
                            st.localRuntimeId(session), AnimatePacket.SwingSource.MINE));
                    case USE -> st.use.onSwing(session, st);
                    default -> {
                    }
                }
            }
            case InteractionPayloads.Hover hover -> st.entities.hover(session, st, hover);
            case InteractionPayloads.KeyEdge edge -> {
                // The attack flag picks breaking versus use handling, and down tells a key press
                // from a release.
                if (edge.attack()) {
                    st.breaking.onAttackKey(session, edge.down());
                } else {
                    st.use.onUseKey(session, st, edge.down());
                }
            }
            case InteractionPayloads.Spin spin -> st.use.spin(session, st, spin.active());
            case InteractionPayloads.BrushStopped ignored -> st.use.onBrushStopped(session, st);
            case InteractionPayloads.Dismount dismount -> st.entities.dismount(session, st, dismount);
            case InteractionPayloads.SignContext ctx -> st.editors.onSignContext(ctx);
            case InteractionPayloads.BookBaseline baseline -> st.editors.onBookBaseline(baseline);
            case InteractionPayloads.LecternClick click -> st.editors.onLecternClick(session, st, click);
            case InteractionPayloads.EditorClosed closed -> st.editors.onEditorClosed(session, closed.kind());
            default -> {
                return false;
            }
        }
        return true;
    }

    // ---------------- Java -> Bedrock: dispatch ----------------

    private static boolean onPlayerAction(TalrorixSession session,
            ServerboundPlayerActionPacket packet) {
        // Routes player actions by kind; actions that are not handled report false.
        InteractionState st = state(session);
        return switch (packet.getAction()) {
            // All four destroy actions go to the breaking handler, whose boolean becomes the
            // result.
            case START_DESTROY_BLOCK, ABORT_DESTROY_BLOCK, STOP_DESTROY_BLOCK, CHANGE_DESTROY_DIRECTION -> st.breaking.onAction(session, st, packet);
            case RELEASE_USE_ITEM -> {
                // The pending release context is cleared before use so it cannot be applied twice;
                // it is null when no ReleaseContext payload arrived first.
                InteractionPayloads.ReleaseContext ctx = st.pendingRelease;
                st.pendingRelease = null;
                st.use.release(session, st, ctx);
                yield true;
            }
            case STAB -> {
                InteractionPayloads.ReleaseContext ctx = st.pendingRelease;
                st.pendingRelease = null;
                // A stab uses the pending release's player snapshot, or st.lastSnapshot when no
                // release context is pending, and also consumes the pending context.
                st.entities.stab(session, st, ctx == null ? st.lastSnapshot : ctx.player());
                yield true;
            }
            default -> false;
        };
    }

    /**
     * The tick is incremented first, so every handler below sees the same new value; the handlers
     * run in a fixed order, breaking, use, editors, then the crack, ack and prediction timers.
     */
    private static void onTickEnd(TalrorixSession session) {
        InteractionState st = state(session);
        st.tick++;
        st.breaking.onTickEnd(session, st);
        st.use.onTickEnd(session, st);
        st.editors.onTickEnd(session, st);
        st.cracks.tick(session, st.tick);
        st.acks.tick(session, st.tick);
        st.predictions.tick(st.tick);
    }

    // ---------------- the server's answers ----------------

    private static void onLevelEvent(TalrorixSession session, LevelEventPacket packet) {
        // Packets whose type is not a LevelEvent constant are ignored.
        if (!(packet.getType() instanceof LevelEvent event)) {
            return;
        }
        // only block-break cracks are handled here
        if (event != LevelEvent.BLOCK_START_BREAK && event != LevelEvent.BLOCK_UPDATE_BREAK
                && event != LevelEvent.BLOCK_STOP_BREAK) {
            return;
        }
        InteractionState st = state(session);
        Vector3f p = packet.getPosition();
        // BlockPos.containing floors each coordinate, so a position of (10.5, 64.0, -3.2) becomes
        // block (10, 64, -4).
        BlockPos pos = BlockPos.containing(p.getX(), p.getY(), p.getZ());

        // a crack on the block the player is breaking goes to the breaking handler
        if (st.breaking.ownsCrack(pos, st.tick)) {
            st.breaking.onServerCrack(session, st, event, pos, packet.getData());
            return;
        }
        // After the filter above, the default branch can only be BLOCK_STOP_BREAK.
        switch (event) {
            case BLOCK_START_BREAK -> st.cracks.start(session, pos, packet.getData(), st.tick);
            case BLOCK_UPDATE_BREAK -> st.cracks.update(session, pos, packet.getData(), st.tick);
            default -> st.cracks.stop(session, pos);
        }
    }

    /**
     * Null positions are skipped; the position is packed with BlockPos.asLong so acks and
     * predictions key by the same value that checkPrediction uses.
     */
    private static void serverBlock(TalrorixSession session, Vector3i pos) {
        if (pos == null) {
            return;
        }
        InteractionState st = state(session);
        long packed = BlockPos.asLong(pos.getX(), pos.getY(), pos.getZ());
        st.acks.onServerBlock(session, packed);
        st.predictions.onServerBlock(packed, st.tick);
    }

    /**
     * Counts server block updates that contradict a recent local prediction: a broken block
     * that came back, or a placed block that turned into air.
     *
     * <p>Compares the translated Java state rather than the runtime id.
     */
    static void checkPrediction(TalrorixSession session, Vector3i pos,
            BlockDefinition definition) {
        // Missing position or definition means nothing is checked.
        if (pos == null || definition == null) {
            return;
        }
        InteractionState st = state(session);
        // Breaks are looked up through LocalPredictions by coordinates, while placements are
        // looked up in this state's predictions by packed position and current tick.
        boolean broken = LocalPredictions.recentlyBroken(session, pos.getX(), pos.getY(), pos.getZ());
        boolean placed = st.predictions.recentlyBlockPlaced(
                BlockPos.asLong(pos.getX(), pos.getY(), pos.getZ()), st.tick);
        // The block is only translated when some recent prediction exists, so most updates return
        // here.
        if (!broken && !placed) {
            return;
        }
        // A runtime id with no Java translation counts nothing.
        BlockState state = BlockTranslator.toJava(session, definition.getRuntimeId());
        if (state == null) {
            return;
        }
        // A restored break needs a solid non-fluid block, so a broken block replaced by water is
        // not counted; when both break and place are recent, only the break branch can count.
        if (broken && !state.isAir() && state.getFluidState().isEmpty()) {
            DebugStats.inc("interaction.breakRestored");
        } else if (placed && !broken && state.isAir()) {
            DebugStats.inc("interaction.placeReverted");
        }
    }

    // ---------------- metadata ----------------

    private static void onEntityData(TalrorixSession session, SetEntityDataPacket packet) {
        InteractionState st = state(session);
        // Metadata for any entity other than the local player, or with no metadata, is ignored.
        if (packet.getRuntimeEntityId() != st.localRuntimeId(session)
                || packet.getMetadata() == null) {
            return;
        }
        EnumMap<EntityFlag, Boolean> flags = packet.getMetadata().getFlags();
        if (flags == null) {
            return;
        }
        // USING_ITEM is forwarded whenever present, even if unchanged, unlike the blocking flag
        // below.
        Boolean using = flags.get(EntityFlag.USING_ITEM);
        if (using != null) {
            st.use.onServerUsing(session, using);
        }
        Boolean blocking = flags.get(EntityFlag.BLOCKING);
        // only a change of the blocking flag is forwarded to the Java client
        if (blocking != null && blocking != st.localBlocking) {
            // localBlocking remembers the last value sent, so repeated identical flags send
            // nothing.
            st.localBlocking = blocking;
            session.sendJava(new ClientboundCustomPayloadPacket(
                    new InteractionPayloads.LocalBlocking(blocking)));
        }
    }

    // ---------------- abilities & permissions ----------------

    static void syncAbilities(TalrorixSession session) {
        InteractionState st = state(session);
        copyAbilities(st, session.state(LocalPlayerState.class));
        syncPermissions(session, st);
    }

    /**
     * Copies the three ability fields from LocalPlayerState into the interaction state.
     */
    private static void copyAbilities(InteractionState st, LocalPlayerState local) {
        st.mayMine = local.mayMine;
        st.mayBuild = local.mayBuild;
        st.immutableWorld = local.immutableWorld;
    }

    /**
     * Sends Permissions with its third flag false only when either value differs from the last
     * sent; for example, last sent mine=true build=true and now build=false gives
     * Permissions(true, false, false) and records both.
     */
    private static void syncPermissions(TalrorixSession session, InteractionState st) {
        boolean mine = st.canMine();
        boolean build = st.canBuild();
        if (mine == st.lastSentMine && build == st.lastSentBuild) {
            return;
        }
        st.lastSentMine = mine;
        st.lastSentBuild = build;
        session.sendJava(new ClientboundCustomPayloadPacket(
                new InteractionPayloads.Permissions(mine, build, false)));
    }

    /**
     * Creative is captured before the player game type is overwritten so the change can be
     * detected.
     */
    private static void setPlayerGameType(TalrorixSession session, GameType type) {
        InteractionState st = state(session);
        boolean creative = st.creative();
        st.playerGameType = type;
        gameModeChanged(session, st, creative);
    }

    /**
     * Permissions are always rechecked, but attributes are resent only when creative flips; a
     * survival to adventure change sends no attributes.
     */
    private static void gameModeChanged(TalrorixSession session, InteractionState st, boolean wasCreative) {
        syncPermissions(session, st);
        if (st.creative() != wasCreative) {
            session.afterClientApplied(() -> LocalAttributes.send(session, st.creative()));
        }
    }

    /**
     * Resets the three action handlers and drops all pending contexts, so context recorded before
     * a respawn or dimension change is never applied afterwards.
     */
    private static void resetActions(InteractionState st) {
        st.breaking.reset();
        st.use.reset();
        st.entities.reset();
        st.pendingBreak = null;
        st.pendingUse = null;
        st.pendingEntity = null;
        st.pendingRelease = null;
    }

    /**
     * Treats the id as an index into GameType.values(); a negative id, or one equal to or above
     * the number of constants, maps to DEFAULT.
     */
    static GameType gameType(int id) {
        GameType[] values = GameType.values();
        return id < 0 || id >= values.length ? GameType.DEFAULT : values[id];
    }

}
