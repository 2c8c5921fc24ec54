/*
 * Looks up, while the class initializes, a fixed list of static entity data accessor fields on
 * Minecraft entity classes, each named by its declaring class and field name. Each constant's
 * initializer calls of, which reads the field reflectively, logs any failure, and appends a
 * DataField to a shared list in declaration order, with a null accessor when the lookup failed.
 * all() hands out that list read-only, unresolved entries included. appliesTo lets a caller keep
 * only the entries that resolved and whose owner is a given entity class or one of its supertypes.
 */
package dev.talrorix.translate.entity;

import dev.talrorix.Talrorix;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Rotations;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.animal.armadillo.Armadillo;
import net.minecraft.world.entity.animal.axolotl.Axolotl;
import net.minecraft.world.entity.animal.bee.Bee;
import net.minecraft.world.entity.animal.camel.Camel;
import net.minecraft.world.entity.animal.chicken.Chicken;
import net.minecraft.world.entity.animal.chicken.ChickenSoundVariant;
import net.minecraft.world.entity.animal.chicken.ChickenVariant;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.animal.cow.CowSoundVariant;
import net.minecraft.world.entity.animal.cow.CowVariant;
import net.minecraft.world.entity.animal.cow.MushroomCow;
import net.minecraft.world.entity.animal.equine.AbstractChestedHorse;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.animal.equine.Horse;
import net.minecraft.world.entity.animal.equine.Llama;
import net.minecraft.world.entity.animal.feline.Cat;
import net.minecraft.world.entity.animal.feline.CatSoundVariant;
import net.minecraft.world.entity.animal.feline.CatVariant;
import net.minecraft.world.entity.animal.feline.Ocelot;
import net.minecraft.world.entity.animal.fish.Pufferfish;
import net.minecraft.world.entity.animal.fish.Salmon;
import net.minecraft.world.entity.animal.fish.TropicalFish;
import net.minecraft.world.entity.animal.fox.Fox;
import net.minecraft.world.entity.animal.frog.Frog;
import net.minecraft.world.entity.animal.frog.FrogVariant;
import net.minecraft.world.entity.animal.goat.Goat;
import net.minecraft.world.entity.animal.golem.CopperGolem;
import net.minecraft.world.entity.animal.golem.CopperGolemState;
import net.minecraft.world.entity.animal.golem.SnowGolem;
import net.minecraft.world.entity.animal.happyghast.HappyGhast;
import net.minecraft.world.entity.animal.nautilus.ZombieNautilus;
import net.minecraft.world.entity.animal.nautilus.ZombieNautilusVariant;
import net.minecraft.world.entity.animal.panda.Panda;
import net.minecraft.world.entity.animal.parrot.Parrot;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.animal.pig.PigSoundVariant;
import net.minecraft.world.entity.animal.pig.PigVariant;
import net.minecraft.world.entity.animal.polarbear.PolarBear;
import net.minecraft.world.entity.animal.rabbit.Rabbit;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.animal.sniffer.Sniffer;
import net.minecraft.world.entity.animal.turtle.Turtle;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.animal.wolf.WolfSoundVariant;
import net.minecraft.world.entity.animal.wolf.WolfVariant;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.Cushion;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.entity.decoration.painting.Painting;
import net.minecraft.world.entity.decoration.painting.PaintingVariant;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enderman;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.monster.Guardian;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.entity.monster.Strider;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.Zoglin;
import net.minecraft.world.entity.monster.creaking.Creaking;
import net.minecraft.world.entity.monster.cubemob.AbstractCubeMob;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.monster.illager.Pillager;
import net.minecraft.world.entity.monster.illager.SpellcasterIllager;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.monster.skeleton.Bogged;
import net.minecraft.world.entity.monster.skeleton.Skeleton;
import net.minecraft.world.entity.monster.spider.Spider;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.monster.zombie.ZombieVillager;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerData;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.EyeOfEnder;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.entity.projectile.hurtingprojectile.WitherSkull;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.entity.vehicle.VehicleEntity;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;
import net.minecraft.world.entity.vehicle.minecart.MinecartCommandBlock;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.block.WeatheringCopper;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Registry of {@link EntityDataAccessor} fields the translators touch. Each field is resolved
 * reflectively by owner and name. A missing or renamed field is logged and left without an
 * accessor instead of the whole mod failing to start.
 */
public final class DataFields {

    /**
     * A resolved accessor paired with the entity class it belongs to and its field name.
     * {@code accessor} is {@code null} when the field could not be resolved on this runtime.
     */
    public record DataField<T>(Class<?> owner, String name, EntityDataAccessor<T> accessor) {

        /**
         * True only when the accessor resolved and entityClass is owner itself or a subclass of
         * it, so an unresolved entry never matches any class. For example HEALTH, owned by
         * LivingEntity, matches Player.class but not ItemEntity.class, while SHARED_FLAGS, owned
         * by Entity, matches every entity class once resolved. The test needs only the class, not
         * an entity instance.
         */
        public boolean appliesTo(Class<?> entityClass) {
            // The accessor is tested first, so an unresolved entry gives false whatever owner
            // holds; isAssignableFrom throws NullPointerException if entityClass is null.
            return accessor != null && owner.isAssignableFrom(entityClass);
        }
    }

    /**
     * Filled by of as each constant below initializes, in declaration order. It must stay above
     * the first constant: static initializers run in textual order, and if this were declared
     * later it would still be null when the first of call adds to it. Failed lookups are added
     * too, so the list holds one entry per constant.
     */
    private static final List<DataField<?>> ALL = new ArrayList<>();

    /**
     * Holds only static constants; the private constructor keeps instances from being made.
     */
    private DataFields() {
    }

    /**
     * Owned by Entity, so once resolved these eight match every entity class in appliesTo.
     */
    public static final DataField<Byte> SHARED_FLAGS = of(Entity.class, "DATA_SHARED_FLAGS_ID");
    public static final DataField<Integer> AIR_SUPPLY = of(Entity.class, "DATA_AIR_SUPPLY_ID");
    /**
     * An empty Optional here is a normal value of the field at run time, distinct from this
     * DataField having a null accessor because the lookup failed.
     */
    public static final DataField<Optional<Component>> CUSTOM_NAME = of(Entity.class, "DATA_CUSTOM_NAME");
    public static final DataField<Boolean> CUSTOM_NAME_VISIBLE = of(Entity.class, "DATA_CUSTOM_NAME_VISIBLE");
    public static final DataField<Boolean> SILENT = of(Entity.class, "DATA_SILENT");
    public static final DataField<Boolean> NO_GRAVITY = of(Entity.class, "DATA_NO_GRAVITY");
    public static final DataField<Pose> POSE = of(Entity.class, "DATA_POSE");
    public static final DataField<Integer> TICKS_FROZEN = of(Entity.class, "DATA_TICKS_FROZEN");

    /**
     * Owned by LivingEntity: these five match players and other living entities but not, for
     * example, ItemEntity or PrimedTnt.
     */
    public static final DataField<Byte> LIVING_FLAGS = of(LivingEntity.class, "DATA_LIVING_ENTITY_FLAGS");
    public static final DataField<Float> HEALTH = of(LivingEntity.class, "DATA_HEALTH_ID");
    public static final DataField<List<ParticleOptions>> EFFECT_PARTICLES = of(LivingEntity.class, "DATA_EFFECT_PARTICLES");
    public static final DataField<Boolean> EFFECT_AMBIENCE = of(LivingEntity.class, "DATA_EFFECT_AMBIENCE_ID");
    public static final DataField<Optional<BlockPos>> SLEEPING_POS = of(LivingEntity.class, "SLEEPING_POS_ID");

    public static final DataField<Byte> MOB_FLAGS = of(Mob.class, "DATA_MOB_FLAGS_ID");
    /**
     * AGEABLE_BABY, ZOMBIE_BABY, PIGLIN_BABY and ZOGLIN_BABY all look up the name DATA_BABY_ID,
     * each on its own owner class, so they are four separate entries that resolve or fail
     * independently.
     */
    public static final DataField<Boolean> AGEABLE_BABY = of(AgeableMob.class, "DATA_BABY_ID");

    /**
     * getDeclaredField sees only fields declared directly on the class it is called on, so each
     * owner here must be the class that declares the field itself; naming a subclass or supertype
     * makes the lookup fail and leaves the accessor null.
     */
    public static final DataField<Byte> AVATAR_CUSTOMISATION = of(Avatar.class, "DATA_PLAYER_MODE_CUSTOMISATION");
    public static final DataField<Float> PLAYER_ABSORPTION = of(Player.class, "DATA_PLAYER_ABSORPTION_ID");
    /**
     * The two shoulder fields hold an OptionalInt, so an empty value is an ordinary state of the
     * field rather than a sign of a failed lookup.
     */
    public static final DataField<OptionalInt> PLAYER_SHOULDER_LEFT = of(Player.class, "DATA_SHOULDER_PARROT_LEFT");
    public static final DataField<OptionalInt> PLAYER_SHOULDER_RIGHT = of(Player.class, "DATA_SHOULDER_PARROT_RIGHT");

    /**
     * Entries owned by Mannequin match only Mannequin and its subclasses, even though field names
     * such as DATA_DESCRIPTION are generic.
     */
    public static final DataField<ResolvableProfile> MANNEQUIN_PROFILE = of(Mannequin.class, "DATA_PROFILE");
    public static final DataField<Boolean> MANNEQUIN_IMMOVABLE = of(Mannequin.class, "DATA_IMMOVABLE");
    public static final DataField<Optional<Component>> MANNEQUIN_DESCRIPTION = of(Mannequin.class, "DATA_DESCRIPTION");

    /**
     * DATA_FLAGS_ID is looked up on six owners, TamableAnimal, Bee, Fox, Vex, Blaze and Spider;
     * because resolution is per owner they are six distinct entries, and a failure on one leaves
     * the others untouched.
     */
    public static final DataField<Byte> TAMABLE_FLAGS = of(TamableAnimal.class, "DATA_FLAGS_ID");
    /**
     * The nested generic type is taken on trust from this declaration: of checks at run time only
     * that the value is an EntityDataAccessor, because T is erased.
     */
    public static final DataField<Optional<EntityReference<LivingEntity>>> TAMABLE_OWNER = of(TamableAnimal.class, "DATA_OWNERUUID_ID");

    /**
     * Each of the three Interaction fields resolves separately, so width can resolve while height
     * fails, and appliesTo then answers differently for the same class.
     */
    public static final DataField<Float> INTERACTION_WIDTH = of(Interaction.class, "DATA_WIDTH_ID");
    public static final DataField<Float> INTERACTION_HEIGHT = of(Interaction.class, "DATA_HEIGHT_ID");
    public static final DataField<Boolean> INTERACTION_RESPONSE = of(Interaction.class, "DATA_RESPONSE_ID");

    public static final DataField<Integer> XP_VALUE = of(ExperienceOrb.class, "DATA_VALUE");

    public static final DataField<Float> CLOUD_RADIUS = of(AreaEffectCloud.class, "DATA_RADIUS");
    public static final DataField<Boolean> CLOUD_WAITING = of(AreaEffectCloud.class, "DATA_WAITING");
    public static final DataField<ParticleOptions> CLOUD_PARTICLE = of(AreaEffectCloud.class, "DATA_PARTICLE");

    /**
     * The command minecart entries are owned by MinecartCommandBlock, the display entries by
     * AbstractMinecart and the hurt and damage entries by VehicleEntity, so the set of classes
     * appliesTo accepts widens as the owner moves up the hierarchy.
     */
    public static final DataField<String> COMMAND_MINECART_NAME = of(MinecartCommandBlock.class, "DATA_ID_COMMAND_NAME");
    public static final DataField<Component> COMMAND_MINECART_OUTPUT = of(MinecartCommandBlock.class, "DATA_ID_LAST_OUTPUT");
    public static final DataField<Optional<BlockState>> MINECART_DISPLAY_BLOCK = of(AbstractMinecart.class, "DATA_ID_CUSTOM_DISPLAY_BLOCK");
    public static final DataField<Integer> MINECART_DISPLAY_OFFSET = of(AbstractMinecart.class, "DATA_ID_DISPLAY_OFFSET");
    public static final DataField<Integer> VEHICLE_HURT = of(VehicleEntity.class, "DATA_ID_HURT");
    public static final DataField<Integer> VEHICLE_HURT_DIR = of(VehicleEntity.class, "DATA_ID_HURTDIR");
    public static final DataField<Float> VEHICLE_DAMAGE = of(VehicleEntity.class, "DATA_ID_DAMAGE");
    /**
     * Owned by AbstractBoat, so these match any boat class extending it, not one concrete boat
     * type.
     */
    public static final DataField<Boolean> BOAT_PADDLE_LEFT = of(AbstractBoat.class, "DATA_ID_PADDLE_LEFT");
    public static final DataField<Boolean> BOAT_PADDLE_RIGHT = of(AbstractBoat.class, "DATA_ID_PADDLE_RIGHT");
    public static final DataField<Integer> BOAT_BUBBLE_TIME = of(AbstractBoat.class, "DATA_ID_BUBBLE_TIME");

    /**
     * The six pose entries that follow each hold a Rotations value and are looked up by their own
     * names, so one limb failing to resolve does not affect the others.
     */
    public static final DataField<Byte> ARMOR_STAND_FLAGS = of(ArmorStand.class, "DATA_CLIENT_FLAGS");
    public static final DataField<Rotations> ARMOR_STAND_HEAD = of(ArmorStand.class, "DATA_HEAD_POSE");
    public static final DataField<Rotations> ARMOR_STAND_BODY = of(ArmorStand.class, "DATA_BODY_POSE");
    public static final DataField<Rotations> ARMOR_STAND_LEFT_ARM = of(ArmorStand.class, "DATA_LEFT_ARM_POSE");
    public static final DataField<Rotations> ARMOR_STAND_RIGHT_ARM = of(ArmorStand.class, "DATA_RIGHT_ARM_POSE");
    public static final DataField<Rotations> ARMOR_STAND_LEFT_LEG = of(ArmorStand.class, "DATA_LEFT_LEG_POSE");
    public static final DataField<Rotations> ARMOR_STAND_RIGHT_LEG = of(ArmorStand.class, "DATA_RIGHT_LEG_POSE");

    /**
     * PAINTING_VARIANT holds a Holder, a registry reference, whereas HORSE_VARIANT, PARROT_VARIANT
     * and LLAMA_VARIANT hold a plain Integer; the declared T decides which one a translator
     * receives.
     */
    public static final DataField<Holder<PaintingVariant>> PAINTING_VARIANT = of(Painting.class, "DATA_PAINTING_VARIANT_ID");
    /**
     * ITEM_FRAME_ITEM and ITEM_ENTITY_ITEM both look up DATA_ITEM, one on ItemFrame and one on
     * ItemEntity, and stay separate entries.
     */
    public static final DataField<ItemStack> ITEM_FRAME_ITEM = of(ItemFrame.class, "DATA_ITEM");
    public static final DataField<Integer> ITEM_FRAME_ROTATION = of(ItemFrame.class, "DATA_ROTATION");

    public static final DataField<Integer> FISHING_HOOKED = of(FishingHook.class, "DATA_HOOKED_ENTITY");
    public static final DataField<Boolean> FISHING_BITING = of(FishingHook.class, "DATA_BITING");

    public static final DataField<ItemStack> FIREWORK_ITEM = of(FireworkRocketEntity.class, "DATA_ID_FIREWORKS_ITEM");
    /**
     * OptionalInt, like the shoulder fields, so an empty value is a valid state and not a lookup
     * failure.
     */
    public static final DataField<OptionalInt> FIREWORK_ATTACHED = of(FireworkRocketEntity.class, "DATA_ATTACHED_TO_TARGET");
    public static final DataField<Boolean> FIREWORK_SHOT_AT_ANGLE = of(FireworkRocketEntity.class, "DATA_SHOT_AT_ANGLE");

    /**
     * Trident entries are owned by ThrownTrident and arrow entries by AbstractArrow, so the arrow
     * entries also match ThrownTrident only if it is a subclass of AbstractArrow.
     */
    public static final DataField<Boolean> TRIDENT_FOIL = of(ThrownTrident.class, "ID_FOIL");
    public static final DataField<Byte> TRIDENT_LOYALTY = of(ThrownTrident.class, "ID_LOYALTY");
    public static final DataField<Byte> ARROW_FLAGS = of(AbstractArrow.class, "ID_FLAGS");
    public static final DataField<Boolean> ARROW_IN_GROUND = of(AbstractArrow.class, "IN_GROUND");
    public static final DataField<Integer> ARROW_EFFECT_COLOR = of(Arrow.class, "ID_EFFECT_COLOR");
    public static final DataField<Boolean> WITHER_SKULL_DANGEROUS = of(WitherSkull.class, "DATA_DANGEROUS");
    /**
     * DATA_ITEM_STACK is looked up on both ThrowableItemProjectile and EyeOfEnder; each owner
     * gives its own accessor.
     */
    public static final DataField<ItemStack> THROWN_ITEM = of(ThrowableItemProjectile.class, "DATA_ITEM_STACK");
    public static final DataField<ItemStack> EYE_OF_ENDER_ITEM = of(EyeOfEnder.class, "DATA_ITEM_STACK");
    public static final DataField<Optional<BlockPos>> END_CRYSTAL_BEAM = of(EndCrystal.class, "DATA_BEAM_TARGET");
    public static final DataField<Boolean> END_CRYSTAL_SHOW_BOTTOM = of(EndCrystal.class, "DATA_SHOW_BOTTOM");

    /**
     * Four Integer fields on WitherBoss, each resolved by its own name, so losing one does not
     * drop the others.
     */
    public static final DataField<Integer> WITHER_TARGET_A = of(WitherBoss.class, "DATA_TARGET_A");
    public static final DataField<Integer> WITHER_TARGET_B = of(WitherBoss.class, "DATA_TARGET_B");
    public static final DataField<Integer> WITHER_TARGET_C = of(WitherBoss.class, "DATA_TARGET_C");
    public static final DataField<Integer> WITHER_INVULNERABLE = of(WitherBoss.class, "DATA_ID_INV");
    public static final DataField<Integer> TNT_FUSE = of(PrimedTnt.class, "DATA_FUSE_ID");
    public static final DataField<BlockPos> FALLING_BLOCK_START = of(FallingBlockEntity.class, "DATA_START_POS");
    public static final DataField<ItemStack> ITEM_ENTITY_ITEM = of(ItemEntity.class, "DATA_ITEM");

    /**
     * SNIFFER_STATE and ARMADILLO_STATE declare nested enum types as T; that T exists only at
     * compile time, so a change in those types is not caught when of runs.
     */
    public static final DataField<Sniffer.State> SNIFFER_STATE = of(Sniffer.class, "DATA_STATE");
    public static final DataField<Byte> BEE_FLAGS = of(Bee.class, "DATA_FLAGS_ID");
    /**
     * Long values, as are WOLF_ANGER_END and CAMEL_POSE_CHANGE; the boxed type must match what the
     * field holds, since of does not check it.
     */
    public static final DataField<Long> BEE_ANGER_END = of(Bee.class, "DATA_ANGER_END_TIME");
    public static final DataField<Integer> FOX_TYPE = of(Fox.class, "DATA_TYPE_ID");
    public static final DataField<Byte> FOX_FLAGS = of(Fox.class, "DATA_FLAGS_ID");
    public static final DataField<Holder<ZombieNautilusVariant>> ZOMBIE_NAUTILUS_VARIANT = of(ZombieNautilus.class, "DATA_VARIANT_ID");

    public static final DataField<Boolean> ALLAY_DANCING = of(Allay.class, "DATA_DANCING");
    public static final DataField<Byte> SHEEP_WOOL = of(Sheep.class, "DATA_WOOL_ID");
    public static final DataField<Boolean> RAIDER_CELEBRATING = of(Raider.class, "IS_CELEBRATING");

    /**
     * Three Byte entries and one Integer on Panda, each looked up by its own name on the same
     * owner.
     */
    public static final DataField<Byte> PANDA_MAIN_GENE = of(Panda.class, "MAIN_GENE_ID");
    public static final DataField<Byte> PANDA_HIDDEN_GENE = of(Panda.class, "HIDDEN_GENE_ID");
    public static final DataField<Byte> PANDA_FLAGS = of(Panda.class, "DATA_ID_FLAGS");
    public static final DataField<Integer> PANDA_EAT_COUNTER = of(Panda.class, "EAT_COUNTER");
    public static final DataField<Boolean> CAMEL_DASH = of(Camel.class, "DASH");
    public static final DataField<Long> CAMEL_POSE_CHANGE = of(Camel.class, "LAST_POSE_CHANGE_TICK");
    /**
     * Pig, Wolf, Cat, Chicken and Cow each get a separate variant entry and sound variant entry,
     * both holding a Holder, under the shared names DATA_VARIANT_ID and DATA_SOUND_VARIANT_ID.
     */
    public static final DataField<Holder<PigVariant>> PIG_VARIANT = of(Pig.class, "DATA_VARIANT_ID");
    public static final DataField<Holder<PigSoundVariant>> PIG_SOUND_VARIANT = of(Pig.class, "DATA_SOUND_VARIANT_ID");
    public static final DataField<Integer> HORSE_VARIANT = of(Horse.class, "DATA_ID_TYPE_VARIANT");
    public static final DataField<Boolean> TURTLE_HAS_EGG = of(Turtle.class, "HAS_EGG");
    public static final DataField<Boolean> TURTLE_LAYING_EGG = of(Turtle.class, "LAYING_EGG");
    public static final DataField<Integer> LLAMA_STRENGTH = of(Llama.class, "DATA_STRENGTH_ID");
    public static final DataField<Integer> LLAMA_VARIANT = of(Llama.class, "DATA_VARIANT_ID");
    public static final DataField<Boolean> CHESTED_HORSE_CHEST = of(AbstractChestedHorse.class, "DATA_ID_CHEST");
    public static final DataField<Byte> HORSE_FLAGS = of(AbstractHorse.class, "DATA_ID_FLAGS");

    public static final DataField<Boolean> WOLF_INTERESTED = of(Wolf.class, "DATA_INTERESTED_ID");
    public static final DataField<Integer> WOLF_COLLAR = of(Wolf.class, "DATA_COLLAR_COLOR");
    public static final DataField<Long> WOLF_ANGER_END = of(Wolf.class, "DATA_ANGER_END_TIME");
    public static final DataField<Holder<WolfVariant>> WOLF_VARIANT = of(Wolf.class, "DATA_VARIANT_ID");
    public static final DataField<Holder<WolfSoundVariant>> WOLF_SOUND_VARIANT = of(Wolf.class, "DATA_SOUND_VARIANT_ID");
    public static final DataField<Integer> PARROT_VARIANT = of(Parrot.class, "DATA_VARIANT_ID");
    public static final DataField<Boolean> GOAT_SCREAMING = of(Goat.class, "DATA_IS_SCREAMING_GOAT");
    public static final DataField<Boolean> GOAT_LEFT_HORN = of(Goat.class, "DATA_HAS_LEFT_HORN");
    public static final DataField<Boolean> GOAT_RIGHT_HORN = of(Goat.class, "DATA_HAS_RIGHT_HORN");
    public static final DataField<Holder<CatVariant>> CAT_VARIANT = of(Cat.class, "DATA_VARIANT_ID");
    public static final DataField<Boolean> CAT_LYING = of(Cat.class, "IS_LYING");
    public static final DataField<Boolean> CAT_RELAXED = of(Cat.class, "RELAX_STATE_ONE");
    public static final DataField<Integer> CAT_COLLAR = of(Cat.class, "DATA_COLLAR_COLOR");
    public static final DataField<Holder<CatSoundVariant>> CAT_SOUND_VARIANT = of(Cat.class, "DATA_SOUND_VARIANT_ID");
    public static final DataField<Boolean> POLAR_BEAR_STANDING = of(PolarBear.class, "DATA_STANDING_ID");
    public static final DataField<Holder<ChickenVariant>> CHICKEN_VARIANT = of(Chicken.class, "DATA_VARIANT_ID");
    public static final DataField<Holder<ChickenSoundVariant>> CHICKEN_SOUND_VARIANT = of(Chicken.class, "DATA_SOUND_VARIANT_ID");
    public static final DataField<Boolean> OCELOT_TRUSTING = of(Ocelot.class, "DATA_TRUSTING");
    public static final DataField<Holder<FrogVariant>> FROG_VARIANT = of(Frog.class, "DATA_VARIANT_ID");
    public static final DataField<OptionalInt> FROG_TONGUE_TARGET = of(Frog.class, "DATA_TONGUE_TARGET_ID");
    public static final DataField<Boolean> HAPPY_GHAST_LEASH_HOLDER = of(HappyGhast.class, "IS_LEASH_HOLDER");
    public static final DataField<Boolean> HAPPY_GHAST_STAYS_STILL = of(HappyGhast.class, "STAYS_STILL");
    public static final DataField<Integer> RABBIT_TYPE = of(Rabbit.class, "DATA_TYPE_ID");
    public static final DataField<Byte> SNOW_GOLEM_PUMPKIN = of(SnowGolem.class, "DATA_PUMPKIN_ID");
    public static final DataField<Integer> SALMON_TYPE = of(Salmon.class, "DATA_TYPE");
    public static final DataField<Integer> PUFFERFISH_PUFF = of(Pufferfish.class, "PUFF_STATE");
    /**
     * The two CopperGolem entries carry different enum types, WeatheringCopper.WeatherState and
     * CopperGolemState, even though both describe the same owner.
     */
    public static final DataField<WeatheringCopper.WeatherState> COPPER_GOLEM_WEATHER = of(CopperGolem.class, "DATA_WEATHER_STATE");
    public static final DataField<CopperGolemState> COPPER_GOLEM_STATE = of(CopperGolem.class, "COPPER_GOLEM_STATE");
    public static final DataField<Integer> TROPICAL_FISH_VARIANT = of(TropicalFish.class, "DATA_ID_TYPE_VARIANT");
    public static final DataField<Integer> AXOLOTL_VARIANT = of(Axolotl.class, "DATA_VARIANT");
    public static final DataField<Boolean> AXOLOTL_PLAYING_DEAD = of(Axolotl.class, "DATA_PLAYING_DEAD");
    public static final DataField<Integer> MOOSHROOM_TYPE = of(MushroomCow.class, "DATA_TYPE");
    public static final DataField<Holder<CowVariant>> COW_VARIANT = of(Cow.class, "DATA_VARIANT_ID");
    public static final DataField<Holder<CowSoundVariant>> COW_SOUND_VARIANT = of(Cow.class, "DATA_SOUND_VARIANT_ID");
    public static final DataField<Armadillo.ArmadilloState> ARMADILLO_STATE = of(Armadillo.class, "ARMADILLO_STATE");
    /**
     * DATA_VILLAGER_DATA is resolved once on Villager and once on ZombieVillager, giving two
     * accessors of the same declared type.
     */
    public static final DataField<VillagerData> VILLAGER_DATA = of(Villager.class, "DATA_VILLAGER_DATA");
    public static final DataField<VillagerData> ZOMBIE_VILLAGER_DATA = of(ZombieVillager.class, "DATA_VILLAGER_DATA");
    public static final DataField<Boolean> ZOMBIE_VILLAGER_CONVERTING = of(ZombieVillager.class, "DATA_CONVERTING_ID");

    public static final DataField<Byte> VEX_FLAGS = of(Vex.class, "DATA_FLAGS_ID");
    public static final DataField<Boolean> GHAST_CHARGING = of(Ghast.class, "DATA_IS_CHARGING");
    public static final DataField<Byte> BLAZE_FLAGS = of(Blaze.class, "DATA_FLAGS_ID");
    public static final DataField<Byte> BAT_FLAGS = of(Bat.class, "DATA_ID_FLAGS");
    public static final DataField<Boolean> ZOGLIN_BABY = of(Zoglin.class, "DATA_BABY_ID");
    public static final DataField<Boolean> GUARDIAN_MOVING = of(Guardian.class, "DATA_ID_MOVING");
    public static final DataField<Integer> GUARDIAN_TARGET = of(Guardian.class, "DATA_ID_ATTACK_TARGET");
    /**
     * ID_SIZE is looked up on Phantom and on AbstractCubeMob; the latter entry matches any
     * subclass of AbstractCubeMob.
     */
    public static final DataField<Integer> PHANTOM_SIZE = of(Phantom.class, "ID_SIZE");
    public static final DataField<Boolean> WITCH_USING_ITEM = of(Witch.class, "DATA_USING_ITEM");
    public static final DataField<Integer> CREEPER_SWELL_DIR = of(Creeper.class, "DATA_SWELL_DIR");
    public static final DataField<Boolean> CREEPER_POWERED = of(Creeper.class, "DATA_IS_POWERED");
    public static final DataField<Boolean> CREEPER_IGNITED = of(Creeper.class, "DATA_IS_IGNITED");
    public static final DataField<Direction> SHULKER_ATTACH_FACE = of(Shulker.class, "DATA_ATTACH_FACE_ID");
    public static final DataField<Byte> SHULKER_PEEK = of(Shulker.class, "DATA_PEEK_ID");
    public static final DataField<Byte> SHULKER_COLOR = of(Shulker.class, "DATA_COLOR_ID");
    public static final DataField<Optional<BlockState>> ENDERMAN_CARRIED = of(Enderman.class, "DATA_CARRY_STATE");
    public static final DataField<Boolean> ENDERMAN_CREEPY = of(Enderman.class, "DATA_CREEPY");
    public static final DataField<Integer> CUBE_SIZE = of(AbstractCubeMob.class, "ID_SIZE");
    public static final DataField<Boolean> BOGGED_SHEARED = of(Bogged.class, "DATA_SHEARED");
    public static final DataField<Boolean> STRIDER_SUFFOCATING = of(Strider.class, "DATA_SUFFOCATING");
    public static final DataField<Boolean> PILLAGER_CHARGING = of(Pillager.class, "IS_CHARGING_CROSSBOW");
    public static final DataField<Byte> SPELLCASTER_SPELL = of(SpellcasterIllager.class, "DATA_SPELL_CASTING_ID");
    public static final DataField<Boolean> CREAKING_CAN_MOVE = of(Creaking.class, "CAN_MOVE");
    public static final DataField<Boolean> CREAKING_ACTIVE = of(Creaking.class, "IS_ACTIVE");
    public static final DataField<Boolean> CREAKING_TEARING_DOWN = of(Creaking.class, "IS_TEARING_DOWN");
    public static final DataField<Byte> SPIDER_FLAGS = of(Spider.class, "DATA_FLAGS_ID");
    public static final DataField<Boolean> ZOMBIE_BABY = of(Zombie.class, "DATA_BABY_ID");
    public static final DataField<Boolean> ZOMBIE_DROWNED_CONVERSION = of(Zombie.class, "DATA_DROWNED_CONVERSION_ID");
    public static final DataField<Boolean> PIGLIN_BABY = of(Piglin.class, "DATA_BABY_ID");
    public static final DataField<Boolean> PIGLIN_CHARGING = of(Piglin.class, "DATA_IS_CHARGING_CROSSBOW");
    public static final DataField<Boolean> PIGLIN_DANCING = of(Piglin.class, "DATA_IS_DANCING");
    /**
     * DATA_IMMUNE_TO_ZOMBIFICATION is looked up on AbstractPiglin and separately on Hoglin, so
     * each owner's entry resolves independently.
     */
    public static final DataField<Boolean> ABSTRACT_PIGLIN_IMMUNE = of(AbstractPiglin.class, "DATA_IMMUNE_TO_ZOMBIFICATION");
    public static final DataField<Boolean> HOGLIN_IMMUNE = of(Hoglin.class, "DATA_IMMUNE_TO_ZOMBIFICATION");
    public static final DataField<Boolean> SKELETON_STRAY_CONVERSION = of(Skeleton.class, "DATA_STRAY_CONVERSION_ID");
    public static final DataField<Integer> WARDEN_ANGER = of(Warden.class, "CLIENT_ANGER_LEVEL");
    /**
     * The last constant, so CUSHION_COLOR is the final entry in the list all() returns.
     */
    public static final DataField<DyeColor> CUSHION_COLOR = of(Cushion.class, "DATA_COLOR");

    /**
     * The suppression covers the cast of the field value to EntityDataAccessor<T>, which cannot be
     * checked against T.
     */
    @SuppressWarnings("unchecked")
    private static <T> DataField<T> of(Class<?> owner, String name) {
        // Starts as null so that a failure at any step of the try block leaves no accessor.
        EntityDataAccessor<T> accessor = null;
        try {
            // Only fields declared on owner itself are visible here; an inherited or misspelled
            // name throws NoSuchFieldException, a ReflectiveOperationException caught below.
            Field field = owner.getDeclaredField(name);
            // Lets get read the field whatever its access modifier; under module rules this can
            // throw InaccessibleObjectException or SecurityException, both RuntimeExceptions
            // caught below.
            field.setAccessible(true);
            // get(null) reads a static field; on an instance field it throws NullPointerException.
            // The cast checks only the raw EntityDataAccessor type, so a value of another class
            // throws ClassCastException, while a wrong T goes unnoticed here.
            accessor = (EntityDataAccessor<T>) field.get(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Names the failed field by its owner's simple name and field name, with the exception
            // passed last; control then falls through so the entry is still created.
            Talrorix.LOG.error("Entity data field {}.{} not found; it will not be translated",
                    owner.getSimpleName(), name, e);
        }
        // Built on both the success and failure paths, so callers reading accessor directly
        // instead of through appliesTo must handle null.
        DataField<T> result = new DataField<>(owner, name, accessor);
        // ALL is not synchronized; it is only added to here, during class initialization, which
        // the JVM runs once per class under its own lock.
        ALL.add(result);
        return result;
    }

    /**
     * Returns a read-only view backed by ALL, not a copy; adding through it throws
     * UnsupportedOperationException. Another class reaching this method first triggers
     * initialization of this class, which fills ALL completely before the call proceeds, so the
     * view holds every constant, resolved or not, in declaration order from SHARED_FLAGS to
     * CUSHION_COLOR.
     */
    public static List<DataField<?>> all() {
        return Collections.unmodifiableList(ALL);
    }
}
