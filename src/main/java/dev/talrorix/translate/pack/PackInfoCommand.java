/*
 * Registers the /talrorix packinfo client command and its entity subcommand, and renders a chat
 * report of the resource packs the current session was offered. Each handler checks that a session
 * is open, then reads session state on the session's executor (a Snapshot, or just the pack
 * content). It builds the lines on a pack worker through CompletableFuture and hands them back to
 * the Minecraft client thread to send. collect writes one line per offer with that pack's file
 * counts, then totals of what the session pack used and left out, the client pack line and the
 * cache usage.
 */
package dev.talrorix.translate.pack;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import dev.talrorix.session.TalrorixSession;
import dev.talrorix.session.SessionManager;
import dev.talrorix.translate.pack.client.ClientPacks;
import dev.talrorix.translate.pack.content.BedrockPack;
import dev.talrorix.translate.pack.content.PackStack;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * {@code /talrorix packinfo}: lists what the server's resource packs provided this session,
 * with a per-pack breakdown read back from the packs and a total of what was used and what
 * was left out.
 */
public final class PackInfoCommand {
    /** Path prefix to label, counted over each pack's files. */
    private static final String[][] CATEGORIES = {
            {"font/glyph_", "glyph pages"},
            {"entity/", "entities"},
            {"models/", "models"},
            {"animations/", "animations"},
            {"animation_controllers/", "anim. controllers"},
            {"render_controllers/", "render controllers"},
            {"attachables/", "attachables"},
            {"items/", "items"},
            {"ui/", "ui"},
            {"sounds/", "sounds"},
            {"texts/", "texts"},
            {"textures/", "textures"}
    };

    private PackInfoCommand() {}

    /**
     * Only adds a listener; the tree is built each time the client command registration event
     * fires. Bare packinfo runs run, and "packinfo entity <identifier>" runs runEntity. The greedy
     * string argument takes the rest of the input, spaces included.
     */
    static void register() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, context) -> dispatcher.register(
                ClientCommands.literal("talrorix").then(ClientCommands.literal("packinfo")
                        .executes(PackInfoCommand::run)
                        .then(ClientCommands.literal("entity")
                                .then(ClientCommands.argument("identifier", StringArgumentType.greedyString())
                                        .executes(PackInfoCommand::runEntity))))));
    }

    /**
     * Everything the report reads from the session, captured on its executor so the report
     * itself can run off-thread.
     */
    record Snapshot(PackNegotiation negotiation, PackContent content, String status, boolean late,
                    SessionPackBuilder.Result built, int registeredItems) {
        /**
         * Meant to run on the session's executor. The item-model map is reduced to its size here,
         * so the report shows the count at capture time even if the map changes later.
         */
        static Snapshot of(TalrorixSession session) {
            PackState state = PackState.of(session);
            return new Snapshot(state.negotiation(), state.content(), state.applyStatus(), state.late(),
                    state.built(), state.itemModelsById.size());
        }
    }

    /** The report as chat lines, read straight from the session. */
    static List<Component> collect(TalrorixSession session, String clientLine) {
        // Reads the session on the calling thread; run instead captures the snapshot on the
        // session executor first.
        return collect(Snapshot.of(session), clientLine);
    }

    /** Renders the report from a snapshot. */
    static List<Component> collect(Snapshot state, String clientLine) {
        // Lines are appended in display order: the header, then each offer, then totals, then the
        // client and cache lines.
        List<Component> lines = new ArrayList<>();
        PackNegotiation negotiation = state.negotiation();
        // With no negotiation or no offers, the report is this single gray line; it has no client
        // or cache line.
        if (negotiation == null || negotiation.offers().isEmpty()) {
            lines.add(Component.translatableWithFallback("talrorix.pack.info.none",
                    "This server sent no resource packs.").withStyle(ChatFormatting.GRAY));
            return lines;
        }
        PackContent content = state.content();
        List<PackNegotiation.Offer> offers = negotiation.offers();
        // The header fills its placeholders with the offer count, the negotiation decision's enum
        // name in lower case, and the session pack status string.
        lines.add(Component.translatableWithFallback("talrorix.pack.info.header",
                "%s resource pack(s), %s; session pack: %s",
                offers.size(), negotiation.decision().name().toLowerCase(Locale.ROOT), state.status())
                .withStyle(ChatFormatting.GOLD));
        if (state.late()) {
            lines.add(Component.translatableWithFallback("talrorix.pack.info.late",
                    "The packs were not ready in time; the join went ahead and they were applied in game.")
                    .withStyle(ChatFormatting.YELLOW));
        }

        for (PackNegotiation.Offer offer : offers) {
            MutableComponent line = Component.literal(" - ").withStyle(ChatFormatting.DARK_GRAY);
            // Unnamed offers fall back to the first eight characters of the pack id's string form.
            String name = offer.name != null ? offer.name : offer.entry.getPackId().toString().substring(0, 8);
            line.append(Component.literal(name).withStyle(ChatFormatting.WHITE));
            line.append(Component.literal(" " + offer.key() + " ").withStyle(ChatFormatting.DARK_GRAY));
            // A negative byte count is clamped to zero before being formatted.
            line.append(Component.literal(PackPromptScreen.size(Math.max(0L, offer.bytes)))
                    .withStyle(ChatFormatting.GRAY));
            if (offer.encrypted) {
                line.append(Component.literal(" encrypted").withStyle(ChatFormatting.LIGHT_PURPLE));
            }
            if (offer.viaCdn()) {
                line.append(Component.literal(" cdn").withStyle(ChatFormatting.AQUA));
            }
            // The sub-pack is shown only when its name is non-null and non-empty.
            if (offer.entry.getSubPackName() != null && !offer.entry.getSubPackName().isEmpty()) {
                line.append(Component.literal(" subpack " + offer.entry.getSubPackName())
                        .withStyle(ChatFormatting.GRAY));
            }
            // The status's enum name is lower-cased and coloured by statusColor.
            line.append(Component.literal(" " + offer.status.name().toLowerCase(Locale.ROOT))
                    .withStyle(statusColor(offer.status)));
            if (offer.error != null) {
                line.append(Component.literal(" (" + offer.error + ")").withStyle(ChatFormatting.RED));
            }
            lines.add(line);
            // Per-pack counts appear only once the content has been read and a pack in the stack
            // carries this offer's pack id.
            BedrockPack pack = content == null ? null : find(content, offer);
            if (pack != null) {
                lines.add(Component.literal("     " + counts(pack)).withStyle(ChatFormatting.DARK_GRAY));
            }
        }

        // The usage totals, replacements, hidden HUD texts, omissions and JSON UI details all
        // depend on the read content, so none of them appear before it exists.
        if (content != null) {
            SessionPackBuilder.Result built = state.built();
            // Glyph, item icon and sound counts come from the built session pack. Text, entity,
            // geometry and animation counts come from the read content, and the item count comes
            // from the snapshot.
            lines.add(Component.translatableWithFallback("talrorix.pack.info.used",
                    "Used: %s glyph pages (%s glyphs), %s texts, %s item icons (%s items), %s custom entities,"
                            + " %s geometries, %s animations, %s sounds",
                    built.glyphPages(), built.glyphCodepoints().size(), content.lang.size(),
                    built.itemModels().size(), state.registeredItems(), content.entities.size(),
                    content.geometries.size(), content.animations.size(), built.sounds().size())
                    .withStyle(ChatFormatting.GREEN));
            lines.add(Component.translatableWithFallback("talrorix.pack.info.replaced",
                    "Also: %s vanilla textures replaced, %s custom block states drawn",
                    built.textureOverrides(), built.blocks().carriers()).withStyle(ChatFormatting.GREEN));
            if (!content.hiddenHudText.isEmpty()) {
                lines.add(Component.translatableWithFallback("talrorix.pack.info.hidden",
                        "HUD texts the packs switch off: %s", String.join(", ", content.hiddenHudText))
                        .withStyle(ChatFormatting.GRAY));
            }
            if (!content.skipped.isEmpty() || !built.skipped().isEmpty()) {
                // What reading and building left out, merged; the build's entries win.
                Map<String, String> skipped = new LinkedHashMap<>(content.skipped);
                skipped.putAll(built.skipped());
                lines.add(Component.translatableWithFallback("talrorix.pack.info.skipped",
                        "Left out: %s", skipped.toString()).withStyle(ChatFormatting.YELLOW));
            }
            if (!content.uiMarkers.isEmpty()) {
                lines.add(Component.translatableWithFallback("talrorix.pack.info.markers",
                        "JSON UI title markers: %s", content.uiMarkers.toString()).withStyle(ChatFormatting.GRAY));
            }
            if (!content.uiPrefixes.isEmpty()) {
                lines.add(Component.translatableWithFallback("talrorix.pack.info.layout_prefixes",
                        "JSON UI layout prefixes: %s", content.uiPrefixes.toString()).withStyle(ChatFormatting.GRAY));
            }
            // This line is shown when either part is present. With no hidden prefixes but sidebar
            // scores hidden, it reads "[], sidebar scores".
            if (!content.hiddenPrefixes.isEmpty() || content.hidesSidebarScores) {
                lines.add(Component.translatableWithFallback("talrorix.pack.info.hidden_prefixes",
                        "JSON UI hides: %s%s", content.hiddenPrefixes.toString(),
                        content.hidesSidebarScores ? ", sidebar scores" : "").withStyle(ChatFormatting.GRAY));
            }
        }
        // The client pack line and the cache line end every report that has offers.
        lines.add(Component.literal(clientLine).withStyle(ChatFormatting.GRAY));
        PackCache cache = PackCache.get();
        // Reports the cache's current total and its cap, both formatted as sizes, and the cache
        // directory path.
        lines.add(Component.translatableWithFallback("talrorix.pack.info.cache", "Pack cache: %s of %s in %s",
                PackPromptScreen.size(cache.totalBytes()), PackPromptScreen.size(cache.cap()), cache.dir().toString())
                .withStyle(ChatFormatting.DARK_GRAY));
        return lines;
    }

    /**
     * Walks the stack top to bottom and returns the first pack whose id equals the offer's pack
     * id. Packs with a null id never match; null means no pack matched.
     */
    private static BedrockPack find(PackContent content, PackNegotiation.Offer offer) {
        for (BedrockPack pack : content.stack.topToBottom()) {
            if (pack.id != null && pack.id.equals(offer.entry.getPackId())) {
                return pack;
            }
        }
        return null;
    }

    /**
     * Each path is tested against every prefix with no break, so a path matching several prefixes
     * would count under each. Categories appear in the order their first file is met, and empty
     * ones are omitted. For example, files "textures/a.png" and "entity/b.json" with no .lang
     * files give "1 textures, 1 entities, 0 lang keys".
     */
    static String counts(BedrockPack pack) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        int langKeys = 0;
        for (String path : pack.files()) {
            for (String[] category : CATEGORIES) {
                if (path.startsWith(category[0])) {
                    counts.merge(category[1], 1, Integer::sum);
                }
            }
        }
        for (String path : pack.list("texts", ".lang")) {
            // Each .lang file is read up to 16 MiB. Key counts are summed per file, so a key present
            // in two files counts twice.
            langKeys += PackStack.parseLang(pack.read(path, PackContent.MAX_TEXT_BYTES)).size();
        }
        StringBuilder out = new StringBuilder();
        counts.forEach((k, v) -> out.append(v).append(' ').append(k).append(", "));
        out.append(langKeys).append(" lang keys");
        // The sub-pack name is appended only when the pack has one.
        if (pack.subPack != null) {
            out.append(", sub-pack ").append(pack.subPack);
        }
        return out.toString();
    }

    private static ChatFormatting statusColor(PackNegotiation.Status status) {
        // The switch lists every constant, so a new status constant makes this fail to compile
        // until it is given a colour.
        return switch (status) {
            case LOADED, CACHED, DOWNLOADED -> ChatFormatting.GREEN;
            case DECLINED, OFFERED -> ChatFormatting.YELLOW;
            case MISSING, FAILED -> ChatFormatting.RED;
        };
    }

    /**
     * Returns 0 only when there is no open session. Otherwise it returns 1 as soon as the work is
     * queued, and later outcomes arrive as feedback or errors.
     */
    private static int runEntity(CommandContext<FabricClientCommandSource> context) {
        FabricClientCommandSource source = context.getSource();
        TalrorixSession s = SessionManager.current();
        if (s == null || s.isClosed()) {
            source.sendError(Component.translatableWithFallback("talrorix.pack.info.no_session",
                    "Not connected to a Bedrock server."));
            return 0;
        }
        // The argument is read here, on the command thread, before the context is left behind.
        String identifier = StringArgumentType.getString(context, "identifier");
        // Read the state on the session's own thread, then build the report off it.
        s.executor().execute(() -> {
            // Only the pack content is read on the session thread; the report is built from that
            // reference on a worker.
            PackContent content = PackState.of(s).content();
            if (content == null) {
                // User-facing messages are always sent on the client thread.
                Minecraft.getInstance().execute(() -> source.sendError(Component.translatableWithFallback(
                        "talrorix.pack.info.not_read", "The server's packs are not read yet.")));
                return;
            }
            CompletableFuture.supplyAsync(
                    () -> PackEntityReport.describe(content, identifier),
                    PackWorkers.executor()).whenComplete((lines, error) -> Minecraft.getInstance().execute(() -> {
                        // describe always returns a list, so null lines means the future completed
                        // exceptionally, and the error's string form is shown.
                        if (lines != null) {
                            lines.forEach(line -> source.sendFeedback(Component.literal(line)
                                    .withStyle(ChatFormatting.GRAY)));
                        } else {
                            source.sendError(Component.literal(String.valueOf(error)));
                        }
                    }));
        });
        return 1;
    }

    /**
     * Same thread hand-off as runEntity, but it captures a full Snapshot and sends prebuilt
     * components instead of plain strings.
     */
    private static int run(CommandContext<FabricClientCommandSource> context) {
        FabricClientCommandSource source = context.getSource();
        TalrorixSession s = SessionManager.current();
        if (s == null || s.isClosed()) {
            source.sendError(Component.translatableWithFallback("talrorix.pack.info.no_session",
                    "Not connected to a Bedrock server."));
            return 0;
        }
        // The client pack description is taken on the command thread before the work moves to the
        // session executor.
        String clientLine = ClientPacks.describe();
        // Session state is read on the session's own thread, the report is built on a pack
        // worker, and the lines are sent on the client thread.
        s.executor().execute(() -> {
            Snapshot snapshot = Snapshot.of(s);
            CompletableFuture.supplyAsync(
                    () -> collect(snapshot, clientLine), PackWorkers.executor())
                    .whenComplete((lines, error) -> Minecraft.getInstance().execute(() -> {
                        // Lines arrive already styled, so each is sent as is.
                        if (lines != null) {
                            lines.forEach(source::sendFeedback);
                        } else {
                            source.sendError(Component.literal(String.valueOf(error)));
                        }
                    }));
        });
        return 1;
    }
}
