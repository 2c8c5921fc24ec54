// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private static final EntityDataAccessor<Byte> DATA_LIVING_ENTITY_FLAGS = defineId(LivingEntity.class);
    private static final EntityDataAccessor<Float> DATA_HEALTH_ID = defineId(LivingEntity.class);
    private static final EntityDataAccessor<List<ParticleOptions>> DATA_EFFECT_PARTICLES = defineId(LivingEntity.class);
    private static final EntityDataAccessor<Boolean> DATA_EFFECT_AMBIENCE_ID = defineId(LivingEntity.class);
    private static final EntityDataAccessor<Optional<BlockPos>> SLEEPING_POS_ID = defineId(LivingEntity.class);

    protected final EntityEquipment equipment = new EntityEquipment();
    protected int autoSpinAttackTicks;
    /**
     * Kept in a plain field; the game stores these flags in synced entity data.
     */
    private byte livingFlags;
    public int hurtTime;
    public float yBodyRot, yBodyRotO;
    public float yHeadRot, yHeadRotO;

    protected LivingEntity() {
    }

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Always the max health here; the game reads synced health.
     */
    public float getHealth() { return getMaxHealth(); }
    /**
     * Fixed at 20, where the game reads the max health attribute.
     */
    public float getMaxHealth() { return 20f; }
    public boolean isDeadOrDying() { return getHealth() <= 0f; }
    public boolean isBaby() { return false; }

    @Override
    public void setYHeadRot(float yHeadRot) { this.yHeadRot = yHeadRot; }

    /**
     * Always empty here; the game reads the entity's equipment.
     */
    public ItemStack getItemBySlot(EquipmentSlot slot) { return ItemStack.EMPTY; }
    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    public ItemStack getUseItem() { return ItemStack.EMPTY; }
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return null; }
    public static boolean canGlideUsing(ItemStack stack, EquipmentSlot slot) { return false; }

    protected void setLivingEntityFlag(int flag, boolean value) {
        livingFlags = (byte) (value ? livingFlags | flag : livingFlags & ~flag);
    }
    public boolean isUsingItem() { return (livingFlags & 1) != 0; }
    public void stopUsingItem() { setLivingEntityFlag(1, false); }
    public boolean isAutoSpinAttack() { return (livingFlags & 4) != 0; }
    public boolean isFallFlying() { return getSharedFlag(7); }
    /**
     * The game checks for a sleeping position, not the pose.
     */
    public boolean isSleeping() { return getPose() == Pose.SLEEPING; }
    public boolean onClimbable() { return false; }
    public boolean isBlocking() { return false; }
    public void aiStep() { }
    public void startAutoSpinAttack(int ticks, float damage, ItemStack stack) { }

    public void swing(InteractionHand hand, SwingAnimation animation, boolean updateSelf) { }
    public void animateHurt(float yaw) { }
    public void calculateEntityAnimation(boolean includeHeight) { }
}
