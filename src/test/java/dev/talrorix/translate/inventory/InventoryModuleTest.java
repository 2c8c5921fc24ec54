/*
 * Exercises the inventory translation between a Bedrock server with server-authoritative
 * inventories and a Java client. The session mirrors Bedrock containers built from
 * ItemComponentPacket and InventoryContentPacket. Java clicks arrive as InventoryPayloads.Click
 * custom payloads that carry the 46 inventory-menu slots and the carried stack before and after.
 * Each click is compared with the mirror before it becomes an ItemStackRequest. Server responses
 * then set net ids and cursor contents or roll the prediction back with a resync, and repeated
 * stale net ids bring an inventory mismatch.
 */
package dev.talrorix.translate.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talrorix.TestSession;
import dev.talrorix.bridge.ClientPayloads;
import dev.talrorix.session.SessionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundSetCursorItemPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.cloudburstmc.math.vector.Vector3i;
import org.cloudburstmc.protocol.bedrock.data.definitions.ItemDefinition;
import org.cloudburstmc.protocol.bedrock.data.definitions.SimpleItemDefinition;
import org.cloudburstmc.protocol.bedrock.data.inventory.ContainerSlotType;
import org.cloudburstmc.protocol.bedrock.data.inventory.ContainerType;
import org.cloudburstmc.protocol.bedrock.data.inventory.CreativeItemCategory;
import org.cloudburstmc.protocol.bedrock.data.inventory.CreativeItemData;
import org.cloudburstmc.protocol.bedrock.data.inventory.CreativeItemGroup;
import org.cloudburstmc.protocol.bedrock.data.inventory.ItemData;
import org.cloudburstmc.protocol.bedrock.data.inventory.crafting.CraftingDataType;
import org.cloudburstmc.protocol.bedrock.data.inventory.crafting.recipe.ShapelessRecipeData;
import org.cloudburstmc.protocol.bedrock.data.inventory.descriptor.DefaultDescriptor;
import org.cloudburstmc.protocol.bedrock.data.inventory.descriptor.ItemDescriptorWithCount;
import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.ItemStackRequest;
import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.action.ConsumeAction;
import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.action.CraftRecipeAction;
import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.action.CraftResultsDeprecatedAction;
import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.action.ItemStackRequestAction;
import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.action.PlaceAction;
import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.action.TakeAction;
import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.response.ItemStackResponse;
import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.response.ItemStackResponseContainer;
import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.response.ItemStackResponseSlot;
import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.response.ItemStackResponseStatus;
import org.cloudburstmc.protocol.bedrock.data.inventory.transaction.InventoryTransactionType;
import org.cloudburstmc.protocol.bedrock.packet.ContainerClosePacket;
import org.cloudburstmc.protocol.bedrock.packet.ContainerOpenPacket;
import org.cloudburstmc.protocol.bedrock.packet.InventoryTransactionPacket;
import org.cloudburstmc.protocol.bedrock.packet.CraftingDataPacket;
import org.cloudburstmc.protocol.bedrock.packet.CreativeContentPacket;
import org.cloudburstmc.protocol.bedrock.packet.InventoryContentPacket;
import org.cloudburstmc.protocol.bedrock.packet.ItemComponentPacket;
import org.cloudburstmc.protocol.bedrock.packet.ItemStackRequestPacket;
import org.cloudburstmc.protocol.bedrock.packet.ItemStackResponsePacket;
import org.cloudburstmc.protocol.bedrock.packet.ServerboundCursorItemDragPacket;
import org.cloudburstmc.protocol.bedrock.packet.StartGamePacket;
import org.junit.jupiter.api.Test;

class InventoryModuleTest {

    /**
     * Each definition pairs an identifier with a numeric runtime id; all three go out in the item
     * table so that later contents resolve to Java items.
     */
    static final ItemDefinition STONE = new SimpleItemDefinition("minecraft:stone", 1, false);
    static final ItemDefinition PLANKS = new SimpleItemDefinition("minecraft:oak_planks", 5, false);
    static final ItemDefinition STICK = new SimpleItemDefinition("minecraft:stick", 320, false);
    /** Java slot of Bedrock hotbar slot 0 in the player's inventory menu. */
    static final int HOTBAR_0 = 36;

    /** A spawned player whose server sent the item table and inventories with stone x10 in hotbar slot 0. */
    private static TestSession withStone() {
        StartGamePacket start = new StartGamePacket();
        start.setRuntimeEntityId(7);
        // With server-authoritative inventories, Java clicks go out as item stack requests that
        // quote stack net ids.
        start.setInventoriesServerAuthoritative(true);
        TestSession t = TestSession.spawned(start);
        ItemComponentPacket items = new ItemComponentPacket();
        items.setItems(List.of(STONE, PLANKS, STICK));
        t.bedrock(items);
        // Container 0 with 36 slots: stone x10 with net id 11 lands in Bedrock slot 0, which the
        // tests read back at Java slot HOTBAR_0.
        t.bedrock(content(0, 36, item(STONE, 10, 11)));
        return t;
    }

    private static ItemData item(ItemDefinition def, int count, int netId) {
        // usingNetId makes the stack carry its net id, which later requests must quote back.
        return ItemData.builder().definition(def).count(count).usingNetId(true).netId(netId).build();
    }

    /** A container's content with {@code first} in slot 0 and air elsewhere. */
    private static InventoryContentPacket content(int containerId, int size, ItemData first) {
        // nCopies returns an unmodifiable list, so it is copied into an ArrayList before slot 0 is
        // set.
        List<ItemData> contents = new ArrayList<>(Collections.nCopies(size, ItemData.AIR));
        contents.set(0, first);
        InventoryContentPacket packet = new InventoryContentPacket();
        packet.setContainerId(containerId);
        packet.setContents(contents);
        return packet;
    }

    /** The stack the Java client was last given for a slot of the player's inventory menu. */
    private static ItemStack javaSlot(TestSession t, int slot) {
        // Takes the last matching set-slot packet for container 0; getLast throws if that slot was
        // never sent.
        return t.sentJava(ClientboundContainerSetSlotPacket.class).stream()
                .filter(p -> p.containerId() == 0 && p.slot() == slot).toList().getLast().itemStack();
    }

    /** The click as the Java client reports it: the 46 inventory-menu slots before and after. */
    private static InventoryPayloads.Click click(int slot, ItemStack inSlotBefore, ItemStack carriedBefore,
            ItemStack inSlotAfter, ItemStack carriedAfter) {
        // Both lists start from the same 46 empty slots, so before and after differ only at the
        // clicked slot.
        List<ItemStack> before = new ArrayList<>(Collections.nCopies(46, ItemStack.EMPTY));
        List<ItemStack> after = new ArrayList<>(before);
        before.set(slot, inSlotBefore);
        after.set(slot, inSlotAfter);
        // Origin CLICK in container 0, button 0, PICKUP: a plain left click in Java's click
        // encoding.
        return new InventoryPayloads.Click(InventoryPayloads.ClickOrigin.CLICK, 0, slot, 0, ContainerInput.PICKUP,
                before, after, carriedBefore, carriedAfter, ItemStack.EMPTY, ItemStack.EMPTY);
    }

    private static ItemStackResponsePacket response(ItemStackResponseStatus status, int requestId,
            ItemStackResponseContainer... containers) {
        ItemStackResponsePacket packet = new ItemStackResponsePacket();
        // One response entry with the given status and request id; an error response may pass no
        // containers at all.
        packet.getEntries().add(new ItemStackResponse(status, requestId, List.of(containers)));
        return packet;
    }

    private static ItemStackResponseContainer slot(ContainerSlotType type, int slot, int count, int netId) {
        // A single slot whose index fills both index fields, with the given count and net id and
        // empty name strings.
        return new ItemStackResponseContainer(type, List.of(
                new ItemStackResponseSlot(slot, slot, count, netId, "", "", 0)), null);
    }

    @Test
    void aBedrockContainerOpensAsAJavaScreenWithItsContents() {
        TestSession t = withStone();
        ContainerOpenPacket open = new ContainerOpenPacket();
        open.setId((byte) 5);
        open.setType(ContainerType.CONTAINER);
        open.setBlockPosition(Vector3i.from(3, 64, 3));
        open.setUniqueEntityId(-1);
        t.bedrock(open);
        // Opening alone sends no Java screen; the screen is sent once the container's content
        // arrives.
        assertTrue(t.sentJava(ClientboundOpenScreenPacket.class).isEmpty(), "waits for the content");

        // 27 slots with stone x3 in slot 0, the size expected to pick the 9x3 chest menu.
        t.bedrock(content(5, 27, item(STONE, 3, 12)));
        ClientboundOpenScreenPacket screen = t.sentJava(ClientboundOpenScreenPacket.class).getLast();
        assertSame(MenuType.GENERIC_9x3, screen.menuType());
        ClientboundContainerSetContentPacket shown = t.sentJava(ClientboundContainerSetContentPacket.class).getLast();
        assertEquals(screen.containerId(), shown.containerId());
        // 27 chest slots, then the player's 27 main slots and 9 hotbar slots.
        assertEquals(63, shown.items().size());
        assertSame(Items.STONE, shown.items().get(0).getItem());
        assertEquals(3, shown.items().get(0).getCount());
        assertTrue(shown.items().get(1).isEmpty());
        // Index 27 + 27 = 54 is the first hotbar slot, after the chest's and the main inventory's
        // 27 slots each.
        assertEquals(10, shown.items().get(27 + 27).getCount(), "hotbar slot 0 after the main inventory");
    }

    @Test
    void aJavaClickBecomesAnItemStackRequestAndTheResponseIsApplied() {
        TestSession t = withStone();
        // The stone comes from the set-slot packets produced by withStone's content.
        ItemStack stone = javaSlot(t, HOTBAR_0);
        assertEquals(10, stone.getCount());

        // Pick up the stack: a take from hotbar slot 0 to the cursor, referencing the stack's net id.
        t.java(new ServerboundCustomPayloadPacket(click(HOTBAR_0, stone, ItemStack.EMPTY, ItemStack.EMPTY, stone)));
        ItemStackRequest request = t.sentBedrock(ItemStackRequestPacket.class).getLast().getRequests().getFirst();
        // Picking up the whole stack is one take action carrying the count 10, Bedrock source slot
        // 0 and net id 11.
        TakeAction take = assertInstanceOf(TakeAction.class, request.getActions()[0]);
        assertEquals(1, request.getActions().length);
        assertEquals(10, take.getCount());
        assertEquals(0, take.getSource().getSlot());
        assertEquals(11, take.getSource().getStackNetworkId());
        assertEquals(ContainerSlotType.CURSOR, take.getDestination().getContainer());

        // The server accepts it and names the stack on the cursor 21.
        t.bedrock(response(ItemStackResponseStatus.OK, request.getRequestId(),
                slot(ContainerSlotType.HOTBAR, 0, 0, 0), slot(ContainerSlotType.CURSOR, 0, 10, 21)));
        // The cursor's new contents reach the Java client as its carried item.
        ItemStack carried = t.sentJava(ClientboundSetCursorItemPacket.class).getLast().contents();
        assertEquals(10, carried.getCount());

        // Putting it down in hotbar slot 1 places from the cursor under the server's new net id.
        t.java(new ServerboundCustomPayloadPacket(click(HOTBAR_0 + 1, ItemStack.EMPTY, carried, carried, ItemStack.EMPTY)));
        ItemStackRequest second = t.sentBedrock(ItemStackRequestPacket.class).getLast().getRequests().getFirst();
        PlaceAction place = assertInstanceOf(PlaceAction.class, second.getActions()[0]);
        // The place quotes 21, the id from the response, not the stone's original 11.
        assertEquals(21, place.getSource().getStackNetworkId());
        // Java slot HOTBAR_0 + 1 maps to Bedrock hotbar slot 1.
        assertEquals(1, place.getDestination().getSlot());
        assertEquals(10, place.getCount());
    }

    @Test
    void aRecipeMatchingTheCraftingGridShowsItsOutputAndTakingItCrafts() {
        TestSession t = withStone();
        CraftingDataPacket recipes = new CraftingDataPacket();
        recipes.getShapelessData().add(new ShapelessRecipeData(CraftingDataType.SHAPELESS, "sticks",
                List.of(new ItemDescriptorWithCount(new DefaultDescriptor(PLANKS, 0), 1)),
                List.of(item(STICK, 4, 0)), UUID.randomUUID(), "crafting_table", 0, 9));
        t.bedrock(recipes);

        // One plank in the first 2x2 crafting input (UI slot 28): output slot 0 shows four sticks.
        List<ItemData> ui = new ArrayList<>(Collections.nCopies(54, ItemData.AIR));
        ui.set(28, item(PLANKS, 1, 13));
        InventoryContentPacket grid = new InventoryContentPacket();
        grid.setContainerId(124);
        grid.setContents(ui);
        t.bedrock(grid);
        assertEquals(1, javaSlot(t, 1).getCount());
        // The server sent no output slot, so the four sticks come from matching the grid against
        // the shapeless recipe.
        ItemStack output = javaSlot(t, 0);
        assertSame(Items.STICK, output.getItem());
        assertEquals(4, output.getCount());

        // Taking the output crafts it: the recipe and its results, the plank used up, the sticks to the cursor.
        List<ItemStack> before = new ArrayList<>(Collections.nCopies(46, ItemStack.EMPTY));
        // Before the click the menu holds the output, the plank and the stone; after it only the
        // stone stays and the sticks are carried.
        before.set(0, output);
        before.set(1, javaSlot(t, 1));
        before.set(HOTBAR_0, javaSlot(t, HOTBAR_0));
        List<ItemStack> after = new ArrayList<>(Collections.nCopies(46, ItemStack.EMPTY));
        after.set(HOTBAR_0, before.get(HOTBAR_0));
        t.java(new ServerboundCustomPayloadPacket(new InventoryPayloads.Click(InventoryPayloads.ClickOrigin.CLICK,
                0, 0, 0, ContainerInput.PICKUP, before, after, ItemStack.EMPTY, output, ItemStack.EMPTY, ItemStack.EMPTY)));
        ItemStackRequestAction[] actions = t.sentBedrock(ItemStackRequestPacket.class).getLast()
                .getRequests().getFirst().getActions();
        // A craft takes four actions in this order: craft the recipe, state its results, consume
        // the input, and take the output.
        assertEquals(4, actions.length);
        assertEquals(9, assertInstanceOf(CraftRecipeAction.class, actions[0]).getRecipeNetworkId());
        assertInstanceOf(CraftResultsDeprecatedAction.class, actions[1]);
        ConsumeAction consume = assertInstanceOf(ConsumeAction.class, actions[2]);
        // The plank is consumed from its Bedrock UI slot 28, not from Java slot 1.
        assertEquals(28, consume.getSource().getSlot());
        assertEquals(1, consume.getCount());
        TakeAction take = assertInstanceOf(TakeAction.class, actions[3]);
        // The four sticks are taken from the created-output container onto the cursor.
        assertEquals(ContainerSlotType.CREATED_OUTPUT, take.getSource().getContainer());
        assertEquals(ContainerSlotType.CURSOR, take.getDestination().getContainer());
        assertEquals(4, take.getCount());
    }
    @Test
    void theBedrockCreativeCatalogFillsTheJavaBuildingBlocksTab() {
        TestSession t = withStone();
        CreativeContentPacket content = new CreativeContentPacket();
        // One CONSTRUCTION group with an empty name and an air icon, plus a single stone entry.
        content.setGroups(List.of(new CreativeItemGroup(CreativeItemCategory.CONSTRUCTION, "", ItemData.AIR)));
        content.setContents(List.of(new CreativeItemData(item(STONE, 1, 0), 1, 0)));
        t.bedrock(content);
        // ClientPayloads.handle runs with this session set as current. The finally clears it even
        // when an assertion fails, so no session is left over for later tests.
        SessionManager.setCurrent(t.session);
        try { // the client mod receives the catalog
            // The catalog reached the Java client as the last custom payload; handling it here
            // plays the client mod's part.
            ClientPayloads.handle(t.sentJava(ClientboundCustomPayloadPacket.class).getLast().payload());
            CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(Identifier.withDefaultNamespace("building_blocks"));
            // CONSTRUCTION items are expected in Java's building_blocks tab.
            assertSame(Items.STONE, CreativeCatalogClient.itemsFor(tab).getFirst().getItem());
        } finally {
            SessionManager.clearCurrent(t.session);
        }
    }

    @Test
    void requestAndContainerRules() {
        TestSession t = withStone();
        ItemStack stone = javaSlot(t, HOTBAR_0);

        // A click whose "before" disagrees with the mirror sends nothing and resyncs the Java view.
        int resyncs = t.sentJava(ClientboundContainerSetContentPacket.class).size();
        // The click claims stone in HOTBAR_0 + 1, but the mirror holds it in HOTBAR_0. No request
        // is sent, and the menu contents are resent once.
        t.java(new ServerboundCustomPayloadPacket(click(HOTBAR_0 + 1, stone, ItemStack.EMPTY, ItemStack.EMPTY, stone)));
        assertTrue(t.sentBedrock(ItemStackRequestPacket.class).isEmpty());
        assertEquals(resyncs + 1, t.sentJava(ClientboundContainerSetContentPacket.class).size());

        // A drag whose footer disagrees with the mirror still ends the Bedrock cursor drag it began.
        List<ItemStack> empty = Collections.nCopies(46, ItemStack.EMPTY);
        // Buttons 0 and 2 are the start and the end of a left-button drag in Java's quick-craft
        // encoding; slot −999 lies outside the window.
        for (int button : new int[] {0, 2}) {
            t.java(new ServerboundCustomPayloadPacket(new InventoryPayloads.Click(InventoryPayloads.ClickOrigin.CLICK,
                    0, -999, button, ContainerInput.QUICK_CRAFT, empty, empty, stone, stone, ItemStack.EMPTY, ItemStack.EMPTY)));
        }
        // The carried stone does not match the mirror's empty cursor, yet the START already sent
        // is still followed by a STOP.
        assertEquals(List.of(ServerboundCursorItemDragPacket.State.START, ServerboundCursorItemDragPacket.State.STOP),
                t.sentBedrock(ServerboundCursorItemDragPacket.class).stream().map(ServerboundCursorItemDragPacket::getState).toList());

        // A rejected request drops its prediction: the resync shows the stone back in its slot.
        t.java(new ServerboundCustomPayloadPacket(click(HOTBAR_0, stone, ItemStack.EMPTY, ItemStack.EMPTY, stone)));
        int first = t.sentBedrock(ItemStackRequestPacket.class).getLast().getRequests().getFirst().getRequestId();
        t.bedrock(response(ItemStackResponseStatus.ERROR, first));
        ClientboundContainerSetContentPacket resync = t.sentJava(ClientboundContainerSetContentPacket.class).getLast();
        assertEquals(0, resync.containerId());
        // The prediction is undone: container 0 shows ten stone back in HOTBAR_0 and nothing
        // carried.
        assertEquals(10, resync.items().get(HOTBAR_0).getCount());
        assertTrue(resync.carriedItem().isEmpty());

        // Two stale net ids in a row ask the server to resend the inventory.
        for (int i = 0; i < 2; i++) {
            t.java(new ServerboundCustomPayloadPacket(click(HOTBAR_0, stone, ItemStack.EMPTY, ItemStack.EMPTY, stone)));
            int id = t.sentBedrock(ItemStackRequestPacket.class).getLast().getRequests().getFirst().getRequestId();
            t.bedrock(response(ItemStackResponseStatus.INVALID_ITEM_NET_ID, id));
        }
        InventoryTransactionPacket mismatch = t.sentBedrock(InventoryTransactionPacket.class).getLast();
        // After the second rejection the session asks for the whole inventory with an
        // INVENTORY_MISMATCH transaction.
        assertEquals(InventoryTransactionType.INVENTORY_MISMATCH, mismatch.getTransactionType());

        // A container with no Java screen is closed again on the Bedrock side.
        ContainerOpenPacket cauldron = new ContainerOpenPacket();
        cauldron.setId((byte) 6);
        cauldron.setType(ContainerType.CAULDRON);
        cauldron.setBlockPosition(Vector3i.from(1, 64, 1));
        cauldron.setUniqueEntityId(-1);
        // CAULDRON has no Java menu, so the container is closed on the Bedrock side under the same
        // id and type.
        t.bedrock(cauldron);
        ContainerClosePacket close = t.sentBedrock(ContainerClosePacket.class).getLast();
        assertEquals(6, close.getId());
        assertEquals(ContainerType.CAULDRON, close.getType());
    }
}
