/*
 * Turns parsed rig commands for menu actions that are not plain slot clicks into tasks, each of
 * which runs one client action and reports a result line. create picks a builder by command name.
 * Each builder parses and checks its arguments straight away, so a bad argument raises a RigError
 * before any task exists. It then wraps a lambda through instant, and that lambda checks player,
 * menu and screen state only when the task runs. Most actions change local client state and then
 * send the matching packet or game-mode call, so client and server agree; item and effect resolve
 * ids with a default minecraft namespace.
 */
package dev.talrorix.debug;

import java.util.Locale;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AnvilScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ServerboundSetBeaconPacket;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CrafterMenu;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.display.RecipeDisplayId;

/**
 * The interactions that are not simple slot clicks: menu buttons, anvil names, recipe
 * placement, recipe-book state, creative inventory, merchant trades, beacons, drag-to-fill and
 * crafter slot states.
 */
final class RigMenus {
    /**
     * Static helpers only; the class is never instantiated.
     */
    private RigMenus() {}

    /**
     * Returns null for any name not handled here, so the caller can tell an unknown verb from a
     * failed one; any RigError from argument parsing surfaces during this call.
     */
    static RigTasks.Task create(RigCommand c) {
        return switch (c.name()) {
            case "button" -> button(c);
            case "rename" -> rename(c);
            case "recipe" -> recipe(c);
            case "recipebook" -> recipeBook(c);
            case "creative" -> creative(c);
            case "trade" -> trade(c);
            case "beacon" -> beacon(c);
            case "drag" -> drag(c);
            case "slotstate" -> slotState(c);
            default -> null;
        };
    }

    /** A verb whose whole effect is one immediate client action plus a success line. */
    private static RigTasks.Task instant(RigCommand c, Function<Minecraft, String> action) {
        // The action runs inside tick rather than at creation, so screen and menu checks see the
        // state at run time; a RigError thrown by the action leaves tick without producing an
        // outcome.
        return new RigTasks.Task(c) {
            @Override
            RigTasks.Outcome tick(Minecraft mc) {
                return RigTasks.Outcome.ok(action.apply(mc));
            }
        };
    }

    /** The player's open container menu, or a {@link RigCommand.RigError} if there is none. */
    static AbstractContainerMenu requireMenu(Minecraft mc) {
        // requirePlayer comes first, so with no player the error comes from there rather than from
        // the menu check.
        LocalPlayer player = RigTasks.requirePlayer(mc);
        AbstractContainerMenu menu = player.containerMenu;
        if (menu == null) {
            throw new RigCommand.RigError("no menu open");
        }
        return menu;
    }

    /**
     * The button id is parsed when the command is created, so a non-numeric id fails before the
     * task is queued.
     */
    private static RigTasks.Task button(RigCommand c) {
        int id = c.intArg(0);
        return instant(c, mc -> {
            LocalPlayer player = RigTasks.requirePlayer(mc);
            AbstractContainerMenu menu = requireMenu(mc);
            // With no container open, containerMenu is the player's own inventory menu, which has
            // no buttons worth pressing, so it is rejected here.
            if (menu == player.inventoryMenu) {
                throw new RigCommand.RigError("no container open");
            }
            // On the lectern screen the button id goes straight to the server, without a local menu click.
            if (mc.gui.screen() instanceof net.minecraft.client.gui.screens.inventory.LecternScreen) {
                mc.gameMode.handleInventoryButtonClick(menu.containerId, id);
                return "lectern button " + id + " sent";
            }
            // The menu applies the button locally first; if it refuses, nothing is sent, and the
            // server only hears about a button the client accepted.
            if (!menu.clickMenuButton(player, id)) {
                throw new RigCommand.RigError(menu.getClass().getSimpleName() + " refused button " + id);
            }
            mc.gameMode.handleInventoryButtonClick(menu.containerId, id);
            return "button " + id + " on " + menu.getClass().getSimpleName()
                    + " menu=" + menu.containerId;
        });
    }

    private static RigTasks.Task rename(RigCommand c) {
        // The rest of the command is unescaped once at creation, so the name may contain spaces.
        String name = RigInput.unescape(c.rest());
        return instant(c, mc -> {
            Screen screen = mc.gui.screen();
            if (!(screen instanceof AnvilScreen anvil)) {
                throw new RigCommand.RigError("no anvil screen open");
            }
            // The anvil's first edit box is the name field.
            EditBox box = null;
            for (var child : anvil.children()) {
                if (child instanceof EditBox editBox) {
                    box = editBox;
                    break;
                }
            }
            if (box == null) {
                throw new RigCommand.RigError("anvil has no name box");
            }
            // The box is disabled until the first slot holds an item.
            if (!box.isActive()) {
                throw new RigCommand.RigError("anvil name box is disabled (no item in the first slot)");
            }
            // The reported name is read back from the box rather than taken from the argument, so
            // the message shows what the box actually accepted.
            box.setValue(name);
            // Slot 2 is the anvil's output slot, read right after the name change.
            return "anvil name '" + box.getValue() + "' result="
                    + RigTasks.item(anvil.getMenu().getSlot(2).getItem());
        });
    }

    private static RigTasks.Task recipe(RigCommand c) {
        int display = c.intArg(0);
        // The second argument is optional and defaults to false, so "recipe 5" places display 5
        // once.
        boolean useMax = RigScreens.bool(c.arg(1, "false"));
        return instant(c, mc -> {
            AbstractContainerMenu menu = requireMenu(mc);
            // No local placement happens; only the request goes out, and any change to the grid
            // arrives later from the server.
            mc.gameMode.handlePlaceRecipe(menu.containerId, new RecipeDisplayId(display), useMax);
            return "place recipe display=" + display + " useMax=" + useMax + " menu=" + menu.containerId;
        });
    }

    private static RigTasks.Task recipeBook(RigCommand c) {
        net.minecraft.world.inventory.RecipeBookType type;
        try {
            // The argument is upper-cased before the enum lookup, so "blast_furnace" becomes
            // BLAST_FURNACE; any other spelling gets the listed choices.
            type = net.minecraft.world.inventory.RecipeBookType.valueOf(c.arg(0).toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            throw new RigCommand.RigError("recipe book type must be crafting, furnace, blast_furnace or smoker");
        }
        boolean open = RigScreens.bool(c.arg(1));
        boolean filtering = RigScreens.bool(c.arg(2));
        return instant(c, mc -> {
            LocalPlayer player = RigTasks.requirePlayer(mc);
            // Local recipe-book state is set to the same values the packet carries, so the client
            // shows the change without waiting for the server.
            player.getRecipeBook().setOpen(type, open);
            player.getRecipeBook().setFiltering(type, filtering);
            player.connection.send(
                    new net.minecraft.network.protocol.game.ServerboundRecipeBookChangeSettingsPacket(
                            type, open, filtering));
            return "recipe book " + type + " open=" + open + " filtering=" + filtering;
        });
    }

    private static RigTasks.Task creative(RigCommand c) {
        int slot = c.intArg(0);
        String id = c.arg(1);
        // The count defaults to 1 when the third argument is absent and must lie in 1–99, so
        // "creative 36 stone 100" fails at creation.
        int count = c.intArg(2, 1);
        if (count < 1 || count > 99) {
            throw new RigCommand.RigError("count must be 1-99");
        }
        return instant(c, mc -> {
            LocalPlayer player = RigTasks.requirePlayer(mc);
            if (!player.hasInfiniteMaterials()) {
                throw new RigCommand.RigError("not in creative mode");
            }
            // "empty" or "air" clears the slot and ignores the count; any other id goes through
            // item, which can throw for unknown ids.
            ItemStack stack = id.equalsIgnoreCase("empty") || id.equalsIgnoreCase("air")
                ? ItemStack.EMPTY
                : new ItemStack(item(id), count);
            // Slot -1 drops the stack.
            if (slot == -1) {
                mc.gameMode.handleCreativeModeItemDrop(stack);
                return "creative drop " + RigTasks.item(stack);
            }
            // Otherwise write the slot locally and tell the server.
            if (slot < 0 || slot > 45) {
                throw new RigCommand.RigError("creative slot must be -1 or an inventory menu slot 0-45");
            }
            // The slot is written locally first, then the server is told with the same stack and
            // index.
            player.inventoryMenu.getSlot(slot).setByPlayer(stack);
            mc.gameMode.handleCreativeModeItemAdd(stack, slot);
            return "creative slot " + slot + " = " + RigTasks.item(stack)
                    + (mc.gui.screen() instanceof net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen
                            ? " (creative screen open)" : "");
        });
    }

    /** Resolves an item id, defaulting the namespace to {@code minecraft}. */
    static net.minecraft.world.item.Item item(String id) {
        net.minecraft.resources.Identifier key;
        try {
            // A bare id gets the minecraft namespace: "stone" becomes "minecraft:stone", while
            // "mod:thing" is left as is; parse throws on malformed text, which is turned into a
            // RigError.
            key = net.minecraft.resources.Identifier.parse(
                    id.contains(":") ? id : "minecraft:" + id);
        } catch (RuntimeException exception) {
            throw new RigCommand.RigError("bad item id " + id);
        }
        net.minecraft.world.item.Item value = BuiltInRegistries.ITEM.getValue(key);
        // The item registry hands back air for an unknown key, so air is accepted only when the
        // path really is "air": "minecraft:foo" resolves to air and fails, while "air" passes.
        if (value == null || value == net.minecraft.world.item.Items.AIR && !key.getPath().equals("air")) {
            throw new RigCommand.RigError("unknown item " + id);
        }
        return value;
    }

    private static RigTasks.Task trade(RigCommand c) {
        // Only the lower bound can be checked now; the number of offers is known only once the
        // menu is open.
        int index = c.intArg(0);
        if (index < 0) {
            throw new RigCommand.RigError("trade index must be >= 0");
        }
        return instant(c, mc -> {
            LocalPlayer player = RigTasks.requirePlayer(mc);
            AbstractContainerMenu menu = player.containerMenu;
            if (!(menu instanceof MerchantMenu merchant)) {
                throw new RigCommand.RigError("no villager trade menu open");
            }
            // For example, with 3 offers an index of 3 fails with "only 3 offers".
            if (index >= merchant.getOffers().size()) {
                throw new RigCommand.RigError("only " + merchant.getOffers().size() + " offers");
            }
            // Prefer pressing the screen's offer button when it is visible and active.
            // With more than seven offers the list can scroll, so a button no longer maps to the
            // same offer index and the direct path is used instead.
            if (mc.gui.screen() instanceof net.minecraft.client.gui.screens.inventory.MerchantScreen trading
                    && index < 7 && merchant.getOffers().size() <= 7) {
                // Index i is taken to be the i-th button among the screen's children, in child
                // order.
                java.util.List<net.minecraft.client.gui.components.AbstractButton> offers = new java.util.ArrayList<>();
                for (var child : trading.children()) {
                    if (child instanceof net.minecraft.client.gui.components.AbstractButton button) {
                        offers.add(button);
                    }
                }
                // A hidden or inactive button is not an error; it falls through to the direct path
                // below.
                if (index < offers.size() && offers.get(index).visible && offers.get(index).active) {
                    offers.get(index).onPress(RigScreens.PRESS);
                    return "pressed offer " + index + " result="
                            + RigTasks.item(menu.getSlot(2).getItem());
                }
            }
            // Otherwise select the offer on the menu directly and tell the server.
            merchant.setSelectionHint(index);
            merchant.tryMoveItems(index);
            player.connection.send(new net.minecraft.network.protocol.game.ServerboundSelectTradePacket(index));
            return "selected offer " + index + " (direct) result="
                    + RigTasks.item(menu.getSlot(2).getItem());
        });
    }

    private static RigTasks.Task beacon(RigCommand c) {
        // The primary effect is required, though "none" yields an empty effect; the secondary is
        // looked up only when a second argument is present.
        java.util.Optional<net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect>> primary = effect(c.arg(0));
        java.util.Optional<net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect>> secondary = c.args().size() > 1
                ? effect(c.arg(1)) : java.util.Optional.empty();
        return instant(c, mc -> {
            LocalPlayer player = RigTasks.requirePlayer(mc);
            player.connection.send(new ServerboundSetBeaconPacket(primary, secondary));
            // The container is closed right after the packet.
            player.closeContainer();
            // The message repeats the raw arguments and shows "none" for an absent secondary.
            return "beacon primary=" + c.arg(0) + " secondary=" + c.arg(1, "none");
        });
    }

    private static java.util.Optional<net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect>> effect(String id) {
        // "none" in any letter case means no effect; tryParse returns null rather than throwing,
        // hence the explicit null check below.
        if (id.equalsIgnoreCase("none")) {
            return java.util.Optional.empty();
        }
        net.minecraft.resources.Identifier key = net.minecraft.resources.Identifier.tryParse(
                id.contains(":") ? id : "minecraft:" + id);
        if (key == null) {
            throw new RigCommand.RigError("bad effect id " + id);
        }
        java.util.Optional<net.minecraft.core.Holder.Reference<net.minecraft.world.effect.MobEffect>> held =
                BuiltInRegistries.MOB_EFFECT.get(key);
        if (held.isEmpty()) {
            throw new RigCommand.RigError("unknown effect " + id);
        }
        // The map only widens Holder.Reference to Holder; the effect is unchanged.
        return held.map(reference -> reference);
    }

    private static RigTasks.Task drag(RigCommand c) {
        int button = c.intArg(0);
        if (button < 0 || button > 2) {
            throw new RigCommand.RigError("drag button must be 0 (split evenly), 1 (one each) "
                    + "or 2 (creative fill)");
        }
        // Argument 0 is the button, so at least two arguments are needed for one slot.
        if (c.args().size() < 2) {
            throw new RigCommand.RigError("drag needs at least one slot");
        }
        // Every remaining argument is a slot, parsed at creation; duplicates and order are kept as
        // given.
        java.util.List<Integer> slots = new java.util.ArrayList<>();
        for (int i = 1; i < c.args().size(); i++) {
            slots.add(c.intArg(i));
        }
        return instant(c, mc -> {
            LocalPlayer player = RigTasks.requirePlayer(mc);
            AbstractContainerMenu menu = requireMenu(mc);
            // All slots are bounds-checked before the first input, so one bad slot sends nothing
            // at all.
            for (int slot : slots) {
                if (slot < 0 || slot >= menu.slots.size()) {
                    throw new RigCommand.RigError("slot " + slot + " outside menu of " + menu.slots.size());
                }
            }
            // Quickcraft: start outside the menu, one click per slot, end outside the menu.
            mc.gameMode.handleContainerInput(menu.containerId, -999,
                    AbstractContainerMenu.getQuickcraftMask(0, button),
                    net.minecraft.world.inventory.ContainerInput.QUICK_CRAFT, player);
            for (int slot : slots) {
                mc.gameMode.handleContainerInput(menu.containerId, slot,
                        AbstractContainerMenu.getQuickcraftMask(1, button),
                        net.minecraft.world.inventory.ContainerInput.QUICK_CRAFT, player);
            }
            mc.gameMode.handleContainerInput(menu.containerId, -999,
                    AbstractContainerMenu.getQuickcraftMask(2, button),
                    net.minecraft.world.inventory.ContainerInput.QUICK_CRAFT, player);
            // Slot contents and the carried stack are read after the end stage, as the client menu
            // now holds them.
            StringBuilder now = new StringBuilder();
            for (int slot : slots) {
                now.append(' ').append(slot).append('=')
                        .append(RigTasks.item(menu.getSlot(slot).getItem()));
            }
            return "dragged over" + now + " carried=" + RigTasks.item(menu.getCarried());
        });
    }

    private static RigTasks.Task slotState(RigCommand c) {
        int slot = c.intArg(0);
        boolean enabled = RigScreens.bool(c.arg(1));
        return instant(c, mc -> {
            AbstractContainerMenu menu = requireMenu(mc);
            // The slot index is checked against the open menu's slot count, whatever kind of menu
            // it is.
            if (slot < 0 || slot >= menu.slots.size()) {
                throw new RigCommand.RigError("slot " + slot + " outside menu of " + menu.slots.size());
            }
            // Toggle locally on a crafter and tell the server.
            if (menu instanceof CrafterMenu crafter) {
                crafter.setSlotState(slot, enabled);
            }
            // The argument order here is slot first, then container id.
            mc.gameMode.handleSlotStateChanged(slot, menu.containerId, enabled);
            return "slot " + slot + " " + (enabled ? "enabled" : "disabled")
                    + " menu=" + menu.containerId;
        });
    }
}
