/*
 * Builds the mod's settings page as rows of a vanilla options list, where each widget starts from
 * a field of the config object and writes the user's choice straight back into that same object.
 * Nothing reaches disk until the screen is removed, which saves the config once. Toggles for
 * Bedrock parity also refresh a shared note row, so that row must exist before any of them fire.
 * The pack cache size is measured on the IO pool, and the result is handed back to the client
 * thread before the clear button is relabelled. An account listener is registered while the screen
 * is added, so the accounts button keeps naming the current selection.
 */
package dev.talrorix.ui;

import dev.talrorix.Talrorix;
import dev.talrorix.TalrorixConfig;
import dev.talrorix.account.Account;
import dev.talrorix.account.AccountManager;
import dev.talrorix.account.MicrosoftAccount;
import dev.talrorix.bedrock.Transport;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.translate.pack.PackCache;
import dev.talrorix.ui.widget.CenteredLabel;
import dev.talrorix.ui.widget.IntSlider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Util;

/**
 * Talrorix's settings page. The config is saved when the screen is closed.
 *
 * <p>Parity switches turn the client away from what Bedrock servers expect.
 * When one is off, its tooltip says what that risks.
 */
public final class TalrorixSettingsScreen extends OptionsSubScreen {
    /**
     * translatableWithFallback shows the English text whenever the active language has no entry
     * for the key, and every label on this page relies on that.
     */
    private static final Component TITLE = Component.translatableWithFallback(
            "talrorix.ui.settings.title", "Talrorix Settings");
    /**
     * Appended in red, after a blank line, to a parity toggle's tooltip only while that toggle is
     * off.
     */
    private static final Component RISK = Component.translatableWithFallback(
            "talrorix.ui.settings.risk",
            "When off, Talrorix stops behaving like a Bedrock client here: server anticheats may flag, rubber-band or kick you.");

    /** Range of the clicks-per-second slider. */
    static final int CPS_MIN = 4;
    /**
     * The slider allows 13 to 20 even though cpsLabel marks anything above CPS_SAFE in gold, so
     * risky values stay selectable but are flagged.
     */
    static final int CPS_MAX = 20;
    /** Above this the clicks-per-second value is shown in gold. */
    static final int CPS_SAFE = 12;
    /** Range of the movementTickBurst slider. */
    static final int BURST_MIN = 2;
    /**
     * BURST_SAFE equals BURST_MIN, so every value except the minimum is drawn in gold; 3, for
     * example, already shows as gold.
     */
    static final int BURST_MAX = 10;
    /** Above this the catch-up ticks value is shown in gold. */
    static final int BURST_SAFE = 2;

    /** The note under the parity toggles, rewritten in place when a parity toggle changes. */
    private CenteredLabel parityNote;
    /** The Bedrock Accounts button, kept to relabel it when the selected account changes. */
    private Button accountsButton;
    /** The clear-cache button, relabelled with the measured cache size. */
    private Button clearCacheButton;

    /** Relabels the accounts button as accounts change while the screen is open. */
    private final java.lang.Runnable accountListener = () ->
            Minecraft.getInstance().execute(this::updateAccountsButton);

    /**
     * lastScreen is the screen that closing this page returns to, and the game options object is
     * handed on because the vanilla sub-screen base class requires it.
     */
    public TalrorixSettingsScreen(Screen lastScreen) {
        super(lastScreen, Minecraft.getInstance().options, TITLE);
    }

    @Override
    protected void addOptions() {
        // Every row goes into the options list, so without it there is nowhere to put widgets and
        // the method adds none.
        if (list == null) {
            return;
        }
        TalrorixConfig cfg = TalrorixConfig.get();

        // Starts from the current selection; added() relabels it again, and so does the account
        // listener later.
        this.accountsButton = Button.builder(accountsLabel(), b -> this.minecraft.gui.setScreen(new AccountsScreen(this)))
                .tooltip(Tooltip.create(Component.translatableWithFallback(
                        "talrorix.ui.settings.accounts.tooltip",
                        "Microsoft accounts and offline profiles used to join Bedrock servers.")))
                .build();
        // addBig gives the button the full two-column width.
        list.addBig(this.accountsButton);

        list.addHeader(Component.translatableWithFallback(
                "talrorix.ui.settings.section.connection", "Connection"));

        // The widgets are created at 0,0 because the options list positions each row itself; only
        // the 150 by 20 size matters.
        CycleButton<Transport> transport = CycleButton.builder(
                        TalrorixSettingsScreen::transportLabel, cfg.transport)
                .withValues(Transport.values())
                .withTooltip(value -> Tooltip.create(transportTooltip(value)))
                .create(0, 0, 150, 20,
                        Component.translatableWithFallback("talrorix.ui.settings.transport", "Transport"),
                        (btn, value) -> cfg.transport = value);

        // Pairs the transport cycle with the Bedrock language toggle on one row; parity is false
        // because this toggle does not change how the client behaves toward the server.
        list.addSmall(transport, toggle(
                Component.translatableWithFallback(
                        "talrorix.ui.settings.bedrock_language", "Bedrock language"),
                Component.translatableWithFallback(
                        "talrorix.ui.settings.bedrock_language.tooltip",
                        "Shows server text that uses Bedrock translation keys in your language, from Bedrock's language files (downloaded once and cached)."),
                cfg.bedrockLanguage, false, v -> cfg.bedrockLanguage = v));

        // An unset chat transport is shown as Auto.
        CycleButton<TalrorixConfig.ChatTransport> chat = CycleButton.builder(
                        TalrorixSettingsScreen::chatTransportLabel,
                        cfg.chatTransport == null ? TalrorixConfig.ChatTransport.AUTO : cfg.chatTransport)
                .withValues(TalrorixConfig.ChatTransport.values())
                .withTooltip(value -> Tooltip.create(chatTransportTooltip(value)))
                .create(0, 0, 150, 20,
                        Component.translatableWithFallback(
                                "talrorix.ui.settings.chat_transport", "Chat transport"),
                        (btn, value) -> cfg.chatTransport = value);
        // A null second widget leaves the right half of the row empty.
        list.addSmall(chat, null);

        list.addHeader(Component.translatableWithFallback(
                "talrorix.ui.settings.section.parity", "Bedrock parity"));

        // These two toggles, plus click limit, are the three fields parityNoteText checks, so each
        // is built with parity true so that turning it off both reddens its label and rewrites the
        // note.
        list.addSmall(toggle(
                        Component.translatableWithFallback("talrorix.ui.settings.bedrock_physics",
                                "Bedrock physics"),
                        Component.translatableWithFallback(
                                "talrorix.ui.settings.bedrock_physics.tooltip",
                                "Moves you exactly like a Bedrock client (step height, water, ladders, knockback), so the server agrees with every step."),
                        cfg.bedrockPhysics, true, v -> cfg.bedrockPhysics = v),
                toggle(
                        Component.translatableWithFallback("talrorix.ui.settings.bedrock_combat",
                                "Bedrock combat"),
                        Component.translatableWithFallback(
                                "talrorix.ui.settings.bedrock_combat.tooltip",
                                "Bedrock combat rules: no attack cooldown, Bedrock reach and breaking times, shields raised by sneaking."),
                        cfg.bedrockCombat, true, v -> cfg.bedrockCombat = v));
        // Shield on use sits in the parity section but passes parity false, so turning it off
        // neither shows the red risk text nor changes the note.
        list.addSmall(toggle(
                        Component.translatableWithFallback("talrorix.ui.settings.click_rate_limit",
                                "Click limit"),
                        Component.translatableWithFallback(
                                "talrorix.ui.settings.click_rate_limit.tooltip",
                                "Sends at most one click per game tick and caps clicks per second (below), so anticheats never see Java's catch-up after a lag spike as an autoclicker."),
                        cfg.clickRateLimit, true, v -> cfg.clickRateLimit = v),
                toggle(
                        Component.translatableWithFallback("talrorix.ui.settings.shield_on_use",
                                "Shield on use"),
                        Component.translatableWithFallback(
                                "talrorix.ui.settings.shield_on_use.tooltip",
                                "Holding use with a shield sneaks for you, which is how Bedrock raises a shield. Off: block by sneaking only."),
                        cfg.rightClickShieldBlock, false, v -> cfg.rightClickShieldBlock = v));
        // Built from the CPS range constants and the current config value, and labelled through
        // cpsLabel, so values above CPS_SAFE turn gold as the slider moves.
        IntSlider cps = new IntSlider(150, CPS_MIN, CPS_MAX, cfg.clickCpsLimit,
                TalrorixSettingsScreen::cpsLabel, v -> cfg.clickCpsLimit = v);
        cps.setTooltip(Tooltip.create(Component.translatableWithFallback(
                "talrorix.ui.settings.click_cps.tooltip",
                "Most clicks per second sent to Bedrock servers. 10 keeps the strictest common anticheat (12 per second) quiet with normal network jitter; above 12 risks autoclicker flags.")));
        // Labelled through burstLabel, so any value above BURST_SAFE, which is already the minimum
        // of 2, is drawn in gold.
        IntSlider burst = new IntSlider(150, BURST_MIN, BURST_MAX, cfg.movementTickBurst,
                TalrorixSettingsScreen::burstLabel, v -> cfg.movementTickBurst = v);
        burst.setTooltip(Tooltip.create(Component.translatableWithFallback(
                "talrorix.ui.settings.tick_burst.tooltip",
                "After a lag spike Java runs the game ticks it missed back to back, and a Bedrock server sees a burst of movement it corrects or flags. Talrorix starts at most this many ticks within 50 ms and skips the rest. 2 is the default and the lowest (1 would skip ticks even with no lag); 10 is Java's own catch-up.")));
        // Placing the two sliders on one row keeps them directly under the click limit toggle that
        // the CPS cap belongs to.
        list.addSmall(cps, burst);
        // Must be assigned before the user can press any parity toggle, because those handlers
        // skip the refresh while this field is still null. Its width of 310 spans two 150-wide
        // columns plus the gap between them.
        this.parityNote = new CenteredLabel(310, 20, parityNoteText(), 0xFFA0A0A0);
        list.addBig(this.parityNote);

        // Inserted here so the pack section appears between the parity rows and the interface
        // rows.
        addPackOptions(cfg);

        list.addHeader(Component.translatableWithFallback(
                "talrorix.ui.settings.section.interface", "Interface"));

        list.addSmall(toggle(
                        Component.translatableWithFallback("talrorix.ui.settings.server_badge",
                                "Server badge"),
                        Component.translatableWithFallback(
                                "talrorix.ui.settings.server_badge.tooltip",
                                "Marks Bedrock servers in the server list with a small \"Bedrock\" badge."),
                        cfg.showServerBadge, false, v -> cfg.showServerBadge = v),
                toggle(
                        Component.translatableWithFallback("talrorix.ui.settings.lan_discovery",
                                "Bedrock LAN worlds"),
                        Component.translatableWithFallback(
                                "talrorix.ui.settings.lan_discovery.tooltip",
                                "Looks for Bedrock worlds and servers on your local network while the server list is open."),
                        cfg.lanDiscovery, false, v -> cfg.lanDiscovery = v));
        list.addSmall(toggle(
                        Component.translatableWithFallback("talrorix.ui.settings.detect_bedrock",
                                "Find Bedrock servers"),
                        Component.translatableWithFallback(
                                "talrorix.ui.settings.detect_bedrock.tooltip",
                                "When a Java server in your list or in Direct Connection does not answer, Talrorix asks once whether it is a Bedrock server, and joins it as Bedrock if it is. Servers whose edition you picked yourself are left alone."),
                        cfg.detectBedrockServers, false,
                        v -> cfg.detectBedrockServers = v),
                toggle(
                        Component.translatableWithFallback("talrorix.ui.settings.debug_overlay",
                                "Debug overlay"),
                        Component.translatableWithFallback(
                                "talrorix.ui.settings.debug_overlay.tooltip",
                                "Adds Talrorix's lines to the F3 screen on Bedrock servers: codec, transport, round trip, account and packet counters."),
                        cfg.debugOverlay, false, v -> cfg.debugOverlay = v));
        list.addSmall(toggle(
                        Component.translatableWithFallback("talrorix.ui.settings.friends_tab",
                                "Friends tab"),
                        Component.translatableWithFallback(
                                "talrorix.ui.settings.friends_tab.tooltip",
                                "Shows Servers and Friends tabs in Multiplayer. The Friends tab lists your Xbox friends and lets you join the Bedrock worlds they are playing in, using your Microsoft account. Applies the next time you open Multiplayer."),
                        cfg.friendsTab, false, v -> cfg.friendsTab = v),
                toggle(
                        Component.translatableWithFallback("talrorix.ui.settings.featured_servers",
                                "Featured servers"),
                        Component.translatableWithFallback(
                                "talrorix.ui.settings.featured_servers.tooltip",
                                "Pins Bedrock's featured servers, and Mineplex, at the top of the Servers tab, as Bedrock does. They can be joined and copied to your own list, but not edited, moved or deleted."),
                        cfg.featuredServers, false, v -> cfg.featuredServers = v));

        // From here on, the widgets write exact physics constants or formula choices, each a
        // choice between two values.
        list.addHeader(Component.translatableWithFallback(
                "talrorix.ui.settings.section.advanced", "Advanced movement (testing)"));
        // Each movement choice has two values; any other config value is shown as the first one.
        CycleButton<Float> stepHeight = CycleButton.builder(
                        v -> Component.literal(v == 0.5625f ? "0.5625 (oomph)" : v + " (Boar)"),
                        cfg.movementStepHeight == 0.5625f ? 0.5625f : 0.6f)
                .withValues(0.6f, 0.5625f)
                .withTooltip(v -> Tooltip.create(Component.translatableWithFallback(
                        "talrorix.ui.settings.step_height.tooltip",
                        "How high Bedrock physics lets you step up. Keep 0.6 unless you are comparing against a strict server.")))
                .create(0, 0, 150, 20,
                        Component.translatableWithFallback("talrorix.ui.settings.step_height", "Step height"),
                        (btn, v) -> cfg.movementStepHeight = v);
        // A config value other than 0.4 is shown as 0.3, but the config keeps that odd value until
        // the user actually cycles this button, because the setter runs only on a click.
        CycleButton<Float> waterShrink = CycleButton.builder(
                        v -> Component.literal(v == 0.4f ? "0.4 (VFP-Bedrock)" : v + " (Boar)"),
                        cfg.movementWaterBoxShrink == 0.4f ? 0.4f : 0.3f)
                .withValues(0.3f, 0.4f)
                .withTooltip(v -> Tooltip.create(Component.translatableWithFallback(
                        "talrorix.ui.settings.water_shrink.tooltip",
                        "How far the box that decides whether you touch water is shrunk at each end. Keep 0.3 unless testing.")))
                .create(0, 0, 150, 20,
                        Component.translatableWithFallback("talrorix.ui.settings.water_shrink", "Water box"),
                        (btn, v) -> cfg.movementWaterBoxShrink = v);
        list.addSmall(stepHeight, waterShrink);
        // booleanBuilder takes the label for true first and the label for false second, so true
        // shows the first literal.
        CycleButton<Boolean> bedBounce = CycleButton.booleanBuilder(
                        Component.literal("oomph"), Component.literal("Boar"), cfg.movementOomphBedBounce)
                .withTooltip(v -> Tooltip.create(Component.translatableWithFallback(
                        "talrorix.ui.settings.bed_bounce.tooltip",
                        "Which bed bounce formula Bedrock physics uses. Boar's is the default.")))
                .create(0, 0, 150, 20,
                        Component.translatableWithFallback("talrorix.ui.settings.bed_bounce", "Bed bounce"),
                        (btn, v) -> cfg.movementOomphBedBounce = v);
        // True (the first label, "Moves") means the player keeps moving on the tick a teleport
        // lands, and false means the player stays at the target.
        CycleButton<Boolean> teleportTick = CycleButton.booleanBuilder(
                        Component.literal("Moves"), Component.literal("Stays"), cfg.movementTeleportTickMoves)
                .withTooltip(v -> Tooltip.create(Component.translatableWithFallback(
                        "talrorix.ui.settings.teleport_tick.tooltip",
                        "What Bedrock physics does on the tick a server teleport lands while you move: stay at the target (BDS, Boar and oomph; the default) or move on from it.")))
                .create(0, 0, 150, 20,
                        Component.translatableWithFallback("talrorix.ui.settings.teleport_tick", "Teleport tick"),
                        (btn, v) -> cfg.movementTeleportTickMoves = v);
        list.addSmall(bedBounce, teleportTick);
        // True applies knockback at the server's stamped tick, and false applies it as soon as it
        // arrives.
        CycleButton<Boolean> knockbackByTick = CycleButton.booleanBuilder(
                        Component.literal("By tick"), Component.literal("On arrival"), cfg.movementKnockbackByTick)
                .withTooltip(v -> Tooltip.create(Component.translatableWithFallback(
                        "talrorix.ui.settings.knockback_tick.tooltip",
                        "When Bedrock physics applies server knockback: rewound to the tick the server stamped it with, like corrections (the default), or as soon as it arrives.")))
                .create(0, 0, 150, 20,
                        Component.translatableWithFallback("talrorix.ui.settings.knockback_tick", "Knockback"),
                        (btn, v) -> cfg.movementKnockbackByTick = v);
        // Built by a static helper that takes the config as an argument, so it does not depend on
        // this screen's fields.
        CycleButton<Boolean> sprintStart = sprintStartButton(cfg);
        list.addSmall(knockbackByTick, sprintStart);
    }

    /**
     * The sprint-start toggle: whether a sprint pressed while standing still starts
     * at once or once you move ({@code movementSprintAtOnce}).
     */
    static CycleButton<Boolean> sprintStartButton(TalrorixConfig cfg) {
        // True shows the at-once label, and false shows the once-moving label.
        return CycleButton.booleanBuilder(
                        Component.literal("At once (Boar)"), Component.literal("Once moving"), cfg.movementSprintAtOnce)
                .withTooltip(v -> Tooltip.create(Component.translatableWithFallback(
                        "talrorix.ui.settings.sprint_start.tooltip",
                        "When you press sprint while standing still: the sprint starts once you move (the default; a strict Bedrock server corrects a sprint from a standstill), or at once, as Boar does.")))
                .create(0, 0, 150, 20,
                        Component.translatableWithFallback("talrorix.ui.settings.sprint_start", "Sprint start"),
                        (btn, v) -> cfg.movementSprintAtOnce = v);
    }

    /** The CPS row's label, with the value in gold past CPS_SAFE. */
    static Component cpsLabel(int cps) {
        // A fresh literal is made on each call, so adding the gold style here cannot tint any
        // other label.
        MutableComponent value = Component.literal(Integer.toString(cps));
        // Strictly greater than, so exactly 12 stays uncoloured and 13 turns gold.
        if (cps > CPS_SAFE) {
            value.withStyle(ChatFormatting.GOLD);
        }
        return Component.translatableWithFallback(
                "talrorix.ui.settings.click_cps", "Clicks per second: %s", value);
    }

    /** The burst row's label, with the value in gold past BURST_SAFE. */
    static Component burstLabel(int ticks) {
        // Same pattern as cpsLabel: only the number is coloured, never the surrounding text.
        MutableComponent value = Component.literal(Integer.toString(ticks));
        if (ticks > BURST_SAFE) {
            value.withStyle(ChatFormatting.GOLD);
        }
        return Component.translatableWithFallback(
                "talrorix.ui.settings.tick_burst", "Catch-up ticks: %s", value);
    }

    /** The server resource pack section: cache budget, cache clearing, text icons, models and textures. */
    private void addPackOptions(TalrorixConfig cfg) {
        // Every widget in this section still writes into the same cfg object, so the values are
        // saved along with the rest of the page.
        list.addHeader(Component.translatableWithFallback(
                "talrorix.ui.settings.section.packs", "Server resource packs"));

        // The starting value is always in the cycle list, because cacheChoices adds the current
        // budget whenever it is not one of the presets.
        CycleButton<Long> cacheLimit = CycleButton.builder(
                        TalrorixSettingsScreen::cacheLimitLabel, cfg.packCacheMegabytes)
                .withValues(cacheChoices(cfg.packCacheMegabytes))
                .withTooltip(v -> Tooltip.create(Component.translatableWithFallback(
                        "talrorix.ui.settings.pack_cache.tooltip",
                        "Disk space kept for Bedrock server packs, so rejoining a server does not download them again. The least recently used packs are deleted first. Off downloads them on every join.")))
                .create(0, 0, 150, 20,
                        Component.translatableWithFallback(
                                "talrorix.ui.settings.pack_cache", "Pack cache"),
                        (btn, v) -> cfg.packCacheMegabytes = v);
        // Stays inactive until the cache has been measured.
        this.clearCacheButton = Button.builder(clearCacheLabel(-1L), b -> clearPackCache())
                .tooltip(Tooltip.create(Component.translatableWithFallback(
                        "talrorix.ui.settings.clear_cache.tooltip",
                        "Deletes every downloaded Bedrock server pack and the vanilla Bedrock models and textures they use. Servers send their packs again on the next join.")))
                .width(150).build();
        // Kept inactive until showCacheSize has a result, so a click cannot start a wipe before
        // the size is known.
        this.clearCacheButton.active = false;
        // The budget cycle and the clear button share one row, next to each other.
        list.addSmall(cacheLimit, this.clearCacheButton);

        // glyphChoices always contains the current scale, so the builder's starting value is one
        // of its values.
        CycleButton<Float> glyphScale = CycleButton.builder(
                        TalrorixSettingsScreen::glyphScaleLabel, cfg.packGlyphScale)
                .withValues(glyphChoices(cfg.packGlyphScale))
                .withTooltip(v -> Tooltip.create(Component.translatableWithFallback(
                        "talrorix.ui.settings.glyph_scale.tooltip",
                        "Size of the icons servers put in text (chat, titles, forms, scoreboards) through their packs. 100% fits a standard icon to the line of text. Applies from the next join.")))
                .create(0, 0, 150, 20,
                        Component.translatableWithFallback(
                                "talrorix.ui.settings.glyph_scale", "Text icon size"),
                        (btn, v) -> cfg.packGlyphScale = v);
        // The custom models toggle shares the row with the glyph scale.
        list.addSmall(glyphScale, toggle(
                Component.translatableWithFallback(
                        "talrorix.ui.settings.custom_models", "Custom models"),
                Component.translatableWithFallback(
                        "talrorix.ui.settings.custom_models.tooltip",
                        "Draws custom mobs and custom player skin shapes from the server's packs. Off draws them with vanilla models instead."),
                cfg.packCustomModels, false, v -> cfg.packCustomModels = v));
        // The texture toggle sits alone, because the null partner leaves the right column empty.
        list.addSmall(toggle(
                        Component.translatableWithFallback(
                                "talrorix.ui.settings.texture_overrides", "Server textures"),
                        Component.translatableWithFallback(
                                "talrorix.ui.settings.texture_overrides.tooltip",
                                "Shows the server's own textures for vanilla blocks and items, like a Bedrock player sees them. Applies from the next join."),
                        cfg.packTextureOverrides, false, v -> cfg.packTextureOverrides = v),
                null);
        // Called last, after clearCacheButton is assigned, because showCacheSize has nothing to
        // relabel until the button exists.
        measurePackCache();
    }

    /**
     * Measures the pack cache and the samples directory off-thread, then shows the
     * total on the clear button.
     */
    private void measurePackCache() {
        // The two sizes are added on an IO pool thread so disk walking never stalls rendering. If
        // either call throws, the future completes with that exception, and bytes arrives as null.
        CompletableFuture.supplyAsync(
                        () -> PackCache.get().totalBytes()
                                + PackCacheFiles.size(
                                        PackCacheFiles.samplesDir()),
                        Util.ioPool())
                .whenComplete((bytes, e) -> this.minecraft.execute(
                        () -> showCacheSize(bytes, e)));
    }

    /**
     * bytes is a boxed Long that is null whenever e is set, which is why the error branch must
     * come before any use of bytes.
     */
    private void showCacheSize(Long bytes, Throwable e) {
        if (this.clearCacheButton == null) {
            return;
        }
        // On failure the label falls back to the plain wording, and the button is enabled so the
        // user can still try clearing.
        if (e != null) {
            Talrorix.LOG.debug("Could not measure the pack cache: {}", e.toString());
            this.clearCacheButton.setMessage(clearCacheLabel(-1L));
            this.clearCacheButton.active = true;
            return;
        }
        // A measured zero gives the "Cache Empty" label and a disabled button, while any positive
        // size enables it.
        this.clearCacheButton.setMessage(clearCacheLabel(bytes));
        this.clearCacheButton.active = bytes > 0L;
    }

    /** Wipes the on-disk cache off-thread, then measures it again. */
    private void clearPackCache() {
        // Disabled immediately, so repeated clicks cannot queue overlapping wipes while one is
        // still running.
        this.clearCacheButton.active = false;
        CompletableFuture.runAsync(() -> {
                    // If clear() throws, the samples directory delete in the same lambda is
                    // skipped, and the failure reaches whenComplete as e.
                    PackCache.get().clear();
                    PackCacheFiles.delete(
                            PackCacheFiles.samplesDir());
                }, Util.ioPool())
                .whenComplete((ignored, e) -> {
                    // The cache is measured again after both success and failure, so the label
                    // shows whatever is actually left on disk.
                    if (e != null) {
                        Talrorix.LOG.warn("Could not clear the Bedrock pack cache", e);
                    } else {
                        // The counter is bumped only when both deletions finished without an
                        // exception.
                        DebugStats.inc("frontend.packCacheCleared");
                    }
                    // Runs on whichever thread completed the wipe; measurePackCache itself moves
                    // its UI update onto the client thread.
                    measurePackCache();
                });
    }

    /** The clear button's label: what clearing would free, that the cache is empty, or just "Clear Cache" when unknown. */
    static Component clearCacheLabel(long bytes) {
        // The zero check comes first; negative values, such as the -1 used before and after a
        // failed measurement, mean the size is unknown.
        if (bytes == 0L) {
            return Component.translatableWithFallback(
                    "talrorix.ui.settings.clear_cache.empty", "Cache Empty");
        }
        if (bytes < 0L) {
            return Component.translatableWithFallback(
                    "talrorix.ui.settings.clear_cache.unknown", "Clear Cache");
        }
        return Component.translatableWithFallback(
                "talrorix.ui.settings.clear_cache", "Clear Cache (%s)", sizeText(bytes));
    }

    /** A size in KB, MB or GB, with one decimal for GB. */
    static String sizeText(long bytes) {
        // Below 1 MiB the size rounds up to whole KB, so 1536 bytes gives (1536 + 1023) >> 10 = 2
        // KB.
        if (bytes < 1024L * 1024L) {
            // For any positive byte count the round-up already yields at least 1, so the max only
            // matters for zero or negative input.
            return Math.max(1L, (bytes + 1023L) >> 10) + " KB";
        }
        // Between 1 MiB and 1 GiB the size rounds half up to whole MB. For example, 1.5 MiB is
        // (1572864 + 524288) >> 20 = 2 MB, and a size just under 1 GiB shows as 1024 MB.
        if (bytes < 1024L * 1024L * 1024L) {
            return ((bytes + 512L * 1024L) >> 20) + " MB";
        }
        // Locale.ROOT keeps the decimal point a dot whatever the user's locale, so 1.5 GiB always
        // prints as "1.5 GB".
        return String.format(Locale.ROOT, "%.1f GB", bytes / (1024.0 * 1024.0 * 1024.0));
    }

    /**
     * Budget presets, with the config's current value merged in so a hand-edited
     * config reads honestly until the moment the user cycles it.
     */
    static List<Long> cacheChoices(long current) {
        // The presets are in megabytes and already sorted ascending, and 0 stands for off.
        List<Long> choices = new ArrayList<>(List.of(0L, 512L, 1024L, 2048L, 4096L, 8192L));
        // contains stops a preset from appearing twice. An odd value is inserted in order, so 3000
        // gives 0, 512, 1024, 2048, 3000, 4096, 8192.
        if (!choices.contains(current)) {
            choices.add(current);
            choices.sort(null);
        }
        return choices;
    }

    /** Off reads as "off", a size reads as the budget it is. */
    static Component cacheLimitLabel(long megabytes) {
        // Any value of zero or below reads as off, including a negative value inserted by
        // cacheChoices.
        if (megabytes <= 0L) {
            return CommonComponents.OPTION_OFF;
        }
        // Shifting left by 20 turns megabytes into bytes for sizeText, so 512 reads "512 MB" and
        // 1024 reads "1.0 GB".
        return Component.literal(sizeText(megabytes << 20));
    }

    /**
     * The text icon scale stops, with the config's current value merged in so a
     * hand-edited config reads honestly.
     */
    static List<Float> glyphChoices(float current) {
        List<Float> choices = new ArrayList<>(
                List.of(0.25f, 0.375f, 0.5f, 0.75f, 1.0f));
        // Float.contains compares with equals. An unlisted value such as 0.6 is placed between 0.5
        // and 0.75 after the natural-order sort.
        if (!choices.contains(current)) {
            choices.add(current);
            choices.sort(null);
        }
        return choices;
    }

    /** Percent of a standard icon's size, so the number a moving slider shows means something. */
    static Component glyphScaleLabel(float scale) {
        // Divides by 0.5 because that scale is the 100% point: 0.25 shows 50%, 0.375 shows 75%,
        // and 1.0 shows 200%.
        return Component.literal(Math.round(scale / 0.5F * 100F) + "%");
    }

    @Override
    protected void addFooter() {
        // The footer's horizontal row holds two 150-wide buttons, 8 pixels apart.
        LinearLayout footer = this.layout.addToFooter(LinearLayout.horizontal().spacing(8));
        footer.addChild(Button.builder(
                        Component.translatableWithFallback("talrorix.ui.settings.reset", "Reset to Defaults"),
                        btn -> {
                            // A fresh config supplies every default, and then the dismissed
                            // multiplayer hint is copied over so a reset does not bring that hint
                            // back.
                            TalrorixConfig defaults = new TalrorixConfig();
                            defaults.multiplayerHintDismissed =
                                    TalrorixConfig.get().multiplayerHintDismissed;
                            // After apply, the current widgets still point at the old cfg object,
                            // so the screen is rebuilt to read the new values.
                            TalrorixConfig.apply(defaults);
                            // The new screen is given the original parent rather than this screen,
                            // so Done on it returns where the user came from.
                            this.minecraft.gui.setScreen(new TalrorixSettingsScreen(this.lastScreen));
                        })
                .width(150).build());
        // Done goes through onClose, which the base class uses to return to lastScreen.
        footer.addChild(Button.builder(CommonComponents.GUI_DONE, btn -> this.onClose())
                .width(150).build());
    }

    @Override
    public void added() {
        // Registering here and unregistering in removed() keeps exactly one listener per visible
        // instance.
        super.added();
        AccountManager.addListener(this.accountListener);
        // Refreshes the label each time the screen is added, covering changes made while another
        // screen, such as the accounts page, was open.
        updateAccountsButton();
    }

    @Override
    public void removed() {
        super.removed();
        // Unregistering stops account changes from relabelling a button that is no longer shown.
        AccountManager.removeListener(this.accountListener);
        // The only write to disk on this page; every widget before this changed only the in-memory
        // config.
        TalrorixConfig.save();
    }

    /** Keeps the button naming whoever is currently selected and saying when they need attention. */
    private void updateAccountsButton() {
        // The listener can fire before addOptions has created the button, in which case there is
        // nothing to relabel yet.
        if (this.accountsButton != null) {
            this.accountsButton.setMessage(accountsLabel());
        }
    }

    /** A boolean config field cycled between on and off; parity toggles show off in red and warn in the tooltip. */
    private CycleButton<Boolean> toggle(Component name, Component tooltip, boolean initial,
                                        boolean parity, Consumer<Boolean> setter) {
        // Only a parity toggle copies OPTION_OFF before styling it red, which leaves the shared
        // constant unstyled.
        Function<Boolean, Component> label = parity
                ? (on -> on ? CommonComponents.OPTION_ON
                : CommonComponents.OPTION_OFF.copy().withStyle(ChatFormatting.RED))
                : on -> on ? CommonComponents.OPTION_ON : CommonComponents.OPTION_OFF;
        // The values are listed as TRUE then FALSE, so clicking alternates between on and off
        // regardless of which one the toggle starts on.
        return CycleButton.builder(label, initial)
                .withValues(Boolean.TRUE, Boolean.FALSE)
                .withTooltip(on -> Tooltip.create(
                        parity && !on
                                ? Component.empty().append(tooltip).append("\n\n")
                                .append(RISK.copy().withStyle(ChatFormatting.RED))
                                : tooltip))
                .create(0, 0, 150, 20, name, (btn, on) -> {
                    // The setter must run before the note is rebuilt, because parityNoteText reads
                    // the config again rather than using the new value passed in.
                    setter.accept(on);
                    if (parity && this.parityNote != null) {
                        this.parityNote.setMessage(parityNoteText());
                    }
                });
    }

    private static Component parityNoteText() {
        TalrorixConfig c = TalrorixConfig.get();
        // Only physics, combat and click limit count; one of them being off is enough for the gold
        // warning.
        boolean allOn = c.bedrockPhysics && c.bedrockCombat && c.clickRateLimit;
        return allOn
                ? Component.translatableWithFallback("talrorix.ui.settings.parity.ok",
                        "You move, fight and click like a Bedrock client.")
                .withStyle(ChatFormatting.GRAY)
                : Component.translatableWithFallback("talrorix.ui.settings.parity.warning",
                        "Some parity switches are off: Bedrock anticheats may flag or kick you.")
                .withStyle(ChatFormatting.GOLD);
    }

    /** The button names who is selected and whether they still work. */
    private static Component accountsLabel() {
        // With no selection the button shows a generic label, with no name and no status.
        Account selected = AccountManager.selected();
        if (selected == null) {
            return Component.translatableWithFallback(
                    "talrorix.ui.settings.accounts.none", "Bedrock Accounts...");
        }
        // Only a Microsoft account carries a status; any other account type passes null, which
        // gives the plain label.
        return accountsLabel(selected.displayName(),
                selected instanceof MicrosoftAccount ms ? ms.status() : null);
    }

    /** The accounts label from the active name and its Microsoft status. */
    static Component accountsLabel(String name, MicrosoftAccount.Status status) {
        // NEEDS_SIGN_IN is drawn in gold and ERROR in red; any other status, or null, gives the
        // uncoloured label.
        if (status == MicrosoftAccount.Status.NEEDS_SIGN_IN) {
            return Component.translatableWithFallback(
                    "talrorix.ui.settings.accounts.sign_in",
                    "Bedrock Accounts: %s (sign in again)", name)
                    .withStyle(ChatFormatting.GOLD);
        }
        if (status == MicrosoftAccount.Status.ERROR) {
            return Component.translatableWithFallback(
                    "talrorix.ui.settings.accounts.error",
                    "Bedrock Accounts: %s (sign-in problem)", name)
                    .withStyle(ChatFormatting.RED);
        }
        return Component.translatableWithFallback(
                "talrorix.ui.settings.accounts", "Bedrock Accounts: %s", name);
    }

    /** The chat transport cycle's label. */
    static Component chatTransportLabel(TalrorixConfig.ChatTransport t) {
        // The switch would throw on a null value; addOptions maps an unset config value to AUTO
        // before this is ever called.
        return switch (t) {
            case AUTO -> Component.translatableWithFallback("talrorix.ui.chat_transport.auto", "Auto");
            case TEXT -> Component.translatableWithFallback("talrorix.ui.chat_transport.text", "Text");
            case CHAT_PACKET -> Component.translatableWithFallback(
                    "talrorix.ui.chat_transport.chat_packet", "Chat packet");
        };
    }

    /** The tooltip: what it is, then what the chosen mode actually does. */
    private static Component chatTransportTooltip(TalrorixConfig.ChatTransport t) {
        Component what = Component.translatableWithFallback(
                "talrorix.ui.settings.chat_transport.tooltip",
                "How your chat messages are sent to 1.26.70 and newer servers (older ones always get Text). Applies from the next join.");
        // The mode-specific text follows the general explanation, after a blank line.
        Component value = switch (t) {
            case AUTO -> Component.translatableWithFallback(
                    "talrorix.ui.chat_transport.auto.tooltip",
                    "Follows the server, and switches to Text if it refuses a chat packet.");
            case TEXT -> Component.translatableWithFallback(
                    "talrorix.ui.chat_transport.text.tooltip",
                    "Always the Text packet, as before 1.26.70.");
            case CHAT_PACKET -> Component.translatableWithFallback(
                    "talrorix.ui.chat_transport.chat_packet.tooltip",
                    "Always an unsigned chat packet.");
        };
        return Component.empty().append(what).append("\n\n").append(value);
    }

    /**
     * Gives the label shown on the transport cycle for each enum value.
     */
    static Component transportLabel(Transport transport) {
        return switch (transport) {
            case AUTO -> Component.translatableWithFallback("talrorix.ui.transport.auto", "Auto");
            case RAKNET -> Component.translatableWithFallback("talrorix.ui.transport.raknet", "RakNet");
            case NETHERNET -> Component.translatableWithFallback(
                    "talrorix.ui.transport.nethernet", "NetherNet");
        };
    }

    /** What each transport means, so "Auto" is not an unexplained word. */
    private static Component transportTooltip(Transport transport) {
        // copy() gives each branch a fresh mutable component, so the shared translatable constant
        // is never touched by later styling.
        return (switch (transport) {
            case AUTO -> Component.translatableWithFallback(
                    "talrorix.ui.transport.auto.tooltip",
                    "Uses NetherNet when the server offers it, like current Bedrock clients, and RakNet otherwise.").copy();
            case RAKNET -> Component.translatableWithFallback(
                    "talrorix.ui.transport.raknet.tooltip",
                    "Always RakNet (UDP). Most networks and Geyser servers accept it.").copy();
            case NETHERNET -> Component.translatableWithFallback(
                    "talrorix.ui.transport.nethernet.tooltip",
                    "Always NetherNet (WebRTC), the only transport retail clients use since 1.26.60. Servers without it cannot be joined.").copy();
        });
    }
}
