package dev.talrorix.translate.inventory;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BannerPattern;

import org.cloudburstmc.math.vector.Vector3i;
import org.cloudburstmc.nbt.NbtMap;
import org.cloudburstmc.protocol.bedrock.data.inventory.ContainerType;
import org.cloudburstmc.protocol.bedrock.data.inventory.EnchantOptionData;
import org.cloudburstmc.protocol.bedrock.packet.InventoryContentPacket;

/**
 * One open window: identity, layout, and container-specific UI state.
 */
final class OpenContainer {
    final int windowId;
    final ContainerType type;
    final Vector3i position;
    final long uniqueEntityId;
    final long openedTick;
    final boolean virtual;
    /** Session id for virtual windows. */
    final long virtualSessionId;

    /** Null until the window's layout is known. */
    MenuLayout layout;
    /** Window id on the Java side; starts as {@code windowId}. */
    int javaId;

    /** Whether the window is open on the Java side. */
    boolean javaOpen;

    /** A close is pending. */
    boolean pendingClose;
    boolean foreign;
    /** The first content packet has arrived. */
    boolean receivedContent;
    int contentSize;
    InventoryContentPacket pendingContent;

    /** Server-provided container title. */
    Component title;

    // container-specific state

    NbtMap blockEntity;
    boolean blockPresent;
    String anvilName; // anvil: rename text
    int anvilCost; // anvil: level cost
    /**
     * Starts as an immutable empty list, so it must be replaced, not added to.
     */
    List<EnchantOptionData> enchantOptions = List.of();
    /**
     * -1 until a recipe is selected.
     */
    int stonecutterSelection = -1;
    String stonecutterInput;
    /**
     * -1 until a pattern is selected; loomPatterns likewise starts as an immutable empty list.
     */
    int loomPatternIndex = -1;
    List<Holder<BannerPattern>> loomPatterns = List.of();
    String loomPatternCode;
    TradeOffers.Offers trades; // merchants
    /**
     * -1 until a trade is selected.
     */
    int selectedTrade = -1; // merchant trade selection
    int beaconPrimary;
    int beaconSecondary;

    OpenContainer(int windowId, ContainerType type, Vector3i position, long uniqueEntityId,
                  long openedTick, boolean virtual, long virtualSessionId) {
        this.windowId = windowId;
        this.type = type;
        this.position = position;
        this.uniqueEntityId = uniqueEntityId;
        this.openedTick = openedTick;
        this.virtual = virtual;
        this.virtualSessionId = virtualSessionId;
        this.javaId = windowId;
    }

    /** No layout yet, the window is not foreign and no close is pending. */
    boolean awaitingContent() {
        // Once any of these holds, the window is no longer waiting for its first layout.
        return layout == null && !foreign && !pendingClose;
    }
}
