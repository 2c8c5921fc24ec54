/*
 * Translates Java-side editor actions into Bedrock packets: sign and book edits, lectern buttons,
 * command blocks and minecarts, and structure and jigsaw blocks. It also keeps the Bedrock-side
 * state those translations need. onBlockEntityData caches Bedrock block-entity NBT by packed
 * position, so later sign and command-block edits can start from the block's current contents.
 * Container open and close events record the open lectern and editor, so lectern buttons can be
 * mapped and editors closed by window id. Sign and book edits take two steps: a context or
 * baseline payload is stored first, then consumed and cleared by the next onSignUpdate or
 * onEditBook.
 */
package dev.talrorix.translate.interaction;

import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.entity.EntityTracker;
import dev.talrorix.translate.movement.AuthInputState;
import dev.talrorix.translate.world.BlockTranslator;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.network.protocol.game.ClientboundOpenSignEditorPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ServerboundEditBookPacket;
import net.minecraft.network.protocol.game.ServerboundSetCommandBlockPacket;
import net.minecraft.network.protocol.game.ServerboundSetCommandMinecartPacket;
import net.minecraft.network.protocol.game.ServerboundSetJigsawBlockPacket;
import net.minecraft.network.protocol.game.ServerboundSetStructureBlockPacket;
import net.minecraft.network.protocol.game.ServerboundSignUpdatePacket;
import net.minecraft.world.level.block.entity.SignTextSlot;
import net.minecraft.world.level.block.entity.StructureBlockEntity;

import org.cloudburstmc.math.vector.Vector3f;
import org.cloudburstmc.math.vector.Vector3i;
import org.cloudburstmc.nbt.NbtMap;
import org.cloudburstmc.nbt.NbtMapBuilder;
import org.cloudburstmc.protocol.bedrock.data.CommandBlockMode;
import org.cloudburstmc.protocol.bedrock.data.PlayerActionType;
import org.cloudburstmc.protocol.bedrock.data.inventory.ContainerType;
import org.cloudburstmc.protocol.bedrock.data.structure.StructureAnimationMode;
import org.cloudburstmc.protocol.bedrock.data.structure.StructureBlockType;
import org.cloudburstmc.protocol.bedrock.data.structure.StructureEditorData;
import org.cloudburstmc.protocol.bedrock.data.structure.StructureMirror;
import org.cloudburstmc.protocol.bedrock.data.structure.StructureRedstoneSaveMode;
import org.cloudburstmc.protocol.bedrock.data.structure.StructureRotation;
import org.cloudburstmc.protocol.bedrock.data.structure.StructureSettings;
import org.cloudburstmc.protocol.bedrock.packet.AnimatePacket;
import org.cloudburstmc.protocol.bedrock.packet.BlockEntityDataPacket;
import org.cloudburstmc.protocol.bedrock.packet.BookEditPacket;
import org.cloudburstmc.protocol.bedrock.packet.CommandBlockUpdatePacket;
import org.cloudburstmc.protocol.bedrock.packet.ContainerClosePacket;
import org.cloudburstmc.protocol.bedrock.packet.ContainerOpenPacket;
import org.cloudburstmc.protocol.bedrock.packet.LecternUpdatePacket;
import org.cloudburstmc.protocol.bedrock.packet.OpenSignPacket;
import org.cloudburstmc.protocol.bedrock.packet.StructureBlockUpdatePacket;

/// The block-side editor flows: block-entity data, signs, books, the lectern
/// page dialog, and the command / structure / jigsaw block editors.
public final class BlockEditors {

    /**
     * Index 0 is the front side and index 1 the back; signTag and fallbackSide both rely on this
     * order.
     */
    static final String[] SIGN_SIDES = {"FrontText", "BackText"};
    /**
     * Used by clampPages; the warning text in warnBookLimits repeats these two numbers literally,
     * so change both together.
     */
    static final int MAX_PAGES = 50;
    static final int MAX_PAGE_BYTES = 256;
    /**
     * Java button id for taking the book, handled before any page logic in onLecternClick.
     */
    static final int LECTERN_TAKE_BOOK = 3;
    // Java lectern buttons: previous page, next page, take book, and direct page
    // jumps numbered from LECTERN_JUMP upwards. The Bedrock lectern is only told
    // about a page change when it crosses into another spread.
    static final int LECTERN_PREV = 1;
    static final int LECTERN_NEXT = 2;
    static final int LECTERN_JUMP = 100;
    /**
     * A page's spread is the page divided by this, so pages 0 and 1 share spread 0, and pages 2
     * and 3 share spread 1.
     */
    static final int PAGES_PER_SPREAD = 2;
    /// Factor from Java's structure integrity to Bedrock's.
    static final float BEDROCK_INTEGRITY_SCALE = 100f;

    /**
     * Keyed by BlockPos.asLong of the position. It holds only the ids accepted in
     * onBlockEntityData, plus the sign tags written back by onSignUpdate. Entries are replaced on
     * a new write and removed only by reset.
     */
    private final Long2ObjectOpenHashMap<NbtMap> blockEntities = new Long2ObjectOpenHashMap<>();
    /**
     * One-shot: set from a payload and cleared by the next onSignUpdate, whether or not it
     * matched.
     */
    private InteractionPayloads.SignContext pendingSign;
    /**
     * One-shot like pendingSign: the next onEditBook consumes it, even when that edit is then
     * dropped.
     */
    private InteractionPayloads.BookBaseline pendingBook;
    private OpenContainer lectern;
    /**
     * Tracked apart from lectern, so opening an editor container does not clear a tracked lectern.
     */
    private OpenContainer editor;
    /**
     * Position of a queued take-book start-break that still needs its abort; null when none is
     * pending.
     */
    private Vector3i takeBookAbort;
    /**
     * Interaction tick at which the start-break was queued; onTickEnd compares against it.
     */
    private long takeBookTick;
    /**
     * reset does not clear this flag, so the book warning appears at most once for this object.
     */
    private boolean bookLimitWarned;

    /**
     * windowId is what close events match on; pos can be null, which onLecternClick checks before
     * using it.
     */
    private record OpenContainer(byte windowId, ContainerType type, Vector3i pos) {}

    /// Cache sign / command-block / structure-block / lectern NBT so the editor
    /// forms can be seeded from the block's current contents when their
    /// serverbound packets carry only edited fields.
    public void onBlockEntityData(BlockEntityDataPacket packet) {
        NbtMap data = packet.getData();
        Vector3i pos = packet.getBlockPosition();
        // Packets lacking data or a position are ignored and leave the cache unchanged.
        if (data == null || pos == null) return;
        // A tag without an id reads as the empty string, which falls to the default branch and is
        // not cached.
        switch (data.getString("id", "")) {
            case "Sign", "HangingSign", "CommandBlock", "StructureBlock", "Lectern" ->
                    blockEntities.put(BlockPos.asLong(pos.getX(), pos.getY(), pos.getZ()), data);
            default -> {
            }
        }
    }

    /// Track the two editor container flavours: the lectern and the
    /// command / structure / jigsaw block editors.
    public void onContainerOpen(ContainerOpenPacket packet) {
        ContainerType type = packet.getType();
        if (type == null) return;
        // The block position is stored as the packet gives it, even when it is null.
        OpenContainer open = new OpenContainer(packet.getId(), type, packet.getBlockPosition());
        switch (type) {
            case LECTERN -> lectern = open;
            case COMMAND_BLOCK, STRUCTURE_EDITOR, JIGSAW_EDITOR -> editor = open;
            // Any other container clears both tracked editors.
            default -> {
                lectern = null;
                editor = null;
            }
        }
    }

    public void onContainerClosed(byte windowId) {
        // Each tracked container is cleared only if its window id matches, so closing some other
        // window leaves them in place.
        if (lectern != null && lectern.windowId() == windowId) lectern = null;
        if (editor != null && editor.windowId() == windowId) editor = null;
    }

    /// A Java-side container close ends the tracked lectern dialog.
    public void onJavaContainerClose() {
        lectern = null;
    }

    public boolean lecternOpen() {
        return lectern != null;
    }

    /// Bedrock opened a sign editor; open the editor for the same side on Java.
    public void onOpenSign(TalrorixSession session, OpenSignPacket packet) {
        Vector3i pos = packet.getPosition();
        // The Bedrock position maps directly to the Java BlockPos, and isFrontSide picks the Java
        // text slot.
        session.sendJava(new ClientboundOpenSignEditorPacket(
            new BlockPos(pos.getX(), pos.getY(), pos.getZ()),
            packet.isFrontSide() ? SignTextSlot.FRONT : SignTextSlot.BACK));
        DebugStats.inc("interaction.signOpened");
    }

    public void onSignContext(InteractionPayloads.SignContext ctx) {
        pendingSign = ctx;
    }

    public void onSignUpdate(TalrorixSession session, ServerboundSignUpdatePacket packet) {
        InteractionPayloads.SignContext ctx = pendingSign;
        // Cleared before any check, so a context applies to at most one sign update.
        pendingSign = null;
        // A context for a different position is discarded, and signTag then has only the base NBT
        // to work from.
        if (ctx != null && !ctx.pos().equals(packet.pos())) ctx = null;
        BlockPos pos = packet.pos();
        // The session's block-entity lookup is tried first; the local cache is used only when it
        // returns null.
        NbtMap base = BlockTranslator.blockEntity(session, pos);
        if (base == null) base = blockEntities.get(pos.asLong());
        NbtMap tag = signTag(base, ctx, pos, packet.lines(), packet.slot() == SignTextSlot.FRONT);
        BlockEntityDataPacket out = new BlockEntityDataPacket();
        out.setBlockPosition(Vector3i.from(pos.getX(), pos.getY(), pos.getZ()));
        out.setData(tag);
        TickSends.send(session, out);
        // Caching the written tag means a second edit of the same sign starts from this edit, even
        // before fresh data arrives from the server.
        blockEntities.put(pos.asLong(), tag);
        DebugStats.inc("interaction.signEdited");
    }

    /// Build the new sign NBT: start from the cached base (which carries the
    /// formatting switches the form never sees), normalize both sides, and write
    /// the edited lines into the edited side.
    static NbtMap signTag(NbtMap base, InteractionPayloads.SignContext ctx, BlockPos pos, List<String> lines, boolean front) {
        NbtMapBuilder tag = NbtMap.builder();
        // Without a base, the context alone decides hanging versus standing; with neither, the
        // sign is treated as standing.
        boolean hanging = ctx != null && ctx.hanging();
        if (base != null) {
            tag.putAll(upgradeSign(base));
            // The base's id wins when present; a base with no id keeps the guess from the context.
            hanging = "HangingSign".equals(base.getString("id", hanging ? "HangingSign" : "Sign"));
        }
        for (int i = 0; i < SIGN_SIDES.length; i++) {
            String key = SIGN_SIDES[i];
            // A side that is missing or not a compound is rebuilt from the context, or from an
            // empty map. sanitizeSide then fills the defaults, so with no base and no context both
            // sides end up with empty Text and PersistFormatting 1.
            NbtMap side = tag.get(key) instanceof NbtMap m ? m : fallbackSide(ctx, i == 0);
            tag.putCompound(key, sanitizeSide(side));
        }
        // Root flags from the base are kept only when they have the expected type; otherwise
        // defaults are written.
        if (!(tag.get("IsWaxed") instanceof Byte)) tag.putByte("IsWaxed", (byte) (ctx != null && ctx.waxed() ? 1 : 0));
        if (!(tag.get("LockedForEditingBy") instanceof Long)) tag.putLong("LockedForEditingBy", -1L);
        // Written after putAll so it overrides any id that came from upgradeSign or the base.
        tag.putString("id", hanging ? "HangingSign" : "Sign");
        tag.putInt("x", pos.getX());
        tag.putInt("y", pos.getY());
        tag.putInt("z", pos.getZ());
        // The cast below holds because the loop above wrote a compound under both side keys; only
        // the edited side's Text changes, and its colour and glow fields are kept.
        String key = front ? SIGN_SIDES[0] : SIGN_SIDES[1];
        NbtMap side = (NbtMap) tag.get(key);
        tag.putCompound(key, side.toBuilder().putString("Text", joinLines(lines)).build());
        return tag.build();
    }

    /// Upgrade an older flat sign (`Text1`..`Text4` or a single `Text`) to the
    /// two-sided format; a flat `Text` sign without a set
    /// `TextIgnoreLegacyBugResolved` flag gets `HideGlowOutline` set.
    static NbtMap upgradeSign(NbtMap data) {
        // The Text1 form means four separate line fields.
        if (data.get("Text1") instanceof String) {
            // Four separate lines are joined into one text, each new line resetting formatting.
            StringBuilder text = new StringBuilder();
            for (int i = 1; i <= 4; i++) {
                // The separator is skipped while the text is still empty, so leading empty lines
                // vanish. For example "", "x", "", "" becomes "x\n§r\n§r".
                if (!text.isEmpty()) text.append("\n§r");
                text.append(data.getString("Text" + i, ""));
            }
            NbtMap front = NbtMap.builder()
                .putString("Text", text.toString())
                .putByte("IgnoreLighting", (byte) 0)
                .putByte("PersistFormatting", (byte) 1)
                .build();
            // Only id and FrontText survive. Root fields such as IsWaxed are dropped, so signTag
            // writes its defaults, and the missing back side comes from fallbackSide.
            return NbtMap.builder()
                .putString("id", data.getString("id", "Sign"))
                .putCompound("FrontText", front)
                .build();
        }
        if (data.get("Text") instanceof String) {
            // The whole flat map, root fields included, is copied into the front side;
            // sanitizeSide later keeps only the known side keys.
            NbtMapBuilder front = data.toBuilder();
            if (!(data.get("TextIgnoreLegacyBugResolved") instanceof Byte b) || b == 0) {
                front.putByte("HideGlowOutline", (byte) 1);
            }
            NbtMapBuilder root = NbtMap.builder();
            if (data.get("IsWaxed") != null) root.put("IsWaxed", data.get("IsWaxed"));
            if (data.get("LockedForEditingBy") != null) root.put("LockedForEditingBy", data.get("LockedForEditingBy"));
            root.putString("id", data.getString("id", "Sign"));
            root.putCompound("FrontText", front.build());
            return root.build();
        }
        // A tag already in two-sided form is returned unchanged.
        return data;
    }

    /// Rebuild a side from its known fields with fixed types, so a stray NBT type
    /// in the cache cannot slip through.
    static NbtMap sanitizeSide(NbtMap side) {
        // Each key gets its default when absent or of another NBT type; for example, a
        // PersistFormatting stored as an int becomes byte 1.
        NbtMapBuilder out = NbtMap.builder();
        out.putString("FilteredText", side.get("FilteredText") instanceof String s ? s : "");
        out.putByte("HideGlowOutline", side.get("HideGlowOutline") instanceof Byte b ? b : (byte) 0);
        out.putByte("IgnoreLighting", side.get("IgnoreLighting") instanceof Byte b ? b : (byte) 0);
        out.putByte("PersistFormatting", side.get("PersistFormatting") instanceof Byte b ? b : (byte) 1);
        out.putInt("SignTextColor", side.get("SignTextColor") instanceof Integer c ? c : 0xFF000000);
        out.putString("Text", side.get("Text") instanceof String s ? s : "");
        out.putString("TextOwner", side.get("TextOwner") instanceof String s ? s : "");
        return out.build();
    }

    private static NbtMap fallbackSide(InteractionPayloads.SignContext ctx, boolean front) {
        // An empty map makes sanitizeSide produce an all-default side.
        if (ctx == null) return NbtMap.EMPTY;
        return NbtMap.builder()
            .putString("Text", joinLines(front ? ctx.front() : ctx.back()))
            .putInt("SignTextColor", front ? ctx.frontColor() : ctx.backColor())
            .putByte("IgnoreLighting", (byte) ((front ? ctx.frontGlowing() : ctx.backGlowing()) ? 1 : 0))
            .putByte("PersistFormatting", (byte) 1)
            .build();
    }

    /// Join the lines with newlines, dropping trailing empty lines.
    static String joinLines(List<String> lines) {
        // A null list counts as empty; copying leaves the caller's list untouched and allows
        // removal even from an immutable input.
        List<String> copy = new ArrayList<>(lines == null ? List.of() : lines);
        while (!copy.isEmpty() && copy.getLast().isEmpty()) copy.removeLast();
        return String.join("\n", copy);
    }

    public void onBookBaseline(InteractionPayloads.BookBaseline baseline) {
        pendingBook = baseline;
    }

    public void onEditBook(TalrorixSession session, ServerboundEditBookPacket packet) {
        InteractionPayloads.BookBaseline baseline = pendingBook;
        pendingBook = null;
        int slot = packet.slot();
        // Only hotbar slots are forwarded; other slots (the offhand) are dropped.
        if (slot < 0 || slot > 8) {
            DebugStats.inc("interaction.bookOffhandDropped");
            return;
        }
        // A baseline recorded for another slot is ignored, which makes every page look new and
        // sends it as ADD_PAGE.
        List<String> before = baseline != null && baseline.slot() == slot ? baseline.pages() : List.of();
        List<String> after = clampPages(packet.pages());
        // Any difference between the clamped and original pages means pages or bytes were cut.
        if (after.size() != packet.pages().size() || !after.equals(packet.pages())) warnBookLimits(session);
        // A present title means the book is being signed, which appends a SIGN_BOOK action with
        // the account's name and xuid.
        for (BookEditPacket edit : bookEdits(slot, before, after,
            packet.title().orElse(null), session.account().displayName(), session.account().xuid())) {
            TickSends.send(session, edit);
        }
        DebugStats.inc("interaction.bookEdited");
    }

    /// Turn a before/after page diff into Bedrock book-edit actions. Changed
    /// pages become REPLACE_PAGE; a page past the old end needs ADD_PAGE, followed
    /// by REPLACE_PAGE when it has text; truncation deletes the tail from the end.
    static List<BookEditPacket> bookEdits(int slot, List<String> before, List<String> after,
                                          String title, String author, String xuid) {
        List<BookEditPacket> out = new ArrayList<>();
        // Example: before A,B,C and after A,X gives REPLACE_PAGE 1 "X" then DELETE_PAGE 2. Before
        // A and after A,B,"" gives ADD_PAGE 1, REPLACE_PAGE 1 "B", then ADD_PAGE 2 with no
        // replace.
        int common = Math.min(before.size(), after.size());
        for (int i = 0; i < common; i++) {
            if (!before.get(i).equals(after.get(i))) {
                out.add(bookEdit(slot, BookEditPacket.Action.REPLACE_PAGE, i, after.get(i)));
            }
        }
        for (int i = before.size(); i < after.size(); i++) {
            out.add(bookEdit(slot, BookEditPacket.Action.ADD_PAGE, i, after.get(i)));
            if (!after.get(i).isEmpty()) out.add(bookEdit(slot, BookEditPacket.Action.REPLACE_PAGE, i, after.get(i)));
        }
        // Deleting from the highest index down keeps the lower indices still to be deleted valid.
        for (int i = before.size() - 1; i >= after.size(); i--) {
            out.add(bookEdit(slot, BookEditPacket.Action.DELETE_PAGE, i, ""));
        }
        if (title != null) {
            // SIGN_BOOK is added after all page edits and always uses page 0.
            BookEditPacket sign = bookEdit(slot, BookEditPacket.Action.SIGN_BOOK, 0, "");
            sign.setTitle(title);
            sign.setAuthor(author == null ? "" : author);
            sign.setXuid(xuid == null ? "" : xuid);
            out.add(sign);
        }
        return out;
    }

    /**
     * Every string field is set to the empty string, and the secondary page number to 0, so no
     * field is left unset; callers override only what their action needs.
     */
    private static BookEditPacket bookEdit(int slot, BookEditPacket.Action action, int page, String text) {
        BookEditPacket packet = new BookEditPacket();
        packet.setAction(action);
        packet.setInventorySlot(slot);
        packet.setPageNumber(page);
        packet.setSecondaryPageNumber(0);
        packet.setText(text);
        packet.setPhotoName("");
        packet.setTitle("");
        packet.setAuthor("");
        packet.setXuid("");
        return packet;
    }

    /// Clamp a book to Bedrock's limits: at most 50 pages of at most 256 UTF-8
    /// bytes each, without ever splitting a character.
    static List<String> clampPages(List<String> pages) {
        // Pages past index 49 are dropped outright, and each kept page is trimmed separately.
        List<String> out = new ArrayList<>(Math.min(pages.size(), MAX_PAGES));
        for (int i = 0; i < pages.size() && i < MAX_PAGES; i++) out.add(clampUtf8(pages.get(i), MAX_PAGE_BYTES));
        return out;
    }

    static String clampUtf8(String text, int maxBytes) {
        // Most pages fit, so the text is returned as is without walking it.
        if (text.getBytes(StandardCharsets.UTF_8).length <= maxBytes) return text;
        int bytes = 0, end = 0;
        // The walk goes by code point so a surrogate pair is kept or dropped whole. Example: 255
        // ASCII characters followed by a four-byte character would need 259 bytes, so the loop
        // stops at index 255.
        while (end < text.length()) {
            int cp = text.codePointAt(end);
            int len = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8).length;
            if (bytes + len > maxBytes) break;
            bytes += len;
            end += Character.charCount(cp);
        }
        return text.substring(0, end);
    }

    /// Warn about the book limits once per session.
    private void warnBookLimits(TalrorixSession session) {
        if (bookLimitWarned) return;
        bookLimitWarned = true;
        session.sendJava(new ClientboundSystemChatPacket(
            Component.translatableWithFallback("talrorix.interaction.book_limits",
                "Bedrock books hold at most 50 pages of 256 bytes; the extra text was cut."),
            true));
    }

    public void onLecternClick(TalrorixSession session, InteractionState st, InteractionPayloads.LecternClick click) {
        OpenContainer open = lectern;
        // Clicks are ignored when no lectern is tracked or its position is unknown.
        if (open == null || open.pos() == null) return;
        int button = click.button();
        if (button == LECTERN_TAKE_BOOK) {
            // Taking the book is played to Bedrock as an arm swing plus a start-break on the
            // lectern block.
            long rid = st.localRuntimeId(session);
            TickSends.send(session, Transactions.swing(rid, AnimatePacket.SwingSource.MINE));
            BlockBreaking.add(session.state(AuthInputState.class),
                PlayerActionType.START_BREAK, open.pos(), 1);
            // The break is aborted again on a later tick (see onTickEnd).
            takeBookAbort = open.pos();
            // Recording the tick lets onTickEnd wait before aborting.
            takeBookTick = st.tick;
            DebugStats.inc("interaction.lecternTakeBook");
            return;
        }
        // Forcing at least one page keeps the upper clamp bound from going negative.
        int pages = Math.max(1, click.pageCount());
        int page;
        if (button == LECTERN_PREV) page = click.page() - 1;
        else if (button == LECTERN_NEXT) page = click.page() + 1;
        else if (button >= LECTERN_JUMP) page = button - LECTERN_JUMP;
        else return;
        // Out-of-range targets are pulled back into range: page 5 of a 3-page book becomes 2.
        // Pressing next on the last page clamps back to the current page and returns below.
        page = Math.max(0, Math.min(pages - 1, page));
        if (page == click.page()) return;
        // Move the Java lectern view to the new page (data slot 0).
        session.sendJava(new ClientboundContainerSetDataPacket(click.containerId(), 0, page));
        // Bedrock shows pages in spreads; update it only when the spread changes.
        int spread = page / PAGES_PER_SPREAD;
        // Example: from page 2 to page 3 both are in spread 1, so nothing is sent. From page 3 to
        // page 4, spread 2 is sent with the total page count, not the spread count.
        if (spread == click.page() / PAGES_PER_SPREAD) return;
        LecternUpdatePacket update = new LecternUpdatePacket();
        update.setPage(spread);
        update.setTotalPages(pages);
        update.setBlockPosition(open.pos());
        TickSends.send(session, update);
        DebugStats.inc("interaction.lecternPage");
    }

    public void onSetCommandBlock(TalrorixSession session, ServerboundSetCommandBlockPacket packet) {
        BlockPos pos = packet.getPos();
        NbtMap base = BlockTranslator.blockEntity(session, pos);
        if (base == null) base = blockEntities.get(pos.asLong());
        // The Java packet carries no last output, name, tick delay or first-tick flag, so these
        // come from the cached NBT.
        CommandBlockUpdatePacket out = commandBlockBase(base, packet.getCommand(), packet.isTrackOutput());
        out.setBlock(true);
        out.setBlockPosition(Vector3i.from(pos.getX(), pos.getY(), pos.getZ()));
        out.setMode(switch (packet.getMode()) {
            case SEQUENCE -> CommandBlockMode.CHAIN;
            case AUTO -> CommandBlockMode.REPEATING;
            case REDSTONE -> CommandBlockMode.NORMAL;
        });
        // A block that is not automatic needs redstone, hence the negation.
        out.setRedstoneMode(!packet.isAutomatic());
        out.setConditional(packet.isConditional());
        TickSends.send(session, out);
        // The update is queued before the close, so the Bedrock editor receives the edit first.
        closeEditor(session, ContainerType.COMMAND_BLOCK);
        DebugStats.inc("interaction.commandBlock");
    }

    public void onSetCommandMinecart(TalrorixSession session, ServerboundSetCommandMinecartPacket packet, int entityId) {
        // A Java entity with no Bedrock runtime id yields a negative value, and the edit is
        // dropped.
        long rid = session.state(EntityTracker.class).runtimeId(entityId);
        if (rid < 0) return;
        // Minecarts have no cached NBT, so every seeded field takes its default.
        CommandBlockUpdatePacket out = commandBlockBase(null, packet.getCommand(), packet.isTrackOutput());
        out.setBlock(false);
        out.setMinecartRuntimeEntityId(rid);
        TickSends.send(session, out);
        closeEditor(session, ContainerType.COMMAND_BLOCK);
        DebugStats.inc("interaction.commandMinecart");
    }

    /// Seed the update packet from the cached block-entity NBT, or with defaults
    /// when there is none, since the Java packet does not carry every field the
    /// Bedrock update sets.
    static CommandBlockUpdatePacket commandBlockBase(NbtMap base, String command, boolean trackOutput) {
        CommandBlockUpdatePacket out = new CommandBlockUpdatePacket();
        // onSetCommandBlock overwrites the position and mode; the minecart path leaves both at
        // these values.
        out.setBlockPosition(Vector3i.ZERO);
        out.setMode(CommandBlockMode.NORMAL);
        out.setCommand(command);
        out.setLastOutput(base == null ? "" : base.getString("LastOutput", ""));
        out.setName(base == null ? "" : base.getString("CustomName", ""));
        out.setFilteredName("");
        out.setOutputTracked(trackOutput);
        out.setTickDelay(base == null ? 0 : base.getInt("TickDelay", 0));
        // Execute-on-first-tick is on when there is no base, and also when the base lacks the key
        // (default 1).
        out.setExecutingOnFirstTick(base == null || base.getByte("ExecuteOnFirstTick", (byte) 1) != 0);
        out.setLastOutputIsRawMessage(false);
        return out;
    }

    public void onSetStructureBlock(TalrorixSession session, ServerboundSetStructureBlockPacket packet) {
        StructureBlockType type = switch (packet.getMode()) {
            case SAVE -> StructureBlockType.SAVE;
            case LOAD -> StructureBlockType.LOAD;
            case CORNER -> StructureBlockType.CORNER;
            case DATA -> StructureBlockType.DATA;
        };
        // FRONT_BACK maps to Bedrock's X mirror and LEFT_RIGHT to its Z mirror.
        StructureMirror mirror = switch (packet.getMirror()) {
            case FRONT_BACK -> StructureMirror.X;
            case LEFT_RIGHT -> StructureMirror.Z;
            default -> StructureMirror.NONE;
        };
        StructureRotation rotation = switch (packet.getRotation()) {
            case CLOCKWISE_90 -> StructureRotation.ROTATE_90;
            case CLOCKWISE_180 -> StructureRotation.ROTATE_180;
            case COUNTERCLOCKWISE_90 -> StructureRotation.ROTATE_270;
            default -> StructureRotation.NONE;
        };
        BlockPos pos = packet.getPos();
        // Shift Java's offset to Bedrock's anchor corner for this rotation and mirror.
        Vector3i shift = structureOffsetShift(rotation, mirror, packet.getSize().getX(), packet.getSize().getZ());
        // Integrity is scaled so a Java value of 0.5 becomes 50, and the long seed is narrowed to
        // its low 32 bits by the int cast.
        StructureSettings settings = new StructureSettings(
            "",
            packet.isIgnoreEntities(),
            false,
            false,
            Vector3i.from(packet.getSize().getX(), packet.getSize().getY(), packet.getSize().getZ()),
            Vector3i.from(packet.getOffset().getX(), packet.getOffset().getY(), packet.getOffset().getZ()).add(shift),
            -1,
            rotation,
            mirror,
            StructureAnimationMode.NONE,
            0f,
            packet.getIntegrity() * BEDROCK_INTEGRITY_SCALE,
            (int) packet.getSeed(),
            Vector3f.ZERO);
        StructureEditorData data = new StructureEditorData(
            packet.getName(),
            "",
            packet.getData(),
            false,
            packet.isShowBoundingBox(),
            type,
            settings,
            StructureRedstoneSaveMode.SAVES_TO_MEMORY);
        StructureBlockUpdatePacket out = new StructureBlockUpdatePacket();
        out.setBlockPosition(Vector3i.from(pos.getX(), pos.getY(), pos.getZ()));
        out.setEditorData(data);
        // Save-area and load-area requests are sent as powered updates.
        var action = packet.getUpdateType();
        // Other update types, including a plain data update, are sent unpowered.
        out.setPowered(action == StructureBlockEntity.UpdateType.SAVE_AREA
            || action == StructureBlockEntity.UpdateType.LOAD_AREA);
        out.setWaterlogged(false);
        TickSends.send(session, out);
        DebugStats.inc("interaction.structureBlock");
    }

    /// Per-axis anchor shift between the Java and Bedrock structure-offset
    /// conventions after a mirror + rotation, for a structure `sizeX` wide on X
    /// and `sizeZ` deep on Z. Only x and z of the result are used; y is zero.
    public static Vector3i structureOffsetShift(StructureRotation rotation, StructureMirror mirror, int sizeX, int sizeZ) {
        // Example: ROTATE_90 with no mirror and sizeX 5, sizeZ 3 gives (-2, 0, 0); ROTATE_180 with
        // no mirror gives (-4, 0, -2). A size of 1 on an axis gives no shift there. Rotation and
        // mirror pairs without a branch give no shift.
        int x = 0, z = 0;
        switch (rotation) {
            case ROTATE_90 -> {
                switch (mirror) {
                    case NONE -> x -= sizeZ - 1;
                    case X -> { z -= sizeX - 1; x -= sizeZ - 1; }
                    default -> {}
                }
            }
            case ROTATE_180 -> {
                switch (mirror) {
                    case NONE -> { x -= sizeX - 1; z -= sizeZ - 1; }
                    case X -> z -= sizeZ - 1;
                    case Z -> x -= sizeX - 1;
                    default -> {}
                }
            }
            case ROTATE_270 -> {
                switch (mirror) {
                    case NONE -> z -= sizeX - 1;
                    case Z -> { z -= sizeX - 1; x -= sizeZ - 1; }
                    default -> {}
                }
            }
            // Reached for NONE and for any other rotation value.
            default -> { // no rotation
                switch (mirror) {
                    case X -> x -= sizeX - 1;
                    case Z -> z -= sizeZ - 1;
                    default -> {}
                }
            }
        }
        return Vector3i.from(x, 0, z);
    }

    public void onJigsawUpdate(TalrorixSession session, ServerboundSetJigsawBlockPacket packet) {
        BlockPos pos = packet.getPos();
        NbtMap base = BlockTranslator.blockEntity(session, pos);
        BlockEntityDataPacket out = new BlockEntityDataPacket();
        out.setBlockPosition(Vector3i.from(pos.getX(), pos.getY(), pos.getZ()));
        out.setData(jigsawTag(base, pos, packet));
        TickSends.send(session, out);
        // The priorities are not written anywhere; they are only logged once when non-zero.
        if (packet.getSelectionPriority() != 0 || packet.getPlacementPriority() != 0) {
            InteractionState.logOnce("jigsawPriority",
                "jigsaw selection/placement priorities have no Bedrock field and were dropped");
        }
        DebugStats.inc("interaction.jigsawEdited");
    }

    /// Write the five user-facing jigsaw fields onto the cached block entity, so
    /// other fields already in the tag are preserved.
    static NbtMap jigsawTag(NbtMap base, BlockPos pos, ServerboundSetJigsawBlockPacket packet) {
        // The base comes only from the session lookup, since onBlockEntityData does not cache
        // jigsaw blocks; fields other than those written below are carried over unchanged.
        NbtMapBuilder tag = base == null ? NbtMap.builder() : base.toBuilder();
        tag.putString("id", "JigsawBlock");
        tag.putInt("x", pos.getX());
        tag.putInt("y", pos.getY());
        tag.putInt("z", pos.getZ());
        // Resource locations are written in their toString form.
        tag.putString("name", packet.getName().toString());
        tag.putString("target", packet.getTarget().toString());
        tag.putString("target_pool", packet.getPool().toString());
        tag.putString("final_state", packet.getFinalState());
        tag.putString("joint", packet.getJoint().getSerializedName());
        return tag.build();
    }

    /// A Java editor screen was closed; close the matching Bedrock editor container.
    public void onEditorClosed(TalrorixSession session, InteractionPayloads.EditorKind kind) {
        // Each editor kind maps to exactly one Bedrock container type.
        closeEditor(session, switch (kind) {
            case COMMAND_BLOCK -> ContainerType.COMMAND_BLOCK;
            case STRUCTURE_BLOCK -> ContainerType.STRUCTURE_EDITOR;
            case JIGSAW_BLOCK -> ContainerType.JIGSAW_EDITOR;
        });
    }

    private void closeEditor(TalrorixSession session, ContainerType type) {
        OpenContainer open = editor;
        // Nothing is sent unless the tracked editor has exactly this type.
        if (open == null || open.type() != type) return;
        // Cleared before sending, so a second close for the same editor finds nothing and sends
        // nothing.
        editor = null;
        ContainerClosePacket close = new ContainerClosePacket();
        close.setId(open.windowId());
        close.setType(type);
        close.setServerInitiated(false);
        TickSends.send(session, close);
    }

    public void onTickEnd(TalrorixSession session, InteractionState st) {
        // The strict comparison means the abort comes at least two ticks after the start-break was
        // queued.
        if (takeBookAbort != null && st.tick > takeBookTick + 1) {
            BlockBreaking.add(session.state(AuthInputState.class),
                PlayerActionType.ABORT_BREAK, takeBookAbort, BlockBreaking.ABORT_FACE);
            takeBookAbort = null;
        }
    }

    public void reset() {
        // bookLimitWarned and takeBookTick are not touched; a cleared takeBookAbort means any
        // pending abort is never sent.
        blockEntities.clear();
        pendingSign = null;
        pendingBook = null;
        lectern = null;
        editor = null;
        takeBookAbort = null;
    }
}
