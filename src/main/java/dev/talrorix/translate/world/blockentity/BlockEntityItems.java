/*
 * Turns a Bedrock item tag from block-entity data into a Java stack. It first tries the full item
 * translator; when that throws or gives nothing, it looks up the tag's Name in the Java item
 * registry and applies the tag's Count.
 */
package dev.talrorix.translate.world.blockentity;

import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.item.ItemTranslator;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.cloudburstmc.nbt.NbtMap;

/** Converts Bedrock item tags found in block entities to Java stacks. */
public final class BlockEntityItems {
    private BlockEntityItems() {
    }

    /** The Java stack for a Bedrock item tag; if full translation fails, a plain stack of the
     * named item, or empty. */
    public static ItemStack toJava(TalrorixSession session, NbtMap bedrockItem) {
        if (bedrockItem == null || bedrockItem.isEmpty()) {
            return ItemStack.EMPTY;
        }
        String name = bedrockItem.getString("Name", "");
        // A missing Name reads as "" and, like air, yields an empty stack.
        if (name.isEmpty() || name.equals("minecraft:air")) {
            return ItemStack.EMPTY;
        }
        ItemStack stack;
        try {
            // Exceptions are swallowed so that one bad tag falls back to the plain-item path.
            stack = ItemTranslator.fromNbtItem(session, bedrockItem);
        } catch (RuntimeException exception) {
            stack = ItemStack.EMPTY;
        }
        if (stack != null && !stack.isEmpty()) {
            return stack;
        }
        // A missing or non-numeric Count means 1, and zero or negative counts are raised to 1. The
        // count is then capped at the item's default stack size, so Count 70 of a 64-stack item
        // gives 64.
        int count = Math.max(1, number(bedrockItem.get("Count"), 1));
        // tryParse gives null for a malformed name, which leads to an empty stack.
        var id = Identifier.tryParse(name);
        return (id == null ? Optional.<Item>empty() : BuiltInRegistries.ITEM.getOptional(id))
                .filter(item -> item != Items.AIR)
                .map(item -> new ItemStack(item, Math.min(count, item.getDefaultMaxStackSize())))
                .orElse(ItemStack.EMPTY);
    }

    /**
     * Any Number type, such as a byte or long tag value, is narrowed with intValue. Null and
     * non-numbers give the fallback.
     */
    static int number(Object value, int fallback) {
        return value instanceof Number number ? number.intValue() : fallback;
    }
}
