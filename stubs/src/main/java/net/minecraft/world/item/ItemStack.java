// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** An item, a count and the components set on it. */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);
    public static final Codec<ItemStack> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack input) {
            return DataResult.error("Item stacks are not serialized by this stand-in");
        }
    };

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public ItemStack(Holder<Item> item, int count) {
        this(item == null ? null : item.value(), count);
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public Holder<Item> typeHolder() {
        return getItem().builtInRegistryHolder();
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean is(TagKey<Item> tag) {
        // Always false here, unlike Minecraft, which checks the item's tags.
        return false;
    }

    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) {
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        return (T) components.remove(type);
    }

    public DataComponentMap getComponents() {
        return new Components(components);
    }

    /** The components set on this stack (a copy). */
    public DataComponentMap getComponentsPatch() {
        return new Components(new LinkedHashMap<>(components));
    }

    /** Sets every component of a map taken from {@link #getComponentsPatch()}. */
    public void applyComponents(DataComponentMap patch) {
        if (patch instanceof Components c) components.putAll(c.values);
    }

    public ItemStack copy() {
        return copyWithCount(count);
    }

    public ItemStack copyWithCount(int newCount) {
        if (isEmpty()) return EMPTY;
        ItemStack out = new ItemStack(item, newCount);
        out.components.putAll(components);
        return out;
    }

    public Component getHoverName() {
        return Component.translatable(getItem().getDescriptionId());
    }

    public int getMaxStackSize() {
        return getItem().getDefaultMaxStackSize();
    }

    public int getMaxDamage() {
        return getItem().maxDamage;
    }

    public int getDamageValue() {
        // Always 0 here; Minecraft reads the damage component.
        return 0;
    }

    public boolean isDamageableItem() {
        return getMaxDamage() > 0;
    }

    public boolean isValidRepairItem(ItemStack material) {
        // Always false here; Minecraft checks the item's repair materials.
        return false;
    }

    public boolean hasFoil() {
        // Always false here, even where Minecraft would show a glint, such as an enchanted stack.
        return false;
    }

    public ItemEnchantments getEnchantments() {
        // Always empty here; Minecraft reads the enchantments component.
        return ItemEnchantments.EMPTY;
    }

    public ItemUseAnimation getUseAnimation() {
        return ItemUseAnimation.NONE;
    }

    public int getUseDuration(LivingEntity user) {
        return 0;
    }

    public SwingAnimation getInteractAnimation() {
        return SwingAnimation.DEFAULT;
    }

    public SwingAnimation getAttackAnimation() {
        return SwingAnimation.DEFAULT;
    }

    public float getDestroySpeed(BlockState state) {
        // Fixed here; Minecraft takes the speed from the item's tool data.
        return 1.0F;
    }

    public boolean isCorrectToolForDrops(BlockState state) {
        return false;
    }

    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Always passes here, without calling the item, as does useOn below.
        return InteractionResult.PASS;
    }

    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.is(b.getItem());
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) return false;
        return a.isEmpty() && b.isEmpty() || Objects.equals(a.components, b.components);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) return true;
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }

    private record Components(Map<DataComponentType<?>, Object> values) implements DataComponentMap {
        @Override
        @SuppressWarnings("unchecked")
        public <T> T get(DataComponentType<? extends T> type) {
            return (T) values.get(type);
        }
    }
}
