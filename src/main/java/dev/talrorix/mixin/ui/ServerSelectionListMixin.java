package dev.talrorix.mixin.ui;

import dev.talrorix.TalrorixConfig;
import dev.talrorix.ui.server.FeaturedSection;
import dev.talrorix.ui.server.FeaturedServerEntry;
import dev.talrorix.ui.server.FeaturedServers;
import dev.talrorix.ui.server.SectionHeading;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractSelectionList;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.navigation.ScreenDirection;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.multiplayer.ServerSelectionList;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** {@code ServerSelectionList.refreshEntries} rebuilds the row set, so it's the seam where the
 * featured section gets pinned above the user's servers. The add/remove logic itself lives in
 * {@link FeaturedSection}, shared with the own-entry mixin. */
@Mixin(ServerSelectionList.class)
public abstract class ServerSelectionListMixin extends ObjectSelectionList implements FeaturedSection.Host {

    @Shadow @Final private JoinMultiplayerScreen screen;
    @Shadow @Final private List<ServerSelectionList.OnlineServerEntry> onlineServers;

    /** Built once, on first use. */
    @Unique private List<FeaturedServerEntry> talrorix$featured;

    /** One instance per section, so the same header object is reused on every
     * {@code refreshEntries} call. */
    @Unique private final SectionHeading talrorix$featuredHeading = new SectionHeading(SectionHeading.FEATURED);
    /**
     * The same heading objects are passed to every refreshEntries call instead of new ones.
     */
    @Unique private final SectionHeading talrorix$ownHeading = new SectionHeading(SectionHeading.OWN);

    protected ServerSelectionListMixin(final Minecraft minecraft, final int width, final int height, final int y, final int itemHeight) {
        super(minecraft, width, height, y, itemHeight);
    }

    /** Before the entries are handed to the list, pin the featured servers (plus headers) at
     * the top, above the user's servers. */
    @ModifyVariable(
        method = "refreshEntries",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/screens/multiplayer/ServerSelectionList;replaceEntries(Ljava/util/Collection;)V")
    )
    private List<ServerSelectionList.Entry> talrorix$pinFeatured(List<ServerSelectionList.Entry> entries) {
        // Inserting at index 0 puts the featured rows and headings before every vanilla entry. The
        // last argument reports whether the user has any saved servers.
        entries.addAll(0, FeaturedSection.rows(
            talrorix$featuredHeading, talrorix$featured(), talrorix$ownHeading, !onlineServers.isEmpty()));
        return entries;
    }

    @Unique
    private List<FeaturedServerEntry> talrorix$featured() {
        // The list is built once per list instance. The featuredServers setting is read only here,
        // so changing it affects only lists created later.
        if (talrorix$featured == null) {
            var entries = new ArrayList<FeaturedServerEntry>();
            if (TalrorixConfig.get().featuredServers) {
                for (var server : FeaturedServers.list()) {
                    // entries.size() gives each featured entry its position: 0, 1, 2 and so on.
                    entries.add(new FeaturedServerEntry(this.screen, server, entries.size()));
                }
            }
            // The cached list is an unmodifiable copy.
            talrorix$featured = List.copyOf(entries);
        }
        return talrorix$featured;
    }

    /** Arrow navigation skips rows that aren't selectable, such as headers. */
    @Override
    protected AbstractSelectionList.@Nullable Entry nextEntry(final ScreenDirection direction) {
        // Arrow keys pass over every row that FeaturedSection.selectable rejects.
        return nextEntry(direction, FeaturedSection::selectable);
    }

    @Override
    public void talrorix$swapServers(final int first, final int second) {
        // first and second are indices into the user's servers, and the pinned rows come before
        // them. Example: with 3 pinned rows, swapping 0 and 1 swaps rows 3 and 4.
        final int pinned = FeaturedSection.leading(this.children());
        this.swap(first + pinned, second + pinned);
    }
}
