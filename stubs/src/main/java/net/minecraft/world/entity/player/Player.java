// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.player;

import java.util.OptionalInt;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Player extends Avatar {
    private static final EntityDataAccessor<Float> DATA_PLAYER_ABSORPTION_ID = defineId(Player.class);
    private static final EntityDataAccessor<OptionalInt> DATA_SHOULDER_PARROT_LEFT = defineId(Player.class);
    private static final EntityDataAccessor<OptionalInt> DATA_SHOULDER_PARROT_RIGHT = defineId(Player.class);

    private final Inventory inventory = new Inventory();
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    public AbstractContainerMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    public int experienceLevel;
    private final ItemCooldowns cooldowns = new ItemCooldowns();

    protected Player() {
    }

    protected Player(Level level) {
        super(EntityTypes.PLAYER, level);
    }

    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public FoodData getFoodData() { return foodData; }
    public boolean hasInfiniteMaterials() { return abilities.instabuild; }
    public boolean mayBuild() { return abilities.mayBuild; }
    public boolean isSecondaryUseActive() { return isShiftKeyDown(); }
    public void closeContainer() { containerMenu = inventoryMenu; }
    public ItemCooldowns getCooldowns() { return cooldowns; }
    /**
     * Fixed at 4.5 in this stub, whereas Minecraft reads the player's block interaction range
     * attribute.
     */
    public double blockInteractionRange() { return 4.5; }
    public void startFallFlying() { setSharedFlag(7, true); }
    public void stopFallFlying() { setSharedFlag(7, false); }

    /**
     * Both bodies are empty in this stub, whereas Minecraft applies the extra knockback and the
     * sweep attack here.
     */
    protected void causeExtraKnockback(Entity target, float knockback, Vec3 movement, DamageSource damageSource,
            float damageAmount, boolean triggered) { }
    protected void doSweepAttack(Entity target, float strength, DamageSource damageSource, float sweepingMultiplier) { }
}
