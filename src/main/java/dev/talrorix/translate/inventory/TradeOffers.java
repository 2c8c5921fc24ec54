package dev.talrorix.translate.inventory;

import dev.talrorix.debug.DebugStats;
import dev.talrorix.translate.chat.BedrockText;
import dev.talrorix.translate.entity.EntityTracker;
import dev.talrorix.translate.entity.TrackedEntity;
import dev.talrorix.translate.item.ItemTranslator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.component.DataComponentExactPredicate;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.protocol.game.ClientboundMerchantOffersPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

import org.cloudburstmc.nbt.NbtMap;
import org.cloudburstmc.nbt.NbtType;
import org.cloudburstmc.protocol.bedrock.data.entity.EntityDataTypes;
import org.cloudburstmc.protocol.bedrock.data.inventory.ContainerSlotType;
import org.cloudburstmc.protocol.bedrock.data.inventory.ContainerType;
import org.cloudburstmc.protocol.bedrock.data.inventory.ItemData;
import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.action.CraftRecipeAction;
import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.action.CraftResultsDeprecatedAction;
import org.cloudburstmc.protocol.bedrock.packet.ContainerOpenPacket;
import org.cloudburstmc.protocol.bedrock.packet.UpdateTradePacket;

/**
 * Bedrock trade offers: {@code UpdateTrade} delivers the offer book, which is kept
 * on the open trade window and mirrored to the Java merchant screen. On a trade,
 * {@link #plan} picks the offer the payment slots satisfy (preferring the one the
 * player selected) and builds the craft request for it.
 */
final class TradeOffers {

    /** One merchant offer, Bedrock-native. */
    record Offer(int netId, ItemData buyA, ItemData buyB, ItemData sell, int uses, int maxUses, int traderExp) { }

    /** The latest offer book the server sent for the open trade window. */
    record Offers(List<Offer> offers, int tier, long trader, boolean newUi, boolean villager) { }

    private TradeOffers() {
    }

    // === Server → client ===

    static void onUpdateTrade(InventoryTracker t, UpdateTradePacket packet) {
        Offers parsed = parse(t, packet);
        // The container id arrives as a signed byte; masking maps it to 0..255 so it compares with
        // the stored window id.
        int windowId = packet.getContainerId() & 0xFF;
        OpenContainer open = t.open;
        // A window already closing does not take the book; it falls through and a fresh trade
        // window is opened instead.
        if (open != null && open.windowId == windowId && open.type == ContainerType.TRADE && !open.pendingClose) {
            open.trades = parsed; // refresh the standing window
            if (open.javaOpen) {
                sendOffers(t, open);
            } else {
                // The Java screen is not shown yet, so no offers are sent here; the open path runs
                // instead, now that the book is stored.
                Containers.tryFinishOpen(t);
            }
            return;
        }
        // No matching trade window is open: open one from the offers themselves
        // instead of dropping them.
        ContainerOpenPacket fake = new ContainerOpenPacket();
        // The cast round-trips because windowId is within 0..255.
        fake.setId((byte) windowId);
        fake.setType(ContainerType.TRADE);
        fake.setUniqueEntityId(packet.getTraderUniqueEntityId());
        Containers.onOpen(t, fake);
        // Only adopt the book if the open actually produced this window; otherwise the offers are
        // dropped.
        if (t.open != null && t.open.windowId == windowId) {
            t.open.trades = parsed;
            String name = packet.getDisplayName();
            if (name != null && !name.isEmpty()) {
                t.open.title = BedrockText.format(t.session, name);
            }
            Containers.tryFinishOpen(t);
        }
        // Counts only windows opened from a book; a refresh of a standing window returns above
        // without counting.
        DebugStats.inc("inventory.trades");
    }

    private static Offers parse(InventoryTracker t, UpdateTradePacket packet) {
        ArrayList<Offer> offers = new ArrayList<>();
        NbtMap book = packet.getOffers();
        if (book != null) {
            for (NbtMap recipe : book.getList("Recipes", NbtType.COMPOUND, List.of())) {
                ItemData buyA = item(t, recipe.getCompound("buyA", null));
                ItemData sell = item(t, recipe.getCompound("sell", null));
                // An offer without a pay or a result cannot be shown or executed, so it is
                // skipped.
                if (buyA == null || sell == null) {
                    continue;
                }
                ItemData buyB = item(t, recipe.getCompound("buyB", null));
                offers.add(new Offer(
                        recipe.getInt("netId", 0),
                        buyA,
                        buyB != null ? buyB : ItemData.AIR,
                        sell,
                        recipe.getInt("uses", 0),
                        recipe.getInt("maxUses", 1),
                        recipe.getInt("traderExp", 0)));
            }
        }
        // Villager vs wandering trader: resolved from the trader entity's bedrock
        // identifier, since a wandering trader has no villager level/xp to show.
        String traderId = "";
        // A negative id means the trader is not tracked; traderId then stays empty and the trader
        // counts as a villager.
        int javaId = t.session.state(EntityTracker.class).javaIdByUniqueId(packet.getTraderUniqueEntityId());
        if (javaId >= 0 && t.session.state(EntityTracker.class).bedrockIdentifier(javaId) != null) {
            traderId = t.session.state(EntityTracker.class).bedrockIdentifier(javaId);
        }
        boolean villager = !traderId.contains("wandering_trader");
        // The copy is immutable, so the stored book cannot change under a later trade.
        return new Offers(List.copyOf(offers), packet.getTradeTier(), packet.getTraderUniqueEntityId(), packet.isNewTradingUi(), villager);
    }

    private static ItemData item(InventoryTracker t, NbtMap stack) {
        // An empty compound is treated the same as a missing one.
        return stack == null || stack.isEmpty() ? null : ItemTranslator.itemFromNbt(t.session, stack);
    }

    /** Mirror the standing offer book to the Java player's trade GUI. */
    static void sendOffers(InventoryTracker t, OpenContainer open) {
        if (open.trades == null) {
            return;
        }
        MerchantOffers offers = new MerchantOffers();
        for (Offer o : open.trades.offers()) {
            ItemCost costA = cost(t, o.buyA());
            // Java takes the second cost as optional, so it is only present when the offer asks
            // for one.
            Optional<ItemCost> costB = ItemTranslator.isEmpty(o.buyB()) ? Optional.empty() : Optional.of(cost(t, o.buyB()));
            ItemStack result = t.localJava(o.sell());
            offers.add(new MerchantOffer(costA, costB, result, o.uses(), o.maxUses(), o.traderExp(), 0.0F, 0));
        }
        int traderXp = 0;
        TrackedEntity trader = t.session.state(EntityTracker.class).byUniqueId(open.trades.trader());
        if (trader != null) {
            traderXp = trader.getInt(EntityDataTypes.TRADE_EXPERIENCE, 0);
        }
        t.session.sendJava(new ClientboundMerchantOffersPacket(
                open.javaId, offers, open.trades.tier() + 1, traderXp, open.trades.villager(), open.trades.villager()));
    }

    private static ItemCost cost(InventoryTracker t, ItemData item) {
        ItemStack java = ItemTranslator.toJava(t.session, item);
        DataComponentExactPredicate comp = DataComponentExactPredicate.someOf(java.getComponents(),
                new DataComponentType[]{DataComponents.CUSTOM_DATA});
        // Only custom data has to match on the Java side. The count is raised to at least 1, so a
        // zero-count pay still makes a valid cost.
        return new ItemCost(java.typeHolder(), Math.max(1, item.getCount()), comp);
    }

    // === Client → server ===

    static void onSelect(InventoryTracker t, int tradeId) {
        if (t.open != null) {
            t.open.selectedTrade = tradeId;
        }
    }

    // === Crafting: a trade as a craft request over the ordinary request pipeline ===

    /**
     * Whether the payment slots already hold a pay that satisfies a standing
     * offer — returns the consumption plan, or null. The offer is the one the
     * player selected in the trade window when its inputs pay it; otherwise the
     * first offer the inputs pay.
     */
    static Workstations.CraftPlan plan(InventoryTracker t) {
        OpenContainer open = t.open;
        if (open == null || open.trades == null) {
            return null;
        }
        // UI slots 4 and 5 are the two payment slots of the trade window.
        ItemData a = t.item(BSlot.ui(4));
        ItemData b = t.item(BSlot.ui(5));
        List<Offer> offers = open.trades.offers();
        Offer chosen = null;
        // The selected index comes from the client, so it is bounds-checked before use.
        if (open.selectedTrade >= 0 && open.selectedTrade < offers.size()
                && pays(offers.get(open.selectedTrade), a, b)) {
            chosen = offers.get(open.selectedTrade);
        } else {
            for (Offer o : offers) {
                if (pays(o, a, b)) {
                    chosen = o;
                    break;
                }
            }
        }
        if (chosen == null) {
            return null;
        }
        Offer offer = chosen;
        // Executions are limited by both the stock and the stacked pay. For example, 20 in slot A
        // against a cost of 6, with 3 of 5 uses gone, gives min(3, 2) = 2.
        int times = Math.min(a.getCount() / Math.max(1, offer.buyA().getCount()), offer.maxUses() - offer.uses());
        if (!ItemTranslator.isEmpty(offer.buyB())) {
            times = Math.min(times, b.getCount() / Math.max(1, offer.buyB().getCount()));
        }
        boolean newUi = open.trades.newUi();
        List<Workstations.Consume> consumes = new ArrayList<>();
        // The newer trade UI addresses its payment slots with the TRADE2 slot types.
        consumes.add(new Workstations.Consume(new MenuLayout.Spec(BSlot.ui(4),
                newUi ? ContainerSlotType.TRADE2_INGREDIENT_1 : ContainerSlotType.TRADE_INGREDIENT_1,
                4, MenuLayout.Kind.INPUT), offer.buyA().getCount()));
        if (!ItemTranslator.isEmpty(offer.buyB())) {
            consumes.add(new Workstations.Consume(new MenuLayout.Spec(BSlot.ui(5),
                    newUi ? ContainerSlotType.TRADE2_INGREDIENT_2 : ContainerSlotType.TRADE_INGREDIENT_2,
                    5, MenuLayout.Kind.INPUT), offer.buyB().getCount()));
        }
        ItemData sell = offer.sell();
        return new Workstations.CraftPlan(
                sell,
                Math.max(1, times),
                n -> List.of(
                        new CraftRecipeAction(offer.netId(), n),
                        new CraftResultsDeprecatedAction(new ItemData[]{sell}, n)),
                consumes,
                Map.of(),
                new String[0],
                null);
    }

    /** Whether the placed payment items satisfy one execution of an offer. */
    private static boolean pays(Offer o, ItemData a, ItemData b) {
        if (o.uses() >= o.maxUses()) {
            return false; // sold out — it appears in the book but cannot be executed
        }
        // Slot A must hold the same item, at least as many as one execution costs.
        if (ItemTranslator.isEmpty(a) || !ItemTranslator.sameItem(a, o.buyA()) || a.getCount() < o.buyA().getCount()) {
            return false;
        }
        if (ItemTranslator.isEmpty(o.buyB())) {
            return true;
        }
        return !ItemTranslator.isEmpty(b) && ItemTranslator.sameItem(b, o.buyB())
                && b.getCount() >= o.buyB().getCount();
    }
}
