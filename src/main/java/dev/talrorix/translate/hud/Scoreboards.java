package dev.talrorix.translate.hud;

import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.chat.BedrockText;
import dev.talrorix.translate.entity.EntityTracker;
import dev.talrorix.translate.entity.EntityUuids;
import dev.talrorix.translate.entity.TrackedEntity;
import dev.talrorix.translate.pack.PackLang;
import dev.talrorix.translate.player.PlayerRegistry;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.BlankFormat;
import net.minecraft.network.chat.numbers.FixedFormat;
import net.minecraft.network.chat.numbers.NumberFormat;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundResetScorePacket;
import net.minecraft.network.protocol.game.ClientboundSetDisplayObjectivePacket;
import net.minecraft.network.protocol.game.ClientboundSetObjectivePacket;
import net.minecraft.network.protocol.game.ClientboundSetScorePacket;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

import org.cloudburstmc.protocol.bedrock.data.ScoreInfo;
import org.cloudburstmc.protocol.bedrock.data.entity.EntityDataTypes;
import org.cloudburstmc.protocol.bedrock.packet.PlayerListPacket;
import org.cloudburstmc.protocol.bedrock.packet.RemoveObjectivePacket;
import org.cloudburstmc.protocol.bedrock.packet.SetDisplayObjectivePacket;
import org.cloudburstmc.protocol.bedrock.packet.SetScorePacket;
import org.cloudburstmc.protocol.bedrock.packet.SetScoreboardIdentityPacket;
import org.jspecify.annotations.Nullable;

/**
 * Bedrock SetDisplayObjective / RemoveObjective / SetScore / SetScoreboardIdentity -> Java
 * scoreboard packets.
 *
 * <p>Ascending objectives are sent with negated values, since Java sorts scores
 * descending, and show the real score as a fixed number styled by display slot. Scores
 * of the sidebar objective are blanked while sidebar scores are hidden.
 */
public final class Scoreboards {

    private Scoreboards() {
    }

    /** Per-session Bedrock scoreboard mirror. */
    public static final class State {
        /** Objective name -> state. */
        final Map<String, ObjectiveState> objectives = new LinkedHashMap<>();
        /** Display slot -> objective name. */
        final Map<DisplaySlot, String> slots = new EnumMap<>(DisplaySlot.class);
        /** Scoreboard id -> scorer identity. */
        final Map<Long, Identity> identities = new LinkedHashMap<>();
        /**
         * Explicit override for hiding sidebar scores; {@code null} falls back to the
         * installed pack's setting.
         */
        @Nullable Boolean sidebarScoresHidden;

        /** Whether an objective with this name exists. */
        public boolean hasObjective(String name) {
            return objectives.containsKey(name);
        }

        /** Number of entries on an objective, 0 if it is unknown. */
        public int scoreCount(String objective) {
            ObjectiveState o = objectives.get(objective);
            return o == null ? 0 : o.entries.size();
        }
    }

    /** One Bedrock objective. */
    static final class ObjectiveState {
        final String name;
        Component displayName;
        int sortOrder; // 0 ascending
        /** Scoreboard id -> entry, insertion ordered so resends are stable. */
        final Map<Long, Entry> entries = new LinkedHashMap<>();

        ObjectiveState(String name, Component displayName, int sortOrder) {
            this.name = name;
            this.displayName = displayName;
            this.sortOrder = sortOrder;
        }
    }

    /** One score entry on an objective. */
    static final class Entry {
        int score;
        String owner; // Java score holder name
        @Nullable Component display;

        Entry(int score, String owner, @Nullable Component display) {
            this.score = score;
            this.owner = owner;
            this.display = display;
        }
    }

    /**
     * Bedrock scorer identity. {@code fakeName} is kept when a fake scorer is turned into a
     * player, so it can be turned back.
     */
    record Identity(ScoreInfo.ScorerType type, long entityId, @Nullable String fakeName) {
    }

    /** Java score holder name and its optional display name. */
    record Owner(String name, @Nullable Component display) {
    }

    public static final int ASCENDING = 0;

    /** Score holder prefix for players that cannot be resolved to a name. */
    private static final String OFFLINE_PREFIX = "§0aqueduct:offline:";

    /** Keeps fake scorer names apart from real player names. */
    public static final String FAKE_PREFIX = "§r";

    /** Only used to construct Objective instances for packets. */
    private static final Scoreboard FACTORY = new Scoreboard();

    // ---- packet handlers ----

    static void onSetDisplayObjective(TalrorixSession session, SetDisplayObjectivePacket packet) {
        State state = session.state(State.class);
        DisplaySlot slot = slot(packet.getDisplaySlot());
        if (slot == null) {
            DebugStats.inc("formhud.score.unknownSlot");
            return;
        }
        // A null or empty objective id clears the slot. Clearing a slot that is already empty
        // sends nothing.
        String name = packet.getObjectiveId() == null ? "" : packet.getObjectiveId();
        String previous = state.slots.get(slot);
        if (name.isEmpty()) {
            if (previous == null) {
                return;
            }
            state.slots.remove(slot);
            session.sendJava(new ClientboundSetDisplayObjectivePacket(slot, null));
            // The objective that left the slot may need its scores restyled.
            restyle(session, state, previous);
            return;
        }
        Component displayName = packet.getDisplayName() == null || packet.getDisplayName().isEmpty()
            ? Component.empty()
            : BedrockText.localize(session, packet.getDisplayName());
        ObjectiveState objective = state.objectives.get(name);
        boolean resend = false;
        if (objective == null) {
            objective = new ObjectiveState(name, displayName, packet.getSortOrder());
            state.objectives.put(name, objective);
            // Objective packet methods: 0 adds, 2 changes the display name, 1 removes.
            session.sendJava(new ClientboundSetObjectivePacket(java(objective), 0));
            DebugStats.inc("formhud.score.objectives");
        } else {
            if (!objective.displayName.equals(displayName)) {
                objective.displayName = displayName;
                session.sendJava(new ClientboundSetObjectivePacket(java(objective), 2));
            }
            // Compare before storing the new sort order, because ascending() still reads the old
            // value here. Flipping direction (for example 0 to 1) must resend every score with its
            // sign and number format changed.
            resend = ascending(objective) != (packet.getSortOrder() == ASCENDING);
            objective.sortOrder = packet.getSortOrder();
        }
        // Style and blanking are captured before the slot changes, so the check below can tell
        // whether this assignment altered how existing scores render. Non-ascending objectives
        // carry no fixed style, so their old style stays null.
        ChatFormatting oldStyle = ascending(objective) ? styleOf(state, name) : null;
        boolean wasBlank = blankScores(session, state, name);
        state.slots.put(slot, name);
        session.sendJava(new ClientboundSetDisplayObjectivePacket(slot, java(objective)));
        if (resend || wasBlank != blankScores(session, state, name)
            || ascending(objective) && !Objects.equals(oldStyle, styleOf(state, name))) {
            // Sort order, blanking or score style changed: resend every entry.
            resendAll(session, state, objective);
        }
        // The objective pushed out of this slot may now render differently. Re-displaying the same
        // objective skips this.
        if (previous != null && !previous.equals(name)) {
            restyle(session, state, previous);
        }
    }

    static void onRemoveObjective(TalrorixSession session, RemoveObjectivePacket packet) {
        State state = session.state(State.class);
        ObjectiveState objective = state.objectives.remove(packet.getObjectiveId());
        if (objective == null) {
            return;
        }
        // Every slot showing the removed objective is forgotten, so a later clear of that slot
        // sends nothing. Identities used only by this objective's entries are then dropped.
        state.slots.values().removeIf(objective.name::equals);
        session.sendJava(new ClientboundSetObjectivePacket(java(objective), 1));
        forgetUnused(state);
    }

    static void onSetScore(TalrorixSession session, SetScorePacket packet) {
        State state = session.state(State.class);
        for (ScoreInfo info : packet.getInfos()) {
            long id = info.getScoreboardId();
            ScoreInfo.ScorerType type = info.getType();

            // A null or INVALID scorer type means removal. An id naming an unknown objective is
            // ignored, and with no objective id the scoreboard id is removed from every objective.
            if (type == null || type == ScoreInfo.ScorerType.INVALID) {
                // Remove from one objective, or from all when no objective id is given.
                String objective = info.getObjectiveId();
                if (objective != null && !objective.isEmpty()) {
                    ObjectiveState o = state.objectives.get(objective);
                    if (o != null) {
                        remove(session, state, o, id);
                    }
                    continue;
                }
                for (ObjectiveState o : state.objectives.values()) {
                    remove(session, state, o, id);
                }
                continue;
            }

            // Set or change a score.
            ObjectiveState objective = state.objectives.get(info.getObjectiveId());
            // Scores for an unknown objective are dropped, and their identity is not stored.
            if (objective == null) {
                DebugStats.inc("formhud.score.unknownObjective");
                continue;
            }
            // Fake scorers carry their name and entity id -1. Player and entity scorers inherit
            // any fake name already stored for this scoreboard id, so an identity REMOVE can turn
            // them back into that fake scorer.
            Identity identity = type == ScoreInfo.ScorerType.FAKE
                ? new Identity(type, -1L, info.getName() == null ? "" : info.getName())
                : new Identity(type, info.getEntityId(), fakeName(state.identities.get(id)));
            // The identity is stored before its entry exists. forgetUnused() after the loop still
            // keeps it, because set() adds the entry.
            state.identities.put(id, identity);
            set(session, state, objective, id, info.getScore(), owner(session, identity));
        }
        forgetUnused(state);
    }

    static void onSetScoreboardIdentity(TalrorixSession session, SetScoreboardIdentityPacket packet) {
        State state = session.state(State.class);
        for (SetScoreboardIdentityPacket.Entry entry : packet.getEntries()) {
            long id = entry.getScoreboardId();
            Identity identity = state.identities.get(id);
            if (identity == null) {
                continue;
            }
            Identity next;
            // ADD only promotes a fake scorer to a player. REMOVE only demotes a player that was
            // once fake, since otherwise there is no name to return to. Ids without a stored
            // identity are skipped.
            if (packet.getAction() == SetScoreboardIdentityPacket.Action.ADD) {
                if (identity.type() != ScoreInfo.ScorerType.FAKE) {
                    continue;
                }
                next = new Identity(ScoreInfo.ScorerType.PLAYER, entry.getPlayerId(), identity.fakeName());
            } else {
                if (identity.type() != ScoreInfo.ScorerType.PLAYER || identity.fakeName() == null) {
                    continue;
                }
                next = new Identity(ScoreInfo.ScorerType.FAKE, -1L, identity.fakeName());
            }
            state.identities.put(id, next);
            // rekey() resends only entries whose holder name or display actually changed.
            rekey(session, state, id, owner(session, next));
            DebugStats.inc("formhud.score.identity");
        }
    }

    /**
     * Re-resolves player score holders after a player list update; players that still
     * resolve to the offline placeholder are left alone.
     */
    static void onPlayerList(TalrorixSession session, PlayerListPacket packet) {
        State state = session.state(State.class);
        if (state.identities.isEmpty()) {
            return;
        }
        for (Map.Entry<Long, Identity> entry : new ArrayList<>(state.identities.entrySet())) {
            Identity identity = entry.getValue();
            if (identity.type() != ScoreInfo.ScorerType.PLAYER) {
                continue;
            }
            Owner owner = owner(session, identity);
            // Players that are still unresolved keep their current entries; only those that now
            // resolve may be rekeyed.
            if (owner.name().startsWith(OFFLINE_PREFIX)) {
                continue;
            }
            rekey(session, state, entry.getKey(), owner);
        }
    }

    private static void rekey(TalrorixSession session, State state, long id, Owner owner) {
        for (ObjectiveState objective : state.objectives.values()) {
            Entry entry = objective.entries.get(id);
            if (entry != null && (!entry.owner.equals(owner.name()) || !Objects.equals(entry.display, owner.display()))) {
                set(session, state, objective, id, entry.score, owner);
            }
        }
    }

    // ---- score entries ----

    private static void set(TalrorixSession session, State state, ObjectiveState objective, long id, int score, Owner owner) {
        Entry entry = objective.entries.get(id);
        // Java keys scores by holder name, so a renamed owner must give up its old Java score. The
        // entry is removed first so release() does not find it again. The replacement is appended,
        // so it moves to the end of the insertion order.
        if (entry != null && !entry.owner.equals(owner.name())) {
            String old = entry.owner;
            objective.entries.remove(id);
            release(session, state, objective, old);
            entry = null;
        }
        if (entry == null) {
            entry = new Entry(score, owner.name(), owner.display());
            objective.entries.put(id, entry);
        } else {
            // With the same owner the entry is updated in place and keeps its position for later
            // resends.
            entry.score = score;
            entry.display = owner.display();
        }
        send(session, state, objective, entry);
    }

    private static void remove(TalrorixSession session, State state, ObjectiveState objective, long id) {
        Entry entry = objective.entries.remove(id);
        if (entry == null) {
            return;
        }
        release(session, state, objective, entry.owner);
    }

    /**
     * Resends another entry with the same owner on this objective, or resets the owner's
     * Java score if none is left.
     */
    private static void release(TalrorixSession session, State state, ObjectiveState objective, String owner) {
        // Several scoreboard ids can map to one holder name, for example two fake scorers with the
        // same text. The first remaining one in insertion order takes over the Java score.
        for (Entry other : objective.entries.values()) {
            if (other.owner.equals(owner)) {
                send(session, state, objective, other);
                return;
            }
        }
        // Resets the holder only on this objective; its scores on other objectives stay.
        session.sendJava(new ClientboundResetScorePacket(owner, objective.name));
    }

    private static void send(TalrorixSession session, State state, ObjectiveState objective, Entry entry) {
        // Example: Bedrock scores 3 and 5 on an ascending objective are sent as -3 and -5. Java
        // ranks -3 above -5, so 3 is listed first, while the fixed format still shows "3" and "5".
        boolean ascending = ascending(objective);
        // Java sorts by value descending, so ascending objectives send negated values.
        int value = ascending ? negate(entry.score) : entry.score;
        // Blank in a hidden sidebar; ascending objectives show the real score styled by slot.
        NumberFormat styled = blankScores(session, state, objective.name)
            ? BlankFormat.INSTANCE
            : ascending
                ? new FixedFormat(Component.literal(Integer.toString(entry.score)).withStyle(styleOf(state, objective.name)))
                : null;
        // A null format becomes an empty Optional, which leaves the client's default number
        // rendering for descending objectives that are not blanked.
        session.sendJava(new ClientboundSetScorePacket(entry.owner, objective.name, value,
            Optional.ofNullable(entry.display), Optional.ofNullable(styled)));
    }

    private static void resendAll(TalrorixSession session, State state, ObjectiveState objective) {
        for (Entry entry : objective.entries.values()) {
            send(session, state, objective, entry);
        }
    }

    /** Resends an objective after a slot change when its rendering may depend on the slot. */
    private static void restyle(TalrorixSession session, State state, String name) {
        ObjectiveState objective = state.objectives.get(name);
        // The slot affects rendering only through the fixed-score color of ascending objectives
        // and through sidebar blanking. Objectives with neither need no resend.
        if (objective != null && (ascending(objective) || sidebarScoresHidden(session, state))) {
            resendAll(session, state, objective);
        }
    }

    /** Scores are blanked only for the sidebar objective while sidebar scores are hidden. */
    private static boolean blankScores(TalrorixSession session, State state, String objective) {
        return objective.equals(state.slots.get(DisplaySlot.SIDEBAR)) && sidebarScoresHidden(session, state);
    }

    /** Explicit override wins; otherwise the installed pack decides. */
    private static boolean sidebarScoresHidden(TalrorixSession session, State state) {
        return state.sidebarScoresHidden != null ? state.sidebarScoresHidden : PackLang.hidesSidebarScores(session);
    }

    private static boolean ascending(ObjectiveState objective) {
        return objective.sortOrder == ASCENDING;
    }

    private static ChatFormatting styleOf(State state, String objective) {
        // An objective shown in several slots takes the first match: sidebar, then list, then
        // below name. One shown in no slot gets the sidebar color.
        if (objective.equals(state.slots.get(DisplaySlot.SIDEBAR))) {
            return ChatFormatting.RED;
        } else if (objective.equals(state.slots.get(DisplaySlot.LIST))) {
            return ChatFormatting.YELLOW;
        } else if (objective.equals(state.slots.get(DisplaySlot.BELOW_NAME))) {
            return ChatFormatting.WHITE;
        }
        return ChatFormatting.RED;
    }

    /** Negation that maps Integer.MIN_VALUE to Integer.MAX_VALUE instead of overflowing. */
    private static int negate(int score) {
        // -Integer.MIN_VALUE overflows back to MIN_VALUE, which would sort that score first
        // instead of last. Mapping it to MAX_VALUE keeps the order, tying it with a score of
        // -2147483647.
        return score == Integer.MIN_VALUE ? Integer.MAX_VALUE : -score;
    }

    private static void forgetUnused(State state) {
        // An identity survives while any objective still has an entry under its scoreboard id.
        state.identities.keySet().removeIf(id -> {
            for (ObjectiveState objective : state.objectives.values()) {
                if (objective.entries.containsKey(id)) {
                    return false;
                }
            }
            return true;
        });
    }

    private static @Nullable String fakeName(@Nullable Identity identity) {
        return identity == null ? null : identity.fakeName();
    }

    /** fake: prefixed name with its formatted text as display. player: profile name or an
     *  offline placeholder. entity: player name if known, else the resolved entity UUID
     *  with the entity's name as display. */
    static Owner owner(TalrorixSession session, Identity identity) {
        return switch (identity.type()) {
            case FAKE -> {
                String name = identity.fakeName() == null ? "" : identity.fakeName();
                // FAKE_PREFIX stops a fake scorer named like a player from sharing that player's
                // Java score holder. The unprefixed text is formatted and shown as display, and a
                // null fake name becomes "".
                yield new Owner(FAKE_PREFIX + name, BedrockText.format(session, name));
            }
            case PLAYER -> {
                String player = playerName(session, identity.entityId());
                if (player != null) {
                    yield new Owner(player, null);
                }
                // The entity id is part of the placeholder, so unresolved players stay distinct
                // holders. onPlayerList recognizes them by the prefix.
                yield new Owner(OFFLINE_PREFIX + identity.entityId(),
                    BedrockText.localize(session, "commands.scoreboard.players.offlinePlayerName"));
            }
            default -> {
                String player = playerName(session, identity.entityId());
                if (player != null) {
                    yield new Owner(player, null);
                }
                // Other scorers are held under their resolved UUID string. Their display comes
                // from the tracked entity, or a generic label when the entity is not tracked.
                TrackedEntity entity = session.state(EntityTracker.class).byUniqueId(identity.entityId());
                yield new Owner(EntityUuids.resolve(session, identity.entityId()).toString(), entityName(session, entity));
            }
        };
    }

    private static @Nullable String playerName(TalrorixSession session, long uniqueId) {
        PlayerRegistry.Entry entry = session.state(PlayerRegistry.class).byUniqueId(uniqueId);
        if (entry != null && !entry.profileName.isEmpty()) {
            return entry.profileName;
        }
        // When the registry has no name, the id is matched against the unique entity id from the
        // start game packet and named after the session account.
        if (session.startGame() != null && session.startGame().getUniqueEntityId() == uniqueId
            && session.account() != null) {
            return session.account().displayName();
        }
        return null;
    }

    private static Component entityName(TalrorixSession session, @Nullable TrackedEntity entity) {
        if (entity == null) {
            return Component.translatableWithFallback("talrorix.formhud.score.entity", "Entity");
        }
        if (entity.data.get(EntityDataTypes.NAME) instanceof CharSequence name && !name.isEmpty()) {
            return BedrockText.format(session, name.toString());
        }
        // Without a name tag, use the Java type's translated name, then the raw identifier.
        if (entity.javaType != null) {
            return Component.translatable(entity.javaType.getDescriptionId());
        }
        return Component.literal(entity.identifier == null ? "" : entity.identifier);
    }

    /**
     * Unknown or null slot names return null, which the display handler counts and drops.
     */
    static @Nullable DisplaySlot slot(@Nullable String bedrock) {
        return switch (bedrock == null ? "" : bedrock) {
            case "sidebar" -> DisplaySlot.SIDEBAR;
            case "list" -> DisplaySlot.LIST;
            case "belowname" -> DisplaySlot.BELOW_NAME;
            default -> null; // unsupported slots
        };
    }

    /** Builds a dummy integer Java objective for packets. */
    private static Objective java(ObjectiveState objective) {
        // Built anew from the current name and display name on every call, always with dummy
        // criteria and integer rendering.
        return new Objective(FACTORY, objective.name, ObjectiveCriteria.DUMMY, objective.displayName,
            ObjectiveCriteria.RenderType.INTEGER, false, null);
    }
}
