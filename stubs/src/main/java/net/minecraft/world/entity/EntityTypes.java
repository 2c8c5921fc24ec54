// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.animal.armadillo.Armadillo;
import net.minecraft.world.entity.animal.axolotl.Axolotl;
import net.minecraft.world.entity.animal.bee.Bee;
import net.minecraft.world.entity.animal.camel.Camel;
import net.minecraft.world.entity.animal.chicken.Chicken;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.animal.cow.MushroomCow;
import net.minecraft.world.entity.animal.dolphin.Dolphin;
import net.minecraft.world.entity.animal.equine.Horse;
import net.minecraft.world.entity.animal.equine.Llama;
import net.minecraft.world.entity.animal.feline.Cat;
import net.minecraft.world.entity.animal.fish.Pufferfish;
import net.minecraft.world.entity.animal.fish.Salmon;
import net.minecraft.world.entity.animal.fish.TropicalFish;
import net.minecraft.world.entity.animal.fox.Fox;
import net.minecraft.world.entity.animal.frog.Frog;
import net.minecraft.world.entity.animal.goat.Goat;
import net.minecraft.world.entity.animal.golem.CopperGolem;
import net.minecraft.world.entity.animal.happyghast.HappyGhast;
import net.minecraft.world.entity.animal.nautilus.ZombieNautilus;
import net.minecraft.world.entity.animal.panda.Panda;
import net.minecraft.world.entity.animal.parrot.Parrot;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.animal.rabbit.Rabbit;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.animal.sniffer.Sniffer;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.Cushion;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.entity.decoration.painting.Painting;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enderman;
import net.minecraft.world.entity.monster.Guardian;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.entity.monster.creaking.Creaking;
import net.minecraft.world.entity.monster.cubemob.AbstractCubeMob;
import net.minecraft.world.entity.monster.skeleton.Skeleton;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.monster.zombie.ZombieVillager;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.EyeOfEnder;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.entity.projectile.hurtingprojectile.WitherSkull;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;

/**
 * The entity type constants the mod names, each registered in BuiltInRegistries.ENTITY_TYPE under its vanilla
 * name. A type whose own entity class is not stood in here carries its nearest stood-in superclass.
 */
public final class EntityTypes {
    /**
     * Minecraft declares these constants on EntityType itself and builds each with its size and
     * other settings; here each type carries only its name and class.
     */
    public static final EntityType<AbstractBoat> ACACIA_BOAT = register("acacia_boat", AbstractBoat.class);
    public static final EntityType<AbstractBoat> ACACIA_CHEST_BOAT = register("acacia_chest_boat", AbstractBoat.class);
    public static final EntityType<AreaEffectCloud> AREA_EFFECT_CLOUD =
            register("area_effect_cloud", AreaEffectCloud.class);
    public static final EntityType<Armadillo> ARMADILLO = register("armadillo", Armadillo.class);
    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand", ArmorStand.class);
    public static final EntityType<Arrow> ARROW = register("arrow", Arrow.class);
    public static final EntityType<Axolotl> AXOLOTL = register("axolotl", Axolotl.class);
    public static final EntityType<AbstractBoat> BAMBOO_CHEST_RAFT = register("bamboo_chest_raft", AbstractBoat.class);
    public static final EntityType<AbstractBoat> BAMBOO_RAFT = register("bamboo_raft", AbstractBoat.class);
    public static final EntityType<Bee> BEE = register("bee", Bee.class);
    public static final EntityType<AbstractBoat> BIRCH_BOAT = register("birch_boat", AbstractBoat.class);
    public static final EntityType<AbstractBoat> BIRCH_CHEST_BOAT = register("birch_chest_boat", AbstractBoat.class);
    public static final EntityType<Camel> CAMEL = register("camel", Camel.class);
    public static final EntityType<Camel> CAMEL_HUSK = register("camel_husk", Camel.class);
    public static final EntityType<Cat> CAT = register("cat", Cat.class);
    public static final EntityType<AbstractBoat> CHERRY_BOAT = register("cherry_boat", AbstractBoat.class);
    public static final EntityType<AbstractBoat> CHERRY_CHEST_BOAT = register("cherry_chest_boat", AbstractBoat.class);
    public static final EntityType<Chicken> CHICKEN = register("chicken", Chicken.class);
    public static final EntityType<CopperGolem> COPPER_GOLEM = register("copper_golem", CopperGolem.class);
    public static final EntityType<Cow> COW = register("cow", Cow.class);
    public static final EntityType<Creaking> CREAKING = register("creaking", Creaking.class);
    public static final EntityType<Creeper> CREEPER = register("creeper", Creeper.class);
    public static final EntityType<Cushion> CUSHION = register("cushion", Cushion.class);
    public static final EntityType<AbstractBoat> DARK_OAK_BOAT = register("dark_oak_boat", AbstractBoat.class);
    public static final EntityType<AbstractBoat> DARK_OAK_CHEST_BOAT =
            register("dark_oak_chest_boat", AbstractBoat.class);
    public static final EntityType<Dolphin> DOLPHIN = register("dolphin", Dolphin.class);
    public static final EntityType<ThrowableItemProjectile> EGG = register("egg", ThrowableItemProjectile.class);
    public static final EntityType<Guardian> ELDER_GUARDIAN = register("elder_guardian", Guardian.class);
    public static final EntityType<Enderman> ENDERMAN = register("enderman", Enderman.class);
    public static final EntityType<EnderDragon> ENDER_DRAGON = register("ender_dragon", EnderDragon.class);
    public static final EntityType<EndCrystal> END_CRYSTAL = register("end_crystal", EndCrystal.class);
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = register("experience_orb", ExperienceOrb.class);
    public static final EntityType<EyeOfEnder> EYE_OF_ENDER = register("eye_of_ender", EyeOfEnder.class);
    public static final EntityType<FallingBlockEntity> FALLING_BLOCK =
            register("falling_block", FallingBlockEntity.class);
    public static final EntityType<FireworkRocketEntity> FIREWORK_ROCKET =
            register("firework_rocket", FireworkRocketEntity.class);
    public static final EntityType<FishingHook> FISHING_BOBBER = register("fishing_bobber", FishingHook.class);
    public static final EntityType<Fox> FOX = register("fox", Fox.class);
    public static final EntityType<Frog> FROG = register("frog", Frog.class);
    public static final EntityType<ItemFrame> GLOW_ITEM_FRAME = register("glow_item_frame", ItemFrame.class);
    public static final EntityType<Goat> GOAT = register("goat", Goat.class);
    public static final EntityType<Guardian> GUARDIAN = register("guardian", Guardian.class);
    public static final EntityType<HappyGhast> HAPPY_GHAST = register("happy_ghast", HappyGhast.class);
    public static final EntityType<Horse> HORSE = register("horse", Horse.class);
    public static final EntityType<Interaction> INTERACTION = register("interaction", Interaction.class);
    public static final EntityType<ItemEntity> ITEM = register("item", ItemEntity.class);
    public static final EntityType<ItemFrame> ITEM_FRAME = register("item_frame", ItemFrame.class);
    public static final EntityType<AbstractBoat> JUNGLE_BOAT = register("jungle_boat", AbstractBoat.class);
    public static final EntityType<AbstractBoat> JUNGLE_CHEST_BOAT = register("jungle_chest_boat", AbstractBoat.class);
    public static final EntityType<ThrowableItemProjectile> LINGERING_POTION =
            register("lingering_potion", ThrowableItemProjectile.class);
    public static final EntityType<Llama> LLAMA = register("llama", Llama.class);
    public static final EntityType<AbstractCubeMob> MAGMA_CUBE = register("magma_cube", AbstractCubeMob.class);
    public static final EntityType<AbstractBoat> MANGROVE_BOAT = register("mangrove_boat", AbstractBoat.class);
    public static final EntityType<AbstractBoat> MANGROVE_CHEST_BOAT =
            register("mangrove_chest_boat", AbstractBoat.class);
    public static final EntityType<Mannequin> MANNEQUIN = register("mannequin", Mannequin.class);
    public static final EntityType<MushroomCow> MOOSHROOM = register("mooshroom", MushroomCow.class);
    public static final EntityType<AbstractBoat> OAK_BOAT = register("oak_boat", AbstractBoat.class);
    public static final EntityType<AbstractBoat> OAK_CHEST_BOAT = register("oak_chest_boat", AbstractBoat.class);
    public static final EntityType<Painting> PAINTING = register("painting", Painting.class);
    public static final EntityType<AbstractBoat> PALE_OAK_BOAT = register("pale_oak_boat", AbstractBoat.class);
    public static final EntityType<AbstractBoat> PALE_OAK_CHEST_BOAT =
            register("pale_oak_chest_boat", AbstractBoat.class);
    public static final EntityType<Panda> PANDA = register("panda", Panda.class);
    public static final EntityType<Parrot> PARROT = register("parrot", Parrot.class);
    public static final EntityType<Phantom> PHANTOM = register("phantom", Phantom.class);
    public static final EntityType<Pig> PIG = register("pig", Pig.class);
    public static final EntityType<Player> PLAYER = register("player", Player.class);
    public static final EntityType<Pufferfish> PUFFERFISH = register("pufferfish", Pufferfish.class);
    public static final EntityType<Rabbit> RABBIT = register("rabbit", Rabbit.class);
    public static final EntityType<Raider> RAVAGER = register("ravager", Raider.class);
    public static final EntityType<Salmon> SALMON = register("salmon", Salmon.class);
    public static final EntityType<Sheep> SHEEP = register("sheep", Sheep.class);
    public static final EntityType<Shulker> SHULKER = register("shulker", Shulker.class);
    public static final EntityType<Skeleton> SKELETON = register("skeleton", Skeleton.class);
    public static final EntityType<AbstractCubeMob> SLIME = register("slime", AbstractCubeMob.class);
    public static final EntityType<Sniffer> SNIFFER = register("sniffer", Sniffer.class);
    public static final EntityType<ThrowableItemProjectile> SNOWBALL =
            register("snowball", ThrowableItemProjectile.class);
    public static final EntityType<ThrowableItemProjectile> SPLASH_POTION =
            register("splash_potion", ThrowableItemProjectile.class);
    public static final EntityType<AbstractBoat> SPRUCE_BOAT = register("spruce_boat", AbstractBoat.class);
    public static final EntityType<AbstractBoat> SPRUCE_CHEST_BOAT = register("spruce_chest_boat", AbstractBoat.class);
    public static final EntityType<AbstractCubeMob> SULFUR_CUBE = register("sulfur_cube", AbstractCubeMob.class);
    public static final EntityType<PrimedTnt> TNT = register("tnt", PrimedTnt.class);
    public static final EntityType<AbstractMinecart> TNT_MINECART = register("tnt_minecart", AbstractMinecart.class);
    public static final EntityType<Llama> TRADER_LLAMA = register("trader_llama", Llama.class);
    public static final EntityType<ThrownTrident> TRIDENT = register("trident", ThrownTrident.class);
    public static final EntityType<TropicalFish> TROPICAL_FISH = register("tropical_fish", TropicalFish.class);
    public static final EntityType<Villager> VILLAGER = register("villager", Villager.class);
    public static final EntityType<Warden> WARDEN = register("warden", Warden.class);
    public static final EntityType<WitherBoss> WITHER = register("wither", WitherBoss.class);
    public static final EntityType<WitherSkull> WITHER_SKULL = register("wither_skull", WitherSkull.class);
    public static final EntityType<Wolf> WOLF = register("wolf", Wolf.class);
    public static final EntityType<Zombie> ZOMBIE = register("zombie", Zombie.class);
    public static final EntityType<ZombieNautilus> ZOMBIE_NAUTILUS = register("zombie_nautilus", ZombieNautilus.class);
    public static final EntityType<ZombieVillager> ZOMBIE_VILLAGER = register("zombie_villager", ZombieVillager.class);

    private EntityTypes() {
    }

    private static <T extends Entity> EntityType<T> register(String name, Class<T> type) {
        Identifier id = Identifier.withDefaultNamespace(name);
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, id, new EntityType<>(id, type));
    }
}
