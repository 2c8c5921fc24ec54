package dev.talrorix.translate.form.screen;

import dev.talrorix.bridge.TalrorixPayload;
import dev.talrorix.bridge.ClientPayloads;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.session.SessionManager;
import dev.talrorix.translate.form.FormPayloads;

import java.util.ArrayDeque;
import java.util.Deque;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;

import org.jspecify.annotations.Nullable;

/**
 * Client-side handling of server forms: the current form page, a bounded
 * FIFO queue behind it, answer sending, the server-settings page and NPC
 * dialogues.
 *
 * <p>Everything here serves one session. {@link #adopt} rebinds to the
 * live session, {@link #drop} clears state without sending answers, and
 * {@link #reset} is the server-requested drop within a session.
 */
public final class ClientForms {

    // Past this many waiting forms, new ones are answered "busy".
    private static final int MAX_QUEUED = 8;

    /**
     * Forms waiting behind the current one, shown head first. onShow adds only while the size is
     * below MAX_QUEUED, and interrupted puts a form back at the head.
     */
    private static final Deque<ServerFormScreen> QUEUE = new ArrayDeque<>();

    /**
     * The form screen on display. There is at most one, and null means the next queued form may be
     * shown.
     */
    private static @Nullable ServerFormScreen current;
    private static FormPayloads.@Nullable ServerSettings settings;
    /**
     * True from a settings request until a page arrives. openServerSettings refuses to open while
     * it is set, so a stale cached page is not shown.
     */
    private static boolean settingsPending;
    private static FormPayloads.@Nullable NpcOpen pendingNpc;

    /**
     * The session all state here belongs to, compared by identity in adopt and tick.
     */
    private static @Nullable TalrorixSession owner;
    private static boolean registered;

    private ClientForms() {
    }

    /**
     * Idempotent, and synchronized so two racing calls cannot register the handlers twice.
     */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;

        ClientPayloads.register(FormPayloads.Show.class, ClientForms::onShow);
        ClientPayloads.register(FormPayloads.CloseAll.class, p -> closeAll());
        ClientPayloads.register(FormPayloads.ServerSettings.class, ClientForms::onServerSettings);
        ClientPayloads.register(FormPayloads.NpcOpen.class, ClientForms::onNpcOpen);
        ClientPayloads.register(FormPayloads.NpcClose.class, ClientForms::onNpcClose);
        ClientPayloads.register(FormPayloads.Reset.class, p -> reset());

        ClientTickEvents.END_CLIENT_TICK.register(ClientForms::tick);
    }

    // ---- Server-settings page ---------------------------------------------

    public static FormPayloads.@Nullable ServerSettings serverSettings() {
        // The cached page is hidden outside an active session even if it has not been dropped yet.
        return SessionManager.isActive() ? settings : null;
    }

    public static boolean settingsPending() {
        return settingsPending;
    }

    /**
     * Asks the server for a fresh settings page when a session is active
     * and the player is in game; returns whether the request was sent.
     */
    public static boolean optionsOpened() {
        Minecraft minecraft = Minecraft.getInstance();
        if (!SessionManager.isActive() || minecraft.level == null || minecraft.player == null) {
            return false;
        }
        requestSettings();
        return true;
    }

    private static void requestSettings() {
        // adopt runs first because a session change drops state, which clears settingsPending;
        // doing it afterwards would undo the flag set below.
        adopt();
        settingsPending = true;
        send(new FormPayloads.RequestSettings());
    }

    /**
     * Opens the server-settings page over {@code parent} (the screen it was
     * opened from). Does nothing while no page is cached or a request is
     * still pending.
     */
    public static void openServerSettings(Screen parent) {
        FormPayloads.ServerSettings page = serverSettings();
        if (page == null || settingsPending) {
            return;
        }
        Minecraft.getInstance().gui.setScreen(new CustomFormScreen(page.formId(), page.form(), true, parent));
        DebugStats.inc("formhud.settings.opened");
    }

    // ---- Forms -----------------------------------------------------------

    private static void onShow(FormPayloads.Show show) {
        // Rebind before touching the queue, otherwise a form from a new session would be queued
        // and then discarded by the drop.
        adopt();
        FormImages.usePacks(show.packs());
        Minecraft minecraft = Minecraft.getInstance();

        if (current != null && current.formId() == show.formId()) {
            if (current.sameForm(show.form())) {
                // The same form re-sent: keep the open screen.
                DebugStats.inc("formhud.form.resentKept");
                return;
            }
            // A different form under the open id: swap it in place.
            ServerFormScreen old = current;
            // markDone and the reassignment of current both happen before setScreen, so the old
            // screen sends no answer and interrupted ignores it.
            old.markDone();
            current = ServerFormScreen.create(show.formId(), show.form());
            minecraft.gui.setScreen(current);
            return;
        }
        for (ServerFormScreen pending : QUEUE) {
            if (pending.formId() == show.formId()) {
                if (pending.sameForm(show.form())) {
                    // Same as above, for a form waiting in the queue.
                    DebugStats.inc("formhud.form.resentKept");
                    return;
                }
                // A different form under a queued id replaces it in place.
                replaceQueued(show.formId(), ServerFormScreen.create(show.formId(), show.form()));
                return;
            }
        }

        ServerFormScreen screen = ServerFormScreen.create(show.formId(), show.form());
        // Shown at once only over the bare game with nothing current. Otherwise it is queued, and
        // when the queue is full the server gets a busy answer instead of waiting.
        if (current == null && canShowNow(minecraft)) {
            show(screen);
        } else if (QUEUE.size() < MAX_QUEUED) {
            QUEUE.addLast(screen);
            DebugStats.inc("formhud.form.queued");
        } else {
            send(FormPayloads.Answer.busy(show.formId()));
        }
    }

    private static void replaceQueued(int formId, ServerFormScreen screen) {
        // The replacement takes the original's place in the queue order.
        Deque<ServerFormScreen> rebuilt = new ArrayDeque<>(QUEUE.size());
        for (ServerFormScreen old : QUEUE) {
            rebuilt.addLast(old.formId() == formId ? screen : old);
        }
        QUEUE.clear();
        QUEUE.addAll(rebuilt);
    }

    /**
     * Requires a world and player, no overlay such as a loading screen, and no screen open.
     */
    private static boolean canShowNow(Minecraft minecraft) {
        Screen screen = minecraft.gui.screen();
        return minecraft.player != null
                && minecraft.level != null
                && minecraft.gui.overlay() == null
                && screen == null;
    }

    private static void show(ServerFormScreen screen) {
        current = screen;
        Minecraft.getInstance().gui.setScreen(screen);
    }

    /** Called by the screen itself once it has produced an answer. */
    static void finished(ServerFormScreen screen, FormPayloads.Answer answer) {
        // The answer always goes out, but only the current screen advances the queue.
        send(answer);
        if (current != screen) {
            return; // Already superseded
        }
        current = null;
        Minecraft minecraft = Minecraft.getInstance();
        ServerFormScreen next = QUEUE.pollFirst();
        if (next != null) {
            show(next);
        } else if (minecraft.gui.screen() == screen) {
            minecraft.gui.setScreen(null);
        }
    }

    /**
     * The current form was closed without an answer: it goes back to the
     * head of the queue to be shown again.
     */
    static void interrupted(ServerFormScreen screen) {
        // Clearing current lets tick reshow this form first once canShowNow holds again.
        if (current != screen) {
            return;
        }
        current = null;
        QUEUE.addFirst(screen);
        DebugStats.inc("formhud.form.interrupted");
    }

    /**
     * Every open and queued form is answered "closed". The cached settings page is not touched.
     */
    private static void closeAll() {
        Minecraft minecraft = Minecraft.getInstance();
        ServerFormScreen open = current;
        current = null;
        if (open != null) {
            // Marked done before sending, so leaving the screen later adds no second answer.
            open.markDone();
            send(FormPayloads.Answer.closed(open.formId()));
        }
        for (ServerFormScreen pending : QUEUE) {
            pending.markDone();
            send(FormPayloads.Answer.closed(pending.formId()));
        }
        QUEUE.clear();
        // The settings page stays open; it answers through settingsClosed.
        if (minecraft.gui.screen() instanceof ServerFormScreen screen
                && !(screen instanceof CustomFormScreen custom && custom.isSettings())) {
            minecraft.gui.setScreen(null);
        }
    }

    // ---- Server settings --------------------------------------------------

    private static void onServerSettings(FormPayloads.ServerSettings page) {
        adopt();
        FormImages.usePacks(page.packs());
        // A newer page replaces the cached one.
        settings = page;
        settingsPending = false;
        // Let an already placed settings button pick up the new page.
        ServerSettingsButton.refreshLatest();
    }

    /** Sends the settings answer and returns to the screen it was opened from. */
    static void settingsClosed(FormPayloads.Answer answer, @Nullable Screen parent) {
        send(answer);
        Minecraft minecraft = Minecraft.getInstance();
        // A null parent returns to the game.
        minecraft.gui.setScreen(parent);
        // Fetch a fresh page for the next open.
        if (parent instanceof OptionsScreen && SessionManager.isActive()) {
            requestSettings();
        }
    }

    // ---- NPC dialogue -----------------------------------------------------

    private static void onNpcOpen(FormPayloads.NpcOpen dialogue) {
        adopt();
        Minecraft minecraft = Minecraft.getInstance();
        // An open dialogue is updated in place, and OPENED is sent again. The button id is 0 for
        // OPENED.
        if (minecraft.gui.screen() instanceof NpcDialogueScreen open) {
            open.update(dialogue);
            npcAnswer(dialogue, FormPayloads.NpcAction.OPENED, 0);
            return;
        }
        // Open only over the bare game; otherwise the tick opens it later.
        if (minecraft.gui.screen() == null && minecraft.player != null) {
            openNpc(dialogue);
        } else {
            // Only the latest waiting dialogue is kept.
            pendingNpc = dialogue;
        }
    }

    private static void openNpc(FormPayloads.NpcOpen dialogue) {
        pendingNpc = null;
        Minecraft.getInstance().gui.setScreen(new NpcDialogueScreen(dialogue));
        npcAnswer(dialogue, FormPayloads.NpcAction.OPENED, 0);
    }

    private static void onNpcClose(FormPayloads.NpcClose close) {
        // A waiting dialogue is dropped only on a matching uniqueId, but an open dialogue screen
        // is closed whatever the id.
        if (pendingNpc != null && pendingNpc.uniqueId() == close.uniqueId()) {
            pendingNpc = null;
        }
        if (Minecraft.getInstance().gui.screen() instanceof NpcDialogueScreen open) {
            open.closeSilently();
        }
    }

    static void npcAnswer(FormPayloads.NpcOpen dialogue, FormPayloads.NpcAction action, int buttonId) {
        send(new FormPayloads.NpcAnswer(dialogue.runtimeId(), dialogue.scene(), action, buttonId));
    }

    // ---- Session lifecycle -------------------------------------------------

    private static void tick(Minecraft minecraft) {
        TalrorixSession session = SessionManager.current();
        if (session == null || session.isClosed()) {
            // The owner check makes this drop happen once per ended session, not every tick.
            if (owner != null) {
                drop(minecraft);
            }
            return;
        }
        if (owner != session) {
            adopt(); // Clean slate bound to this session
        }
        // At most one queued form is shown per tick.
        if (current == null && !QUEUE.isEmpty() && canShowNow(minecraft)) {
            show(QUEUE.pollFirst());
        }
        if (minecraft.gui.screen() instanceof OptionsScreen) {
            ServerSettingsButton.refreshLatest();
        }
        // This runs after the queue step. If a form was just shown, the screen is no longer null
        // and the dialogue keeps waiting.
        if (pendingNpc != null && minecraft.gui.screen() == null && minecraft.player != null) {
            openNpc(pendingNpc);
        }
    }

    /** Rebinds to the live session, dropping anything owned by an old one. */
    private static void adopt() {
        TalrorixSession session = SessionManager.current();
        // A null current session also counts as a change: old state is dropped and owner becomes
        // null.
        if (owner != session) {
            if (owner != null) {
                drop(Minecraft.getInstance());
            }
            owner = session;
        }
    }

    /** Server Reset: drop everything without answering and rebind. */
    private static void reset() {
        drop(Minecraft.getInstance());
        // Rebind right away so the next adopt does not see a change and drop again.
        owner = SessionManager.current();
    }

    /** Clears all form state without sending answers. */
    private static void drop(Minecraft minecraft) {
        ServerFormScreen open = current;
        current = null;
        if (open != null) {
            open.markDone(); // No answer going out
        }
        for (ServerFormScreen pending : QUEUE) {
            pending.markDone();
        }
        QUEUE.clear();
        settings = null;
        settingsPending = false;
        pendingNpc = null;
        // Callers that need an owner (adopt, reset) set it after the drop.
        owner = null;

        Screen screen = minecraft.gui.screen();
        boolean inGame = minecraft.level != null && minecraft.player != null;
        // Outside a world, the displayed screen is left in place; it is only marked done.
        if (screen instanceof ServerFormScreen form) {
            // markDone first so closing the screen sends no answer.
            form.markDone();
            if (inGame) {
                minecraft.gui.setScreen(null);
            }
        } else if (screen instanceof NpcDialogueScreen npc && inGame) {
            npc.closeSilently();
        }

        // Icons belong to the packs of the session being dropped.
        FormImages.clear();
    }

    private static void send(TalrorixPayload payload) {
        // Without a connection, the payload is silently not sent.
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection != null) {
            connection.send(new ServerboundCustomPayloadPacket(payload));
        }
    }
}
