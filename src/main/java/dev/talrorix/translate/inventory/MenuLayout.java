package dev.talrorix.translate.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.inventory.MenuType;

import org.cloudburstmc.protocol.bedrock.data.inventory.ContainerSlotType;

/**
 * How the slot indices of one Java menu map onto Bedrock slots, plus the request-side spec for each.
 */
final class MenuLayout {
	/** What a Java slot is, which decides how the request batch treats a move involving it. */
	enum Kind {
		/** An ordinary clickable slot. */
		NORMAL,
		/** A station input slot. */
		INPUT,
		/** A station output slot. */
		OUTPUT,
		/** The four armour slots. */
		ARMOR,
		/** The offhand slot. */
		OFFHAND,
		/** A Java slot with no Bedrock counterpart. */
		FAKE
	}

	/** Java slot → the Bedrock slot on the other end. */
	record Spec(BSlot slot, ContainerSlotType type, int requestSlot, Kind kind) {
		/**
		 * FAKE and OUTPUT have a null slot, so javaSlot never matches them; no talrorix slot maps
		 * back to these Java slots.
		 */
		static final Spec FAKE = new Spec(null, null, 0, Kind.FAKE);
		/** A crafting output slot. */
		static final Spec OUTPUT = new Spec(null, ContainerSlotType.CREATED_OUTPUT, BSlot.UI_CREATED_OUTPUT, Kind.OUTPUT);
	}

	/** The crafting station a menu belongs to, if any. */
	enum Station {
		NONE,
		CRAFTING_2X2,
		CRAFTING_3X3,
		ANVIL,
		GRINDSTONE,
		STONECUTTER,
		CARTOGRAPHY,
		LOOM,
		SMITHING,
		ENCHANTING,
		BEACON,
		MERCHANT,
		FURNACE,
		BREWING,
		CRAFTER,
		MOUNT,
		LECTERN
	}

	final String name;
	/** The Java {@link MenuType} of this layout. Null for the player inventory and the mount inventories. */
	final MenuType<?> menuType;
	final Station station;
	final Spec[] container;
	/**
	 * Java slots that come after the 36 player slots.
	 */
	final Spec[] trailing;
	final boolean inventoryMenu;
	/** The Java index of the output slot, or {@code -1} when the menu has none. */
	final int outputSlot;

	private MenuLayout(String name, MenuType<?> menuType, Station station, List<Spec> container, List<Spec> trailing,
			boolean inventoryMenu) {
		this.name = name;
		this.menuType = menuType;
		this.station = station;
		this.container = container.toArray(Spec[]::new);
		this.trailing = trailing.toArray(Spec[]::new);
		this.inventoryMenu = inventoryMenu;
		int out = -1;
		// If several specs were OUTPUT, the last one would win; each layout here has at most one.
		for (int i = 0; i < this.container.length; i++) if (this.container[i].kind == Kind.OUTPUT) out = i;
		this.outputSlot = out;
	}

	/** First java-side player slot index: after the container portion of the menu. */
	int playerStart() {
		// In the inventory menu the container holds output, 4 crafting inputs and 4 armour slots,
		// which is 9 entries.
		return inventoryMenu ? 9 : container.length;
	}

	int size() {
		// A lectern menu has no player inventory portion.
		if (station == Station.LECTERN) return container.length;
		// 46 is 9 container slots, 36 player slots and the offhand. Otherwise a hopper gives 5 +
		// 36 = 41, and a crafter gives 9 + 36 + 1 = 46.
		return inventoryMenu ? 46 : container.length + 36 + trailing.length;
	}

	Spec spec(int javaSlot) {
		if (inventoryMenu) {
			if (javaSlot < 9) return javaSlot < 0 ? Spec.FAKE : container[javaSlot];
			// Java 9..35 are the inventory body and keep the same index.
			if (javaSlot < 36) return new Spec(BSlot.inventory(javaSlot), ContainerSlotType.INVENTORY, javaSlot, Kind.NORMAL);
			// Java 36..44 are the hotbar, inventory 0..8.
			if (javaSlot < 45) return new Spec(BSlot.inventory(javaSlot - 36), ContainerSlotType.HOTBAR, javaSlot - 36, Kind.NORMAL);
			if (javaSlot == 45) return new Spec(BSlot.OFFHAND, ContainerSlotType.OFFHAND, 1, Kind.OFFHAND);
			return Spec.FAKE;
		}
		if (javaSlot < 0) return Spec.FAKE;

		if (javaSlot < container.length) return container[javaSlot];
		int p = javaSlot - container.length;

		// The first 27 player slots are the body, inventory 9..35. With a 27-slot chest, Java 27
		// gives inventory 9.
		if (p < 27) return new Spec(BSlot.inventory(9 + p), ContainerSlotType.HOTBAR_AND_INVENTORY, 9 + p, Kind.NORMAL);
		// The next 9 are the hotbar, inventory 0..8. With a 27-slot chest, Java 54 gives inventory
		// 0.
		if (p < 36) return new Spec(BSlot.inventory(p - 27), ContainerSlotType.HOTBAR_AND_INVENTORY, p - 27, Kind.NORMAL);

		int t = p - 36;
		// Indices past the trailing slots map to FAKE rather than failing.
		return t < trailing.length ? trailing[t] : Spec.FAKE;
	}

	/** The Java index for an talrorix slot, or {@code -1} when this menu does not contain it. */
	int javaSlot(BSlot slot) {
		if (slot.area() == BSlot.Area.INVENTORY) {
			int s = slot.slot();
			if (s < 0 || s >= 36) return -1;
			if (inventoryMenu) {
				// This is the inverse of spec: hotbar 0..8 becomes Java 36..44, and the body keeps
				// its index.
				return s < 9 ? 36 + s : s;
			}
			// With a 27-slot container, inventory 0 gives Java 54 and inventory 9 gives Java 27.
			return s < 9 ? container.length + 27 + s : container.length + (s - 9);
		}
		// Only the inventory menu has an offhand Java slot; other menus fall through and return
		// -1.
		if (inventoryMenu && slot.area() == BSlot.Area.OFFHAND) return 45;
		for (int i = 0; i < container.length; i++) if (slot.equals(container[i].slot)) return i;
		// Trailing slots are offset past the container and the 36 player slots.
		for (int i = 0; i < trailing.length; i++) if (slot.equals(trailing[i].slot)) return container.length + 36 + i;
		return -1;
	}

	/** An inventory index (0-35 hotbar+body, 40 offhand) as a java slot. */
	int javaSlotForInventoryIndex(int index) {
		// Index 40 is the offhand, which only the inventory menu has.
		if (index == 40) return inventoryMenu ? 45 : -1;
		return index < 0 || index >= 36 ? -1 : javaSlot(BSlot.inventory(index));
	}

	@Override
	public String toString() {
		return name;
	}

	/** A UI slot, requested by its UI slot index. */
	private static Spec ui(int uiSlot, ContainerSlotType type) {
		// Every UI slot counts as a station input for the request batch.
		return new Spec(BSlot.ui(uiSlot), type, uiSlot, Kind.INPUT);
	}

	/** A container slot, requested by its container slot index. */
	private static Spec box(int slot, ContainerSlotType type) {
		return new Spec(BSlot.container(slot), type, slot, Kind.NORMAL);
	}

	// --- layouts --------------------------------------------------------------------------

	static MenuLayout inventory() {
		List<Spec> c = new ArrayList<>();
		c.add(Spec.OUTPUT);
		// Bedrock's 2x2 crafting input sits at UI slots 28..31.
		for (int i = 0; i < 4; i++) c.add(ui(28 + i, ContainerSlotType.CRAFTING_INPUT));
		// Armour 0..3 lands at Java 5..8, after the output and the four crafting inputs.
		for (int i = 0; i < 4; i++) c.add(new Spec(BSlot.armor(i), ContainerSlotType.ARMOR, i, Kind.ARMOR));
		return new MenuLayout("inventory", null, Station.CRAFTING_2X2, c, List.of(), true);
	}

	static MenuLayout chest(int rows, ContainerSlotType type) {
		List<Spec> c = new ArrayList<>();
		for (int i = 0; i < rows * 9; i++) c.add(box(i, type));
		MenuType<?> menu = switch (rows) {
			case 1 -> MenuType.GENERIC_9x1;
			case 2 -> MenuType.GENERIC_9x2;
			case 4 -> MenuType.GENERIC_9x4;
			case 5 -> MenuType.GENERIC_9x5;
			case 6 -> MenuType.GENERIC_9x6;
			// Any other row count, 3 included, gets the 9x3 menu.
			default -> MenuType.GENERIC_9x3;
		};
		// The shulker box menu is used only for 3 rows.
		if (type == ContainerSlotType.SHULKER_BOX && rows == 3) menu = MenuType.SHULKER_BOX;
		return new MenuLayout("chest" + rows + "/" + type, menu, Station.NONE, c, List.of(), false);
	}

	/** Smallest generic grid (1 to 6 rows) holding {@code slots}; the padding slots map to {@link Spec#FAKE}. */
	static MenuLayout generic(int slots, ContainerSlotType type) {
		// Rounds up to whole rows: 10 slots give 2 rows, with Java 10..17 as FAKE padding. 0 slots
		// still give one row of FAKE, and more than 54 slots are capped at 6 rows.
		int rows = Math.clamp((slots + 8) / 9, 1, 6);
		List<Spec> c = new ArrayList<>();
		for (int i = 0; i < rows * 9; i++) c.add(i < slots ? box(i, type) : Spec.FAKE);
		MenuType<?> menu = switch (rows) {
			case 1 -> MenuType.GENERIC_9x1;
			case 2 -> MenuType.GENERIC_9x2;
			case 3 -> MenuType.GENERIC_9x3;
			case 4 -> MenuType.GENERIC_9x4;
			case 5 -> MenuType.GENERIC_9x5;
			default -> MenuType.GENERIC_9x6;
		};
		return new MenuLayout("generic" + slots + "/" + type, menu, Station.NONE, c, List.of(), false);
	}

	static MenuLayout hopper() {
		List<Spec> c = new ArrayList<>();
		for (int i = 0; i < 5; i++) c.add(box(i, ContainerSlotType.LEVEL_ENTITY));
		return new MenuLayout("hopper", MenuType.HOPPER, Station.NONE, c, List.of(), false);
	}

	/** A dispenser or dropper: a 3x3 grid. */
	static MenuLayout dispenser() {
		List<Spec> c = new ArrayList<>();
		for (int i = 0; i < 9; i++) c.add(box(i, ContainerSlotType.LEVEL_ENTITY));
		return new MenuLayout("dispenser", MenuType.GENERIC_3x3, Station.NONE, c, List.of(), false);
	}

	/** A crafter's 3x3 grid, plus one trailing Java slot with no Bedrock counterpart. */
	static MenuLayout crafter() {
		List<Spec> c = new ArrayList<>();
		for (int i = 0; i < 9; i++) c.add(box(i, ContainerSlotType.LEVEL_ENTITY));
		return new MenuLayout("crafter", MenuType.CRAFTER_3x3, Station.CRAFTER, c, List.of(Spec.FAKE), false);
	}

	// index 0 in, 1 fuel, 2 result, on both sides.
	static MenuLayout furnace(MenuType<?> menu, ContainerSlotType ingredient) {
		List<Spec> c = List.of(
			box(0, ingredient),
			box(1, ContainerSlotType.FURNACE_FUEL),
			box(2, ContainerSlotType.FURNACE_RESULT));
		return new MenuLayout("furnace/" + ingredient, menu, Station.FURNACE, c, List.of(), false);
	}

	// Bedrock BREWING_STAND: 1-3 output bottles, 0 ingredient, 4 fuel; Java
	// BrewingStandMenu: 0 bottle1, 1 bottle2, 2 bottle3, 3 ingredient, 4 fuel.
	static MenuLayout brewing() {
		// List position is the Java index: Java bottles 0..2 map to Bedrock 1..3, Java 3 maps to
		// the Bedrock ingredient slot 0, and fuel is 4 on both sides.
		List<Spec> c = List.of(
			box(1, ContainerSlotType.BREWING_RESULT),
			box(2, ContainerSlotType.BREWING_RESULT),
			box(3, ContainerSlotType.BREWING_RESULT),
			box(0, ContainerSlotType.BREWING_INPUT),
			box(4, ContainerSlotType.BREWING_FUEL));
		return new MenuLayout("brewing", MenuType.BREWING_STAND, Station.BREWING, c, List.of(), false);
	}

	/** The output first, then the 3x3 crafting input at UI slots 32..40. */
	static MenuLayout craftingTable() {
		List<Spec> c = new ArrayList<>();
		c.add(Spec.OUTPUT);
		for (int i = 0; i < 9; i++) c.add(ui(32 + i, ContainerSlotType.CRAFTING_INPUT));
		return new MenuLayout("crafting_table", MenuType.CRAFTING, Station.CRAFTING_3X3, c, List.of(), false);
	}

	static MenuLayout enchanting() {
		return new MenuLayout("enchanting", MenuType.ENCHANTMENT, Station.ENCHANTING, List.of(
			ui(14, ContainerSlotType.ENCHANTING_INPUT),
			ui(15, ContainerSlotType.ENCHANTING_MATERIAL)), List.of(), false);
	}

	static MenuLayout anvil() {
		return new MenuLayout("anvil", MenuType.ANVIL, Station.ANVIL, List.of(
			ui(1, ContainerSlotType.ANVIL_INPUT),
			ui(2, ContainerSlotType.ANVIL_MATERIAL),
			Spec.OUTPUT), List.of(), false);
	}

	static MenuLayout grindstone() {
		return new MenuLayout("grindstone", MenuType.GRINDSTONE, Station.GRINDSTONE, List.of(
			ui(16, ContainerSlotType.GRINDSTONE_INPUT),
			ui(17, ContainerSlotType.GRINDSTONE_ADDITIONAL),
			Spec.OUTPUT), List.of(), false);
	}

	static MenuLayout stonecutter() {
		return new MenuLayout("stonecutter", MenuType.STONECUTTER, Station.STONECUTTER, List.of(ui(3, ContainerSlotType.STONECUTTER_INPUT), Spec.OUTPUT), List.of(), false);
	}

	static MenuLayout cartography() {
		return new MenuLayout("cartography", MenuType.CARTOGRAPHY_TABLE, Station.CARTOGRAPHY, List.of(
			ui(12, ContainerSlotType.CARTOGRAPHY_INPUT),
			ui(13, ContainerSlotType.CARTOGRAPHY_ADDITIONAL),
			Spec.OUTPUT), List.of(), false);
	}

	static MenuLayout loom() {
		return new MenuLayout("loom", MenuType.LOOM, Station.LOOM, List.of(
			ui(9, ContainerSlotType.LOOM_INPUT),
			ui(10, ContainerSlotType.LOOM_DYE),
			ui(11, ContainerSlotType.LOOM_MATERIAL),
			Spec.OUTPUT), List.of(), false);
	}

	static MenuLayout smithing() {
		return new MenuLayout("smithing", MenuType.SMITHING, Station.SMITHING, List.of(
			ui(53, ContainerSlotType.SMITHING_TABLE_TEMPLATE),
			ui(51, ContainerSlotType.SMITHING_TABLE_INPUT),
			ui(52, ContainerSlotType.SMITHING_TABLE_MATERIAL),
			Spec.OUTPUT), List.of(), false);
	}

	static MenuLayout beacon() {
		return new MenuLayout("beacon", MenuType.BEACON, Station.BEACON, List.of(ui(27, ContainerSlotType.BEACON_PAYMENT)), List.of(), false);
	}

	/** {@code newUi} picks the {@code TRADE2} ingredient slot types instead of the {@code TRADE} ones. */
	static MenuLayout merchant(boolean newUi) {
		ContainerSlotType a = newUi ? ContainerSlotType.TRADE2_INGREDIENT_1 : ContainerSlotType.TRADE_INGREDIENT_1;
		ContainerSlotType b = newUi ? ContainerSlotType.TRADE2_INGREDIENT_2 : ContainerSlotType.TRADE_INGREDIENT_2;
		// The output is Java slot 2, after the two ingredients.
		return new MenuLayout("merchant", MenuType.MERCHANT, Station.MERCHANT, List.of(ui(4, a), ui(5, b), Spec.OUTPUT), List.of(), false);
	}

	// A lectern is one slot with no Bedrock counterpart and no player inventory portion.
	static MenuLayout lectern() {
		// With one FAKE slot and no player portion, size is 1.
		return new MenuLayout("lectern", MenuType.LECTERN, Station.LECTERN, List.of(Spec.FAKE), List.of(), false);
	}

	/**
	 * A mount inventory: two equipment slots, then {@code chestSlots} chest slots starting at container slot 1.
	 */
	static MenuLayout mount(boolean equipIsArmor, boolean hasArmorSlot, int chestSlots) {
		List<Spec> c = new ArrayList<>();
		// When the equip slot is the armour one, the first Java slot has no Bedrock counterpart.
		Spec equip = new Spec(BSlot.container(0), ContainerSlotType.HORSE_EQUIP, 0, Kind.NORMAL);
		if (equipIsArmor) {
			// Java 0 has no counterpart, and Java 1 is the equip slot at container 0.
			c.add(Spec.FAKE);
			c.add(equip);
		} else {
			c.add(equip);
			// Without an armour slot, Java 1 is padding so chest slots still start at Java 2.
			c.add(hasArmorSlot ? new Spec(BSlot.container(1), ContainerSlotType.HORSE_EQUIP, 1, Kind.NORMAL) : Spec.FAKE);
		}
		// Chest slots take Java 2 onward and container slots 1 onward.
		for (int i = 0; i < chestSlots; i++) c.add(box(1 + i, ContainerSlotType.LEVEL_ENTITY));
		return new MenuLayout("mount", null, Station.MOUNT, c, List.of(), false);
	}
}
