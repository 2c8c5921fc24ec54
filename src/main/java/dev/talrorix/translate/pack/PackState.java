package dev.talrorix.translate.pack;

import dev.talrorix.session.TalrorixSession;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.Identifier;

/**
 * The per-session pack state, kept on the session.
 */
public final class PackState {
    private final TalrorixSession session;

    private PackNegotiation negotiation;
    private SessionPackBuilder.Result built = SessionPackBuilder.NONE;
    private Map<String, Identifier> plannedItemModels = Map.of();
    private String applyStatus = "none";
    private boolean late;
    private boolean started;
    boolean itemModelsChangedInPlay;
    private PackContent sentContent;
    final Map<String, Identifier> itemModelsById = new HashMap<>();
    final Map<String, String> customItemIcons = new HashMap<>();
    final Map<String, Boolean> customItemHandheld = new HashMap<>();

    PackState(TalrorixSession session) {
        this.session = session;
    }

    public static PackState of(TalrorixSession s) {
        return s.state(PackState.class, () -> new PackState(s));
    }

    /** The session's pack negotiation, fetched on first use. */
    public PackNegotiation negotiation() {
        // A null session never fetches; a null result is fetched again on the next call, since
        // only a non-null negotiation is kept.
        if (negotiation == null && session != null) {
            negotiation = BedrockPacks.negotiation(session);
        }
        return negotiation;
    }

    /** The negotiated content; null when there is no negotiation. */
    public PackContent content() {
        PackNegotiation n = negotiation();
        return n == null ? null : n.content();
    }

    public SessionPackBuilder.Result built() {
        return built;
    }

    void built(SessionPackBuilder.Result r) {
        // A null result falls back to NONE, and its blocks are published on every set, so clearing
        // also publishes NONE's empty assignment.
        built = r == null ? SessionPackBuilder.NONE : r;
        PackBlocks.publishShaped(session, built.blocks());
    }

    /** Where the session pack's offer stood; diagnostics. */
    public String applyStatus() {
        return applyStatus;
    }

    void applyStatus(String s) {
        applyStatus = s;
    }

    PackContent sentContent() {
        return sentContent;
    }

    void sentContent(PackContent c) {
        sentContent = c;
    }

    public boolean late() {
        return late;
    }

    void late(boolean v) {
        late = v;
    }

    boolean started() {
        return started;
    }

    void started(boolean v) {
        started = v;
    }

    void plannedItemModels(Map<String, Identifier> planned) {
        // The map is copied, so later changes to the caller's map are not seen; Map.copyOf throws
        // on null keys or values.
        plannedItemModels = planned == null ? Map.of() : Map.copyOf(planned);
    }

    // ===== lookups =======================================================

    /** Resolves a Bedrock sound name to its pack identifier. */
    Identifier sound(String bedrockName) {
        // Registered names are stored lowercase, so normalize.
        return built.sounds().get(bedrockName.toLowerCase(Locale.ROOT));
    }

    /**
     * The item model for a shortname, preferring planned ids over built ones,
     * or {@code null} when the item has its stock icon. The hand-held variant
     * is the base id with an {@code _h} suffix.
     */
    Identifier itemModel(String shortname, boolean handheld) {
        // Locale.ROOT keeps the key independent of the default locale, where lowercasing can map
        // letters differently.
        String key = shortname.toLowerCase(Locale.ROOT);
        Identifier base = plannedItemModels.get(key);
        if (base == null) {
            base = built.itemModels().get(key);
        }
        // A planned id wins even when the built pack also has one; an item with neither stays null
        // for both variants.
        if (base != null && handheld) {
            // For example, a base of ns:foo gives ns:foo_h.
            return Identifier.fromNamespaceAndPath(
                    base.getNamespace(), base.getPath() + "_h");
        }
        return base;
    }
}
