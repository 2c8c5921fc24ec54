/*
 * Converts a tracked Bedrock entity's data map, flags and tracker fields into Java entity metadata
 * values written into a DataBatch. translate runs three passes in a fixed order: slots shared by
 * every entity, LivingEntity slots only when the entity is marked living, and then type-specific
 * slots that fan out into helpers grouped by projectiles, vehicles, monsters, animals and armor
 * stands. Most slots are written only when their source is present, meaning the data key exists,
 * flagsKnown is set or a session property resolves, so missing source data produces no write for
 * that field. References to other entities are resolved through the session's EntityTracker,
 * blocks through BlockTranslator, text through BedrockText, and registry-backed variants through
 * EntityVariants and PropertyRegistry.
 */
package dev.talrorix.translate.entity;

import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.chat.BedrockText;
import dev.talrorix.translate.join.JavaPeer;
import dev.talrorix.translate.world.BlockTranslator;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.Rotations;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.PowerParticleOption;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.armadillo.Armadillo;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.FireworkExplosion;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.level.block.state.BlockState;

import org.cloudburstmc.math.vector.Vector3i;
import org.cloudburstmc.protocol.bedrock.data.ParticleType;
import org.cloudburstmc.protocol.bedrock.data.definitions.BlockDefinition;
import org.cloudburstmc.protocol.bedrock.data.entity.EntityDataTypes;
import org.cloudburstmc.protocol.bedrock.data.entity.EntityFlag;

/** Translates a tracked Bedrock entity's data into Java entity metadata. */
public final class MetadataTranslator {

    /**
     * Sixteen-entry colour table indexed by the unsigned bytes of a firework explosion's colour
     * and fade arrays; fireworkColors sends any index of 16 or more to entry 0.
     */
    private static final int[] FIREWORK_COLORS = {
            0x1E1B1B, 0xB3312C, 0x3B511A, 0x51301A, 0x253192, 0x7B2FBE, 0x287697, 0xABABAB,
            0x434343, 0xD88198, 0x41CD34, 0xDECF2A, 0x6689D3, 0xC354CD, 0xEB8844, 0xF0F0F0};
    /**
     * Skin-part mask sent for every player and mannequin except the local player, whose own mask
     * is read from the Java client's reported information when available.
     */
    private static final byte ALL_SKIN_PARTS = 0x7F;

    /**
     * Only static helpers are exposed, so no instances are ever created.
     */
    private MetadataTranslator() {
    }

    /** Emits all metadata this entity currently has. */
    public static void translate(TalrorixSession session, TrackedEntity entity, DataBatch out) {
        // Shared slots are written first for every entity kind, including projectiles, vehicles
        // and markers.
        common(session, entity, out);
        // Non-living entities never reach living, so they get no health, effect particles, mob
        // flags, baby flags or sleeping position.
        if (entity.living) living(session, entity, out);
        // Runs last and always, reading the session's PropertyRegistry and the variant and colour
        // keys that its helpers need.
        specific(session, entity, out);
    }

    /**
     * True when entity.javaClass is the given type or any subclass or implementor of it, so
     * Monster.class matches every class that extends Monster.
     */
    private static boolean is(TrackedEntity entity, Class<?> type) {
        return type.isAssignableFrom(entity.javaClass);
    }

    // ---------- shared (Entity) and living (LivingEntity) slots ----------

    private static void common(TalrorixSession session, TrackedEntity entity, DataBatch out) {
        // Every flag-derived slot in this block depends on flagsKnown; when it is false the
        // entity's flags are treated as unknown and none of these fields are written, rather than
        // being sent as all-clear.
        if (entity.flagsKnown) {
            byte flags = 0;
            // Fire is only shown when the entity is not immune; an entity carrying both ON_FIRE
            // and FIRE_IMMUNE gets no 0x01 bit.
            if (entity.flag(EntityFlag.ON_FIRE) && !entity.flag(EntityFlag.FIRE_IMMUNE)) {
                flags |= 0x01;
            }
            if (entity.flag(EntityFlag.SNEAKING)) flags |= 0x02;
            if (entity.flag(EntityFlag.SPRINTING)) flags |= 0x08;
            // Swimming and crawling share bit 0x10, matching pose, which maps both flags to
            // Pose.SWIMMING.
            if (entity.flag(EntityFlag.SWIMMING) || entity.flag(EntityFlag.CRAWLING)) {
                flags |= 0x10;
            }
            if (entity.flag(EntityFlag.INVISIBLE)) flags |= 0x20;
            // 0x80 is the sign bit of the byte, so a gliding entity with no other flags produces
            // the byte value -128.
            if (entity.flag(EntityFlag.GLIDING)) flags |= (byte) 0x80;
            // The local player's own shared flags and pose are not sent from here, while silent
            // and no-gravity still are.
            if (!entity.local) {
                out.set(DataFields.SHARED_FLAGS, flags);
                out.set(DataFields.POSE, pose(entity));
            }
            out.set(DataFields.SILENT, entity.flag(EntityFlag.SILENT));
            // NO_GRAVITY is the inverse of HAS_GRAVITY, so known flags without HAS_GRAVITY report
            // the entity as having no gravity.
            out.set(DataFields.NO_GRAVITY, !entity.flag(EntityFlag.HAS_GRAVITY));
        }
        if (entity.data.containsKey(EntityDataTypes.AIR_SUPPLY)) {
            // Written only when the key exists; 300 is just the fallback handed to getInt.
            out.set(DataFields.AIR_SUPPLY, entity.getInt(EntityDataTypes.AIR_SUPPLY, 300));
        }
        if (entity.data.containsKey(EntityDataTypes.FREEZING_EFFECT_STRENGTH)) {
            float strength = entity.getFloat(EntityDataTypes.FREEZING_EFFECT_STRENGTH, 0f);
            // Bedrock's freezing strength is scaled by 140 and rounded, so 0.5 becomes 70 frozen
            // ticks and 1.0 becomes 140.
            out.set(DataFields.TICKS_FROZEN, Math.round(strength * 140f));
        }
        // Players skip both custom-name slots here; name below formats a player's name on request
        // instead.
        if (!entity.isPlayer()) {
            String name = entity.getString(EntityDataTypes.NAME);
            if (name != null) {
                // An empty name clears the Java custom name with Optional.empty, while an absent
                // NAME key writes nothing and leaves the slot alone.
                out.set(DataFields.CUSTOM_NAME, name.isEmpty()
                        ? Optional.<Component>empty()
                        : Optional.<Component>of(BedrockText.format(session, name)));
            }
            // Always-show can come from either the NAMETAG_ALWAYS_SHOW data key or the
            // ALWAYS_SHOW_NAME flag.
            boolean always = entity.getInt(EntityDataTypes.NAMETAG_ALWAYS_SHOW, 0) != 0
                    || entity.flag(EntityFlag.ALWAYS_SHOW_NAME);
            // The visibility slot is written when either source is known, but is true only when a
            // non-empty name exists; NAMETAG_ALWAYS_SHOW of 1 with no NAME key still sends false.
            if (entity.data.containsKey(EntityDataTypes.NAMETAG_ALWAYS_SHOW) || entity.flagsKnown) {
                out.set(DataFields.CUSTOM_NAME_VISIBLE, always && name != null && !name.isEmpty());
            }
        }
    }

    /**
     * Checks are ordered and the first match wins, so a gliding entity that also sneaks gets
     * FALL_FLYING. PLAYER_FLAGS bit 4 means dying and bit 2 means sleeping. A NaN health compares
     * false against zero, so unknown health never yields DYING on its own.
     */
    static Pose pose(TrackedEntity entity) {
        int flags = entity.getInt(EntityDataTypes.PLAYER_FLAGS, 0);
        if (entity.living && (entity.health <= 0 || (flags & 4) != 0)) return Pose.DYING;
        if (entity.flag(EntityFlag.SLEEPING) || (flags & 2) != 0 || entity.layingOn != null) {
            return Pose.SLEEPING;
        }
        if (entity.flag(EntityFlag.GLIDING)) return Pose.FALL_FLYING;
        if (entity.flag(EntityFlag.DAMAGE_NEARBY_MOBS)) return Pose.SPIN_ATTACK;
        if (entity.flag(EntityFlag.SWIMMING) || entity.flag(EntityFlag.CRAWLING)) return Pose.SWIMMING;
        if (entity.flag(EntityFlag.SNEAKING)) return Pose.CROUCHING;
        // Type-specific poses are checked only after the generic ones, so a sneaking frog that is
        // also croaking reports CROUCHING.
        if (entity.javaType == EntityTypes.FROG) {
            if (entity.flag(EntityFlag.CROAKING)) return Pose.CROAKING;
            if (entity.flag(EntityFlag.EAT_MOB)) return Pose.USING_TONGUE;
        }
        if ((entity.javaType == EntityTypes.CAMEL || entity.javaType == EntityTypes.CAMEL_HUSK)
                && entity.flag(EntityFlag.SITTING)) {
            return Pose.SITTING;
        }
        if (entity.javaType == EntityTypes.WARDEN) {
            if (entity.flag(EntityFlag.EMERGING)) return Pose.EMERGING;
            if (entity.flag(EntityFlag.DIGGING)) return Pose.DIGGING;
            if (entity.flag(EntityFlag.ROARING)) return Pose.ROARING;
            if (entity.flag(EntityFlag.SNIFFING)) return Pose.SNIFFING;
        }
        if (entity.javaType == EntityTypes.GOAT && entity.flag(EntityFlag.JUMP_GOAL_JUMP)) {
            return Pose.LONG_JUMPING;
        }
        return Pose.STANDING;
    }

    private static void living(TalrorixSession session, TrackedEntity entity, DataBatch out) {
        if (entity.flagsKnown) {
            byte useFlags = 0;
            // Eating counts as item use only for players; for other entities EATING feeds type
            // slots such as the horse flags instead.
            boolean using = entity.flag(EntityFlag.USING_ITEM) || entity.flag(EntityFlag.BLOCKING)
                    || (entity.isPlayer() && entity.flag(EntityFlag.EATING));
            if (using) {
                useFlags |= 0x01;
                // The offhand bit is only ever set together with the in-use bit 0x01.
                if (usesOffhand(entity)) useFlags |= 0x02;
            }
            if (entity.flag(EntityFlag.DAMAGE_NEARBY_MOBS)) useFlags |= 0x04; // spin attack
            if (!entity.local) out.set(DataFields.LIVING_FLAGS, useFlags);

            byte mobFlags = 0;
            if (entity.flag(EntityFlag.NO_AI)) mobFlags |= 0x01;
            // The aggressive bit 0x04 is set only for Monster subclasses whose TARGET_EID holds a
            // real target, not 0 or -1.
            if (is(entity, Monster.class) && targetOf(entity) != Long.MIN_VALUE) mobFlags |= 0x04;
            out.set(DataFields.MOB_FLAGS, mobFlags);

            // The same BABY flag is written into all four baby slots without a type check, so
            // every living entity with known flags carries each of them.
            boolean baby = entity.flag(EntityFlag.BABY);
            out.set(DataFields.AGEABLE_BABY, baby);
            out.set(DataFields.ZOMBIE_BABY, baby);
            out.set(DataFields.ZOGLIN_BABY, baby);
            out.set(DataFields.PIGLIN_BABY, baby);

            // Sleeping uses the same two sources as pose: the SLEEPING flag or PLAYER_FLAGS bit 2.
            boolean sleeping = entity.flag(EntityFlag.SLEEPING)
                    || (entity.getInt(EntityDataTypes.PLAYER_FLAGS, 0) & 2) != 0;
            Vector3i bedPos = entity.get(EntityDataTypes.BED_POSITION);
            Optional<BlockPos> bed = sleeping && bedPos != null
                    ? Optional.of(new BlockPos(bedPos.getX(), bedPos.getY(), bedPos.getZ()))
                    : Optional.empty();
            // Without a bed position, fall back to the block the entity is laying on.
            if (bed.isEmpty() && entity.layingOn != null) bed = Optional.of(entity.layingOn);
            // The layingOn fallback applies even when neither sleeping source is set, so an entity
            // with layingOn always gets a sleeping position.
            out.set(DataFields.SLEEPING_POS, bed);
        }
        // NaN health means unknown and is skipped; negative values are clamped, so -3 is sent as
        // 0.
        if (!Float.isNaN(entity.health) && !entity.local) {
            out.set(DataFields.HEALTH, Math.max(0f, entity.health));
        }
        // Players always get an absorption value, with negatives clamped to 0.
        if (entity.isPlayer()) out.set(DataFields.PLAYER_ABSORPTION, Math.max(0f, entity.absorption));
        effects(entity, out);
    }

    /**
     * While blocking, the offhand is used only when the shield sits there alone, so shields in
     * both hands count as main hand. Otherwise the offhand is used when the main hand is empty and
     * the offhand holds something.
     */
    private static boolean usesOffhand(TrackedEntity entity) {
        ItemStack main = entity.equipment.getOrDefault(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        ItemStack off = entity.equipment.getOrDefault(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        if (entity.flag(EntityFlag.BLOCKING)) return off.is(Items.SHIELD) && !main.is(Items.SHIELD);
        return main.isEmpty() && !off.isEmpty();
    }

    /**
     * The packed VISIBLE_MOB_EFFECTS value takes precedence; when present it sets both particles
     * and ambience and returns before the older EFFECT_COLOR and EFFECT_AMBIENCE keys are read.
     */
    private static void effects(TrackedEntity entity, DataBatch out) {
        Long packed = entity.get(EntityDataTypes.VISIBLE_MOB_EFFECTS);
        if (packed != null) {
            List<ParticleOptions> particles = new ArrayList<>();
            boolean allAmbient = true;
            long bits = packed;
            // Each 7-bit group holds an effect id and an ambient bit.
            while (bits != 0) {
                // For example a packed value of 0x0B gives entry 11, which is effect id 5 with
                // ambient bit 1; the shift leaves 0 and the loop ends.
                int entry = (int) (bits & 0x7F);
                bits >>>= 7;
                int effectId = entry >> 1;
                boolean ambient = (entry & 1) != 0;
                // Ambience is folded in before the unknown-id skip, so a non-ambient group with an
                // unmapped id still makes allAmbient false.
                allAmbient &= ambient;
                // Unknown effect ids are skipped.
                Holder<MobEffect> holder = EntityMappings.effect(effectId);
                if (holder == null) continue;
                // A throwaway instance with duration 1 and amplifier 0 is built only so the effect
                // can produce its particle options.
                particles.add(holder.value().createParticleOptions(
                        new MobEffectInstance(holder, 1, 0, ambient, true)));
            }
            out.set(DataFields.EFFECT_PARTICLES, List.copyOf(particles));
            // Ambience is true only if at least one particle resolved and every decoded group was
            // ambient; a packed value of 0 gives an empty list and false.
            out.set(DataFields.EFFECT_AMBIENCE, !particles.isEmpty() && allAmbient);
            return;
        }
        if (entity.data.containsKey(EntityDataTypes.EFFECT_COLOR)) {
            int color = entity.getInt(EntityDataTypes.EFFECT_COLOR, 0);
            // A colour with a zero top byte gets full alpha, so 0x00FF0000 becomes 0xFFFF0000; a
            // colour of 0 stays 0 and sends an empty particle list.
            if (color != 0 && (color >>> 24) == 0) color |= 0xFF000000;
            out.set(DataFields.EFFECT_PARTICLES, color == 0 ? List.of()
                    : List.of(ColorParticleOption.create(ParticleTypes.ENTITY_EFFECT, color)));
        }
        if (entity.data.containsKey(EntityDataTypes.EFFECT_AMBIENCE)) {
            out.set(DataFields.EFFECT_AMBIENCE, entity.getInt(EntityDataTypes.EFFECT_AMBIENCE, 0) != 0);
        }
    }

    /** The skin-part bitmask the local Java client reported, or all parts if unknown. */
    private static byte localSkinParts(TalrorixSession session) {
        // The reported modelCustomisation is cast to a byte, keeping only its low eight bits; null
        // information falls back to all parts.
        ClientInformation info = session.state(JavaPeer.class).information();
        return info == null ? ALL_SKIN_PARTS : (byte) info.modelCustomisation();
    }

    private static long targetOf(TrackedEntity entity) {
        // Bedrock uses 0 and -1 for no target; both map to the Long.MIN_VALUE sentinel, which
        // callers compare against or pass to javaIdOrZero, where it also maps to 0.
        long target = entity.getLong(EntityDataTypes.TARGET_EID, 0);
        return target == 0 || target == -1 ? Long.MIN_VALUE : target;
    }

    /** Resolves a Bedrock unique entity id to a Java network id, or 0 if unknown. */
    private static int javaIdOrZero(TalrorixSession session, long bedrockUniqueId) {
        // Every no-entity sentinel, including the targetOf result, short-circuits to 0 without a
        // tracker lookup.
        if (bedrockUniqueId == 0 || bedrockUniqueId == -1 || bedrockUniqueId == Long.MIN_VALUE) {
            return 0;
        }
        int tracked = session.state(EntityTracker.class).javaIdByUniqueId(bedrockUniqueId);
        // A negative tracker result is clamped to 0, so unknown and absent entities both come back
        // as 0.
        return Math.max(tracked, 0);
    }

    // ---------- type-specific slots ----------

    private static void specific(TalrorixSession session, TrackedEntity entity, DataBatch out) {
        // Shared keys are read once here and passed down; hasVariant and hasColor separate an
        // absent key from a value of 0, and colour is masked to 0 through 255.
        PropertyRegistry props = session.state(PropertyRegistry.class);
        int variant = entity.getInt(EntityDataTypes.VARIANT, 0);
        boolean hasVariant = entity.data.containsKey(EntityDataTypes.VARIANT);
        int mark = entity.getInt(EntityDataTypes.MARK_VARIANT, 0);
        int color = entity.getInt(EntityDataTypes.COLOR, 0) & 0xFF;
        boolean hasColor = entity.data.containsKey(EntityDataTypes.COLOR);

        // The local player gets its own configured skin parts, everyone else all parts.
        if (entity.isPlayer() || entity.javaType == EntityTypes.MANNEQUIN) {
            out.set(DataFields.AVATAR_CUSTOMISATION, entity.local ? localSkinParts(session) : ALL_SKIN_PARTS);
        }
        if (entity.javaType == EntityTypes.MANNEQUIN) {
            // Mannequins are always sent as immovable with no description.
            out.set(DataFields.MANNEQUIN_IMMOVABLE, true);
            out.set(DataFields.MANNEQUIN_DESCRIPTION, Optional.empty());
        }
        // Shoulder parrots ride the Bedrock player as passengers.
        if (entity.isPlayer()) {
            // Each shoulder slot is filled only when the tracker marked that side; otherwise it is
            // sent empty.
            out.set(DataFields.PLAYER_SHOULDER_LEFT, entity.shoulderParrotLeft
                    ? shoulderVariant(session, entity, true) : java.util.OptionalInt.empty());
            out.set(DataFields.PLAYER_SHOULDER_RIGHT, entity.shoulderParrotRight
                    ? shoulderVariant(session, entity, false) : java.util.OptionalInt.empty());
        }
        if (entity.javaType == EntityTypes.INTERACTION) {
            float scale = entity.scale;
            // NaN width or height counts as 0 and negatives are clamped, so width 1.5 at scale 2
            // gives 3 while a NaN width gives 0.
            float scaledWidth = Float.isNaN(entity.width) ? 0f : entity.width * scale;
            float scaledHeight = Float.isNaN(entity.height) ? 0f : entity.height * scale;
            out.set(DataFields.INTERACTION_WIDTH, Math.max(0f, scaledWidth));
            out.set(DataFields.INTERACTION_HEIGHT, Math.max(0f, scaledHeight));
            // Interaction entities are always marked as responding.
            out.set(DataFields.INTERACTION_RESPONSE, true);
        }

        if (entity.flagsKnown) {
            // Sitting sets 0x01 and tamed sets 0x04; the byte is written for every entity with
            // known flags, not only tamable ones.
            byte tame = 0;
            if (entity.flag(EntityFlag.SITTING)) tame |= 0x01;
            if (entity.flag(EntityFlag.TAMED)) tame |= 0x04;
            out.set(DataFields.TAMABLE_FLAGS, tame);
        }
        // The owner is written only for TamableAnimal subclasses; a missing value falls back to
        // -1, which ownerReference turns into empty.
        if (entity.data.containsKey(EntityDataTypes.OWNER_EID) && is(entity, TamableAnimal.class)) {
            out.set(DataFields.TAMABLE_OWNER,
                    ownerReference(session, entity.getLong(EntityDataTypes.OWNER_EID, -1)));
        }
        if (entity.data.containsKey(EntityDataTypes.VALUE)) {
            out.set(DataFields.XP_VALUE, entity.getInt(EntityDataTypes.VALUE, 0));
        }

        areaEffectCloud(entity, out);
        vehicles(session, entity, out);
        projectiles(session, entity, out);
        monsters(session, entity, out, variant, hasVariant);
        animals(session, entity, out, props, variant, hasVariant, mark, color, hasColor);
        armorStand(entity, out);
    }

    private static Optional<EntityReference<LivingEntity>> ownerReference(
            TalrorixSession session, long bedrockOwnerId) {
        // 0 and -1 mean no owner; any other id is wrapped from whatever EntityUuids.resolve
        // returns for it.
        if (bedrockOwnerId == -1 || bedrockOwnerId == 0) return Optional.empty();
        return Optional.of(EntityReference.of(EntityUuids.resolve(session, bedrockOwnerId)));
    }

    /**
     * Walks the player's passengers in order, counting only tracked parrots: the first parrot is
     * the left shoulder, the second the right, and later ones never match. With passengers pig,
     * parrot A, parrot B, the left side gets A and the right side gets B. Untracked riders are
     * skipped without being counted.
     */
    private static java.util.OptionalInt shoulderVariant(TalrorixSession session, TrackedEntity player, boolean left) {
        EntityTracker tracker = session.state(EntityTracker.class);
        int parrotIndex = 0;
        for (int i = 0; i < player.passengers.size(); i++) {
            TrackedEntity rider = tracker.byUniqueId(player.passengers.getLong(i));
            if (rider == null || rider.javaType != EntityTypes.PARROT) continue;
            boolean variantLeft = parrotIndex++ == 0;
            if (variantLeft == left) {
                // The rider's variant is clamped to 0 through 4, so 7 becomes 4.
                return java.util.OptionalInt.of(Math.max(0, Math.min(4, rider.getInt(EntityDataTypes.VARIANT, 0))));
            }
        }
        // When no matching parrot is found the slot still gets variant 0 instead of empty.
        return java.util.OptionalInt.of(0);
    }

    private static void areaEffectCloud(TrackedEntity entity, DataBatch out) {
        if (entity.javaType != EntityTypes.AREA_EFFECT_CLOUD) return;
        // The radius is clamped to 0 through 32, so a Bedrock radius of 40 is sent as 32.
        if (entity.data.containsKey(EntityDataTypes.AREA_EFFECT_CLOUD_RADIUS)) {
            out.set(DataFields.CLOUD_RADIUS,
                    Math.max(0f, Math.min(32f, entity.getFloat(EntityDataTypes.AREA_EFFECT_CLOUD_RADIUS, 3f))));
        }
        if (entity.data.containsKey(EntityDataTypes.AREA_EFFECT_CLOUD_WAITING)) {
            out.set(DataFields.CLOUD_WAITING, entity.getInt(EntityDataTypes.AREA_EFFECT_CLOUD_WAITING, 0) != 0);
        }
        Object particle = entity.data.get(EntityDataTypes.AREA_EFFECT_CLOUD_PARTICLE);
        // A particle is written only when the stored value is a ParticleType; any other object or
        // an absent key leaves the particle slot alone.
        if (particle instanceof ParticleType type) {
            if (type == ParticleType.DRAGON_BREATH) {
                out.set(DataFields.CLOUD_PARTICLE, PowerParticleOption.create(ParticleTypes.DRAGON_BREATH, 1.0f));
            } else {
                int color = entity.getInt(EntityDataTypes.EFFECT_COLOR, 0);
                // Unlike effects, a colour of 0 is not treated as none here; it becomes opaque
                // 0xFF000000.
                if ((color >>> 24) == 0) color |= 0xFF000000;
                out.set(DataFields.CLOUD_PARTICLE, ColorParticleOption.create(ParticleTypes.ENTITY_EFFECT, color));
            }
        }
    }

    private static void vehicles(TalrorixSession session, TrackedEntity entity, DataBatch out) {
        boolean minecart = is(entity, AbstractMinecart.class);
        // The hurt direction is written for any entity carrying the key, not only vehicles.
        if (entity.data.containsKey(EntityDataTypes.HURT_DIRECTION)) {
            out.set(DataFields.VEHICLE_HURT_DIR, entity.getInt(EntityDataTypes.HURT_DIRECTION, 1));
        }
        // Minecarts and other vehicles swap their sources: for minecarts STRUCTURAL_INTEGRITY
        // feeds VEHICLE_HURT and HURT_TICKS feeds VEHICLE_DAMAGE, and for the rest the two are
        // reversed.
        if (minecart) {
            if (entity.data.containsKey(EntityDataTypes.STRUCTURAL_INTEGRITY)) {
                out.set(DataFields.VEHICLE_HURT, entity.getInt(EntityDataTypes.STRUCTURAL_INTEGRITY, 0));
            }
            if (entity.data.containsKey(EntityDataTypes.HURT_TICKS)) {
                out.set(DataFields.VEHICLE_DAMAGE, (float) entity.getInt(EntityDataTypes.HURT_TICKS, 0));
            }
        } else {
            if (entity.data.containsKey(EntityDataTypes.HURT_TICKS)) {
                out.set(DataFields.VEHICLE_HURT, entity.getInt(EntityDataTypes.HURT_TICKS, 0));
            }
            if (entity.data.containsKey(EntityDataTypes.STRUCTURAL_INTEGRITY)) {
                // Damage is 40 minus integrity, floored at 0, so integrity 25 gives 15.0 and
                // integrity 50 gives 0.0.
                out.set(DataFields.VEHICLE_DAMAGE, (float) Math.max(0,
                        40 - entity.getInt(EntityDataTypes.STRUCTURAL_INTEGRITY, 40)));
            }
        }
        if (entity.data.containsKey(EntityDataTypes.ROW_TIME_LEFT)) {
            // Any nonzero row time counts as paddling on that side.
            out.set(DataFields.BOAT_PADDLE_LEFT, entity.getFloat(EntityDataTypes.ROW_TIME_LEFT, 0f) != 0f);
        }
        if (entity.data.containsKey(EntityDataTypes.ROW_TIME_RIGHT)) {
            out.set(DataFields.BOAT_PADDLE_RIGHT, entity.getFloat(EntityDataTypes.ROW_TIME_RIGHT, 0f) != 0f);
        }
        if (entity.data.containsKey(EntityDataTypes.BOAT_BUBBLE_TIME)) {
            out.set(DataFields.BOAT_BUBBLE_TIME, entity.getInt(EntityDataTypes.BOAT_BUBBLE_TIME, 0));
        }
        if (minecart) {
            boolean custom = entity.getInt(EntityDataTypes.CUSTOM_DISPLAY, 0) != 0;
            BlockDefinition definition = entity.get(EntityDataTypes.DISPLAY_BLOCK_STATE);
            // The display block is written when either CUSTOM_DISPLAY or a block definition
            // exists, but a block is used only when custom display is nonzero and a definition is
            // present; CUSTOM_DISPLAY 0 with a definition sends empty.
            if (entity.data.containsKey(EntityDataTypes.CUSTOM_DISPLAY) || definition != null) {
                Optional<BlockState> block = custom && definition != null
                        ? Optional.of(BlockTranslator.toJava(session, definition.getRuntimeId()))
                        : Optional.empty();
                // A block that translates to air is sent as no display block.
                block = block.filter(state -> !state.isAir());
                out.set(DataFields.MINECART_DISPLAY_BLOCK, block);
            }
            if (entity.data.containsKey(EntityDataTypes.DISPLAY_OFFSET)) {
                out.set(DataFields.MINECART_DISPLAY_OFFSET, entity.getInt(EntityDataTypes.DISPLAY_OFFSET, 6));
            }
            String commandName = entity.getString(EntityDataTypes.COMMAND_BLOCK_NAME);
            // The command-block name is sent as the raw string, while the last output below is
            // formatted into a component.
            if (commandName != null) out.set(DataFields.COMMAND_MINECART_NAME, commandName);
            String commandOutput = entity.getString(EntityDataTypes.COMMAND_BLOCK_LAST_OUTPUT);
            if (commandOutput != null) {
                out.set(DataFields.COMMAND_MINECART_OUTPUT, BedrockText.format(session, commandOutput));
            }
        }
        if (entity.javaType == EntityTypes.TNT && entity.data.containsKey(EntityDataTypes.FUSE_TIME)) {
            // The fuse is written only for TNT entities carrying FUSE_TIME; 80 is the getInt
            // fallback.
            out.set(DataFields.TNT_FUSE, entity.getInt(EntityDataTypes.FUSE_TIME, 80));
        }
    }

    // ---------- projectiles, items, firework ----------

    private static void projectiles(TalrorixSession session, TrackedEntity entity, DataBatch out) {
        if (is(entity, AbstractArrow.class) && entity.flagsKnown) {
            // Bit 0x01 marks a critical arrow; the byte is written for every AbstractArrow
            // subclass while flags are known.
            out.set(DataFields.ARROW_FLAGS, (byte) (entity.flag(EntityFlag.CRITICAL) ? 0x01 : 0));
        }
        if (entity.javaType == EntityTypes.ARROW) {
            // The low byte of AUX_POWER selects the potion with a one-based offset: 0 means none
            // and sends -1, while 5 looks up potion index 4. An unresolved potion also sends -1.
            int variant = entity.getInt(EntityDataTypes.AUX_POWER, 0) & 0xFF;
            Holder<Potion> potion = variant > 0 ? EntityVariants.potion(variant - 1) : null;
            out.set(DataFields.ARROW_EFFECT_COLOR,
                    potion == null ? -1 : new PotionContents(potion).getColor());
        }
        if (entity.javaType == EntityTypes.TRIDENT && entity.flagsKnown) {
            out.set(DataFields.TRIDENT_FOIL, entity.flag(EntityFlag.ENCHANTED));
        }
        if (entity.javaType == EntityTypes.WITHER_SKULL) {
            // The skull is dangerous when either its identifier names the dangerous variant or the
            // data key is nonzero.
            out.set(DataFields.WITHER_SKULL_DANGEROUS,
                    entity.identifier.equals("minecraft:wither_skull_dangerous")
                            || entity.getInt(EntityDataTypes.WITHER_SKULL_DANGEROUS, 0) != 0);
        }
        if (entity.javaType == EntityTypes.SPLASH_POTION || entity.javaType == EntityTypes.LINGERING_POTION) {
            // Unlike arrows, the potion index is read directly from AUX_VALUE_DATA with no offset;
            // the item is always sent, with potion contents attached only when the index resolves.
            Holder<Potion> potion = EntityVariants.potion(entity.getInt(EntityDataTypes.AUX_VALUE_DATA, 0));
            ItemStack stack = new ItemStack(entity.javaType == EntityTypes.SPLASH_POTION
                    ? Items.SPLASH_POTION : Items.LINGERING_POTION);
            if (potion != null) stack.set(DataComponents.POTION_CONTENTS, new PotionContents(potion));
            out.set(DataFields.THROWN_ITEM, stack);
        }
        if (entity.javaType == EntityTypes.EYE_OF_ENDER) {
            out.set(DataFields.EYE_OF_ENDER_ITEM, new ItemStack(Items.ENDER_EYE));
        }
        if (entity.javaType == EntityTypes.EGG) {
            // The egg item is sent only when the climate_variant property resolves; otherwise the
            // slot is not written.
            String climate = session.state(PropertyRegistry.class)
                    .enumValue(entity, "minecraft:climate_variant");
            if (climate != null) {
                out.set(DataFields.THROWN_ITEM, new ItemStack(EntityVariants.egg(climate)));
            }
        }
        if (entity.javaType == EntityTypes.FIREWORK_ROCKET) {
            org.cloudburstmc.nbt.NbtMap firework = entity.get(EntityDataTypes.DISPLAY_FIREWORK);
            if (firework != null) out.set(DataFields.FIREWORK_ITEM, firework(firework));
            // 0 and -1 shooter ids skip the tracker lookup and leave the rocket unattached.
            long shooter = entity.getLong(EntityDataTypes.FIREWORK_SHOOTER_ID, -1);
            TrackedEntity owner = shooter == -1 || shooter == 0 ? null
                    : session.state(EntityTracker.class).byUniqueId(shooter);
            // Attached to a gliding shooter unless the rocket was launched with a direction.
            boolean attached = owner != null && owner.flag(EntityFlag.GLIDING)
                    && !entity.data.containsKey(EntityDataTypes.FIREWORK_DIRECTION);
            out.set(DataFields.FIREWORK_ATTACHED, attached ? java.util.OptionalInt.of(owner.javaId)
                    : java.util.OptionalInt.empty());
            // Shot-at-angle depends only on whether FIREWORK_DIRECTION is present, the same test
            // that blocks attachment.
            out.set(DataFields.FIREWORK_SHOT_AT_ANGLE, entity.data.containsKey(EntityDataTypes.FIREWORK_DIRECTION));
        }
        if (entity.javaType == EntityTypes.FISHING_BOBBER) {
            // The hooked target goes through targetOf and javaIdOrZero, so a missing, sentinel or
            // untracked target ends up as 0.
            int hooked = javaIdOrZero(session, targetOf(entity));
            // Java's field is the hooked entity id plus one; 0 means nothing is hooked.
            out.set(DataFields.FISHING_HOOKED, hooked > 0 ? hooked + 1 : 0);
            // The biting state comes from the tracker's own field rather than from the data map.
            out.set(DataFields.FISHING_BITING, entity.fishingBiting);
        }
        if (entity.javaType == EntityTypes.END_CRYSTAL) {
            if (entity.flagsKnown) {
                out.set(DataFields.END_CRYSTAL_SHOW_BOTTOM, entity.flag(EntityFlag.SHOW_BOTTOM));
            }
            Vector3i beam = entity.get(EntityDataTypes.BLOCK_TARGET_POS);
            if (beam != null) {
                // A zero vector means no beam, so a beam target exactly at 0, 0, 0 is sent as
                // empty.
                out.set(DataFields.END_CRYSTAL_BEAM, beam.equals(Vector3i.ZERO) ? Optional.empty()
                        : Optional.of(new BlockPos(beam.getX(), beam.getY(), beam.getZ())));
            }
        }
    }

    /** Converts the Bedrock firework display item to a Java firework ItemStack. */
    static ItemStack firework(org.cloudburstmc.nbt.NbtMap item) {
        // Missing tag or Fireworks compounds fall back to empty maps, which yields a rocket with
        // no explosions and a flight duration of 1.
        ItemStack stack = new ItemStack(Items.FIREWORK_ROCKET);
        org.cloudburstmc.nbt.NbtMap fireworks = item.getCompound("tag", org.cloudburstmc.nbt.NbtMap.EMPTY)
                .getCompound("Fireworks", org.cloudburstmc.nbt.NbtMap.EMPTY);
        List<FireworkExplosion> explosions = new ArrayList<>();
        for (org.cloudburstmc.nbt.NbtMap explosion
                : fireworks.getList("Explosions", org.cloudburstmc.nbt.NbtType.COMPOUND, List.of())) {
            explosions.add(new FireworkExplosion(
                    FireworkExplosion.Shape.byId(explosion.getByte("FireworkType", (byte) 0)),
                    fireworkColors(explosion.getByteArray("FireworkColor", new byte[0])),
                    fireworkColors(explosion.getByteArray("FireworkFade", new byte[0])),
                    explosion.getByte("FireworkTrail", (byte) 0) != 0,
                    explosion.getByte("FireworkFlicker", (byte) 0) != 0));
            // Reading stops once 256 explosions are collected, and any further entries are
            // dropped.
            if (explosions.size() >= 256) break;
        }
        stack.set(DataComponents.FIREWORKS, new Fireworks(
                Math.max(0, Math.min(255, fireworks.getByte("Flight", (byte) 1))),
                List.copyOf(explosions)));
        return stack;
    }

    /**
     * Each byte is read unsigned and looked up in FIREWORK_COLORS; a byte of -1 becomes index 255
     * and falls back to entry 0, and an empty array gives an empty list.
     */
    private static IntArrayList fireworkColors(byte[] indexed) {
        IntArrayList colors = new IntArrayList(indexed.length);
        for (byte value : indexed) {
            int index = value & 0xFF;
            colors.add(index < FIREWORK_COLORS.length ? FIREWORK_COLORS[index] : FIREWORK_COLORS[0]);
        }
        return colors;
    }

    // ---------- monsters ----------

    private static void monsters(TalrorixSession session, TrackedEntity entity, DataBatch out, int variant,
                                 boolean hasVariant) {
        // These flag slots are written for every entity with known flags, whatever its type; for
        // example an ignited entity gets swell direction 1 and every other one gets -1.
        if (entity.flagsKnown) {
            out.set(DataFields.CREEPER_POWERED, entity.flag(EntityFlag.POWERED) || entity.flag(EntityFlag.CHARGED));
            out.set(DataFields.CREEPER_SWELL_DIR, entity.flag(EntityFlag.IGNITED) ? 1 : -1);
            out.set(DataFields.SPIDER_FLAGS, (byte) (entity.flag(EntityFlag.WALL_CLIMBING) ? 0x01 : 0));
            out.set(DataFields.BLAZE_FLAGS,
                    (byte) (entity.flag(EntityFlag.ON_FIRE) || entity.flag(EntityFlag.CHARGED) ? 0x01 : 0));
            out.set(DataFields.GHAST_CHARGING, entity.flag(EntityFlag.CHARGED));
            out.set(DataFields.WITCH_USING_ITEM, entity.flag(EntityFlag.USING_ITEM));
            out.set(DataFields.RAIDER_CELEBRATING, entity.flag(EntityFlag.CELEBRATING));
            out.set(DataFields.PILLAGER_CHARGING, entity.flag(EntityFlag.CHARGING));
            out.set(DataFields.PIGLIN_CHARGING, entity.flag(EntityFlag.CHARGING));
            out.set(DataFields.PIGLIN_DANCING, entity.flag(EntityFlag.DANCING));
            boolean shaking = entity.flag(EntityFlag.SHAKING);
            // Both immunity slots are the inverse of SHAKING, while the stray-conversion and
            // strider-suffocating slots follow SHAKING directly.
            out.set(DataFields.ABSTRACT_PIGLIN_IMMUNE, !shaking);
            out.set(DataFields.HOGLIN_IMMUNE, !shaking);
            out.set(DataFields.SKELETON_STRAY_CONVERSION, entity.flag(EntityFlag.SHAKING));
            // Drowned conversion is false for zombie villagers, which report conversion through
            // their own slot below.
            out.set(DataFields.ZOMBIE_DROWNED_CONVERSION,
                    entity.javaType != EntityTypes.ZOMBIE_VILLAGER && entity.flag(EntityFlag.CONVERTING));
            out.set(DataFields.ZOMBIE_VILLAGER_CONVERTING, entity.flag(EntityFlag.CONVERTING));
            out.set(DataFields.ENDERMAN_CREEPY, entity.flag(EntityFlag.ANGRY));
            out.set(DataFields.BOGGED_SHEARED, entity.flag(EntityFlag.SHEARED));
            out.set(DataFields.STRIDER_SUFFOCATING, entity.flag(EntityFlag.SHAKING));
            out.set(DataFields.GUARDIAN_MOVING, entity.flag(EntityFlag.MOVING));
            out.set(DataFields.VEX_FLAGS,
                    (byte) (targetOf(entity) == Long.MIN_VALUE && !entity.flag(EntityFlag.CHARGING) ? 0 : 1));
            out.set(DataFields.SPELLCASTER_SPELL, entity.flag(EntityFlag.CASTING)
                    ? EntityVariants.spell(entity.getInt(EntityDataTypes.EVOKER_SPELL_CASTING_COLOR, 0)) : (byte) 0);
        }
        if (entity.javaType == EntityTypes.GUARDIAN || entity.javaType == EntityTypes.ELDER_GUARDIAN) {
            // Guardians always get a target slot, sent as 0 when there is none or it cannot be
            // resolved.
            out.set(DataFields.GUARDIAN_TARGET, javaIdOrZero(session, targetOf(entity)));
        }
        if (entity.javaType == EntityTypes.WITHER) {
            // Absent wither target keys default to 0, which javaIdOrZero turns back into 0.
            out.set(DataFields.WITHER_TARGET_A, javaIdOrZero(session, entity.getLong(EntityDataTypes.WITHER_TARGET_A, 0)));
            out.set(DataFields.WITHER_TARGET_B, javaIdOrZero(session, entity.getLong(EntityDataTypes.WITHER_TARGET_B, 0)));
            out.set(DataFields.WITHER_TARGET_C, javaIdOrZero(session, entity.getLong(EntityDataTypes.WITHER_TARGET_C, 0)));
            if (entity.data.containsKey(EntityDataTypes.WITHER_INVULNERABLE_TICKS)) {
                out.set(DataFields.WITHER_INVULNERABLE, entity.getInt(EntityDataTypes.WITHER_INVULNERABLE_TICKS, 0));
            }
        }
        if (entity.javaType == EntityTypes.ENDERMAN) {
            BlockDefinition carried = entity.get(EntityDataTypes.CARRY_BLOCK_STATE);
            if (carried != null) {
                BlockState state = BlockTranslator.toJava(session, carried.getRuntimeId());
                // A carried block that translates to air is sent as no carried block.
                out.set(DataFields.ENDERMAN_CARRIED, state.isAir() ? Optional.empty() : Optional.of(state));
            }
        }
        if (entity.javaType == EntityTypes.SHULKER) {
            if (entity.data.containsKey(EntityDataTypes.SHULKER_ATTACH_FACE)) {
                // The face number is converted with Direction.from3DDataValue; peek amount is
                // clamped to 0 through 100.
                out.set(DataFields.SHULKER_ATTACH_FACE, Direction.from3DDataValue(
                        entity.getInt(EntityDataTypes.SHULKER_ATTACH_FACE, 0)));
            }
            if (entity.data.containsKey(EntityDataTypes.SHULKER_PEEK_AMOUNT)) {
                out.set(DataFields.SHULKER_PEEK, (byte) Math.max(0,
                        Math.min(100, entity.getInt(EntityDataTypes.SHULKER_PEEK_AMOUNT, 0))));
            }
            if (hasVariant) out.set(DataFields.SHULKER_COLOR, EntityVariants.shulkerColor(variant));
        }
        if ((entity.javaType == EntityTypes.SLIME || entity.javaType == EntityTypes.MAGMA_CUBE
                || entity.javaType == EntityTypes.SULFUR_CUBE) && hasVariant) {
            // Cube size comes from the variant clamped to 1 through 127, so variant 0 gives 1 and
            // 200 gives 127.
            out.set(DataFields.CUBE_SIZE, Math.max(1, Math.min(127, variant)));
        }
        if (entity.javaType == EntityTypes.PHANTOM) {
            // Phantoms are always sent with size 0.
            out.set(DataFields.PHANTOM_SIZE, 0);
        }
        if (entity.javaType == EntityTypes.WARDEN && entity.data.containsKey(EntityDataTypes.HEARTBEAT_INTERVAL_TICKS)) {
            // Maps a heartbeat interval of 40 down to 10 ticks onto an anger of 0 to 80.
            int interval = entity.getInt(EntityDataTypes.HEARTBEAT_INTERVAL_TICKS, 40);
            // Interval 25 gives round(15 times 80 over 30) = 40 anger, interval 10 gives 80, and
            // intervals above 40 clamp to 0.
            int anger = Math.max(0, Math.min(80, Math.round((40 - interval) * 80f / 30f)));
            out.set(DataFields.WARDEN_ANGER, anger);
        }
        if (entity.javaType == EntityTypes.ZOMBIE_VILLAGER) {
            villagerData(session, entity, out, DataFields.ZOMBIE_VILLAGER_DATA);
        }
    }

    /**
     * Villager type comes from MARK_VARIANT and profession from VARIANT; if either fails to
     * resolve nothing is written.
     */
    private static void villagerData(TalrorixSession session, TrackedEntity entity, DataBatch out,
                                     DataFields.DataField<net.minecraft.world.entity.npc.villager.VillagerData> field) {
        Optional<Holder<net.minecraft.world.entity.npc.villager.VillagerType>> type =
                EntityVariants.villagerType(session, entity.getInt(EntityDataTypes.MARK_VARIANT, 0));
        Optional<Holder<net.minecraft.world.entity.npc.villager.VillagerProfession>> profession =
                EntityVariants.profession(session, entity.getInt(EntityDataTypes.VARIANT, 0));
        if (type.isEmpty() || profession.isEmpty()) return;
        // The level is TRADE_TIER plus one, clamped to 1 through 5, so tier 0 gives level 1 and
        // tier 9 gives level 5.
        int level = Math.max(1, Math.min(5, entity.getInt(EntityDataTypes.TRADE_TIER, 0) + 1));
        out.set(field, new net.minecraft.world.entity.npc.villager.VillagerData(type.get(), profession.get(), level));
    }

    // ---------- animals ----------

    private static void animals(TalrorixSession session, TrackedEntity entity, DataBatch out,
                                PropertyRegistry props, int variant, boolean hasVariant, int mark, int color,
                                boolean hasColor) {
        EntityType<?> type = entity.javaType;
        if (type == EntityTypes.VILLAGER) villagerData(session, entity, out, DataFields.VILLAGER_DATA);
        // Like the monster block, these slots are written for every entity with known flags, not
        // only the matching animal type.
        if (entity.flagsKnown) {
            out.set(DataFields.ALLAY_DANCING, entity.flag(EntityFlag.DANCING));
            out.set(DataFields.AXOLOTL_PLAYING_DEAD, entity.flag(EntityFlag.PLAYING_DEAD));
            out.set(DataFields.OCELOT_TRUSTING, entity.flag(EntityFlag.TRUSTING));
            out.set(DataFields.POLAR_BEAR_STANDING, entity.flag(EntityFlag.STANDING));
            out.set(DataFields.TURTLE_HAS_EGG, entity.flag(EntityFlag.IS_PREGNANT));
            out.set(DataFields.TURTLE_LAYING_EGG, entity.flag(EntityFlag.LAYING_EGG));
            out.set(DataFields.CHESTED_HORSE_CHEST, entity.flag(EntityFlag.CHESTED));
            // The pumpkin bit 0x10 is set unless the entity is sheared.
            out.set(DataFields.SNOW_GOLEM_PUMPKIN, (byte) (entity.flag(EntityFlag.SHEARED) ? 0 : 0x10));
            out.set(DataFields.WOLF_INTERESTED, entity.flag(EntityFlag.INTERESTED));
            // Anger has no known end, so it is held for as long as the flag is set.
            out.set(DataFields.WOLF_ANGER_END, entity.flag(EntityFlag.ANGRY) ? Long.MAX_VALUE : -1L);
            // Resting counts as both lying and relaxed, while laying down sets lying alone.
            out.set(DataFields.CAT_LYING, entity.flag(EntityFlag.RESTING) || entity.flag(EntityFlag.LAYING_DOWN));
            out.set(DataFields.CAT_RELAXED, entity.flag(EntityFlag.RESTING));
            out.set(DataFields.BAT_FLAGS, (byte) (entity.flag(EntityFlag.RESTING) ? 0x01 : 0));
            byte horse = 0;
            if (entity.flag(EntityFlag.TAMED)) horse |= 0x02;
            if (entity.flag(EntityFlag.EATING)) horse |= 0x10;
            if (entity.flag(EntityFlag.STANDING)) horse |= 0x20;
            out.set(DataFields.HORSE_FLAGS, horse);
            byte fox = 0;
            if (entity.flag(EntityFlag.SITTING)) fox |= 0x01;
            if (entity.flag(EntityFlag.STALKING)) fox |= 0x04;
            if (entity.flag(EntityFlag.INTERESTED)) fox |= 0x08;
            if (entity.flag(EntityFlag.SLEEPING)) fox |= 0x20;
            out.set(DataFields.FOX_FLAGS, fox);
            byte panda = 0;
            if (entity.flag(EntityFlag.SNEEZING)) panda |= 0x02;
            if (entity.flag(EntityFlag.ROLLING)) panda |= 0x04;
            if (entity.flag(EntityFlag.SITTING)) panda |= 0x08;
            if (entity.flag(EntityFlag.LAYING_DOWN)) panda |= 0x10;
            out.set(DataFields.PANDA_FLAGS, panda);
            out.set(DataFields.CAMEL_DASH, entity.flag(EntityFlag.HAS_DASH_COOLDOWN));
            // Sitting sends -1 as the pose-change value; any other state sends 0.
            out.set(DataFields.CAMEL_POSE_CHANGE, entity.flag(EntityFlag.SITTING) ? -1L : 0L);
            if (type == EntityTypes.SHEEP) {
                // The low nibble is the colour and 0x10 marks shearing, so colour 14 when sheared
                // gives 0x1E; with flags known this runs even without a COLOR key, using colour 0.
                out.set(DataFields.SHEEP_WOOL, (byte) ((color & 0x0F)
                        | (entity.flag(EntityFlag.SHEARED) ? 0x10 : 0)));
            }
            if (type == EntityTypes.BEE) {
                // A missing has_nectar property is treated the same as false.
                Boolean nectar = props.boolValue(entity, "minecraft:has_nectar");
                byte bee = 0;
                if (Boolean.TRUE.equals(nectar)) bee |= 0x08;
                out.set(DataFields.BEE_FLAGS, bee);
                out.set(DataFields.BEE_ANGER_END, entity.flag(EntityFlag.ANGRY) ? Long.MAX_VALUE : -1L);
            }
            if (type == EntityTypes.SNIFFER) out.set(DataFields.SNIFFER_STATE, snifferState(entity));
        }
        // With flags unknown but colour known, the wool colour is sent without any sheared bit.
        if (type == EntityTypes.SHEEP && hasColor && !entity.flagsKnown) {
            out.set(DataFields.SHEEP_WOOL, (byte) (color & 0x0F));
        }
        if (type == EntityTypes.WOLF) {
            if (hasVariant) {
                EntityVariants.indexed(session, Registries.WOLF_VARIANT, EntityVariants.WOLF, variant)
                        .ifPresent(holder -> out.set(DataFields.WOLF_VARIANT, holder));
            }
            // The collar is skipped while the wolf is angry; colour is capped at 15, so 200
            // becomes 15.
            if (hasColor && !entity.flag(EntityFlag.ANGRY)) out.set(DataFields.WOLF_COLLAR, Math.min(15, color));
            soundVariant(session, entity, props, out, Registries.WOLF_SOUND_VARIANT, DataFields.WOLF_SOUND_VARIANT);
        }
        if (type == EntityTypes.CAT) {
            if (hasVariant) {
                EntityVariants.indexed(session, Registries.CAT_VARIANT, EntityVariants.CAT, variant)
                        .ifPresent(holder -> out.set(DataFields.CAT_VARIANT, holder));
            }
            if (hasColor) out.set(DataFields.CAT_COLLAR, Math.min(15, color));
            soundVariant(session, entity, props, out, Registries.CAT_SOUND_VARIANT, DataFields.CAT_SOUND_VARIANT);
        }
        if (type == EntityTypes.FROG) {
            if (hasVariant) {
                EntityVariants.indexed(session, Registries.FROG_VARIANT, EntityVariants.FROG, variant)
                        .ifPresent(holder -> out.set(DataFields.FROG_VARIANT, holder));
            }
            // A tongue target is looked up only while EAT_MOB is set; an unresolved target sends
            // empty.
            int targetId = entity.flag(EntityFlag.EAT_MOB) ? javaIdOrZero(session, targetOf(entity)) : 0;
            out.set(DataFields.FROG_TONGUE_TARGET, targetId > 0 ? java.util.OptionalInt.of(targetId)
                    : java.util.OptionalInt.empty());
        }
        if (type == EntityTypes.PIG) {
            climateVariant(session, entity, props, out, Registries.PIG_VARIANT, DataFields.PIG_VARIANT);
            soundVariant(session, entity, props, out, Registries.PIG_SOUND_VARIANT, DataFields.PIG_SOUND_VARIANT);
        }
        if (type == EntityTypes.COW) {
            climateVariant(session, entity, props, out, Registries.COW_VARIANT, DataFields.COW_VARIANT);
            soundVariant(session, entity, props, out, Registries.COW_SOUND_VARIANT, DataFields.COW_SOUND_VARIANT);
        }
        if (type == EntityTypes.CHICKEN) {
            climateVariant(session, entity, props, out, Registries.CHICKEN_VARIANT, DataFields.CHICKEN_VARIANT);
            soundVariant(session, entity, props, out, Registries.CHICKEN_SOUND_VARIANT, DataFields.CHICKEN_SOUND_VARIANT);
        }
        if (type == EntityTypes.ZOMBIE_NAUTILUS) {
            // Maps Bedrock variant names to Java's.
            String value = props.enumValue(entity, "minecraft:variant");
            if (value != null) {
                String java = switch (value) {
                    case "default" -> "temperate";
                    case "coral" -> "warm";
                    default -> value;
                };
                EntityVariants.holder(session, Registries.ZOMBIE_NAUTILUS_VARIANT, java)
                        .ifPresent(holder -> out.set(DataFields.ZOMBIE_NAUTILUS_VARIANT, holder));
            }
        }
        if (type == EntityTypes.HORSE && hasVariant) {
            // The variant fills the low byte and the mark the next byte, so variant 3 with mark 2
            // gives 0x0203, which is 515.
            out.set(DataFields.HORSE_VARIANT, (variant & 0xFF) | ((mark & 0xFF) << 8));
        }
        if (type == EntityTypes.LLAMA || type == EntityTypes.TRADER_LLAMA) {
            // The variant is clamped to 0 through 3 and the strength to 1 through 5.
            if (hasVariant) out.set(DataFields.LLAMA_VARIANT, Math.max(0, Math.min(3, variant)));
            if (entity.data.containsKey(EntityDataTypes.STRENGTH)) {
                out.set(DataFields.LLAMA_STRENGTH, Math.max(1, Math.min(5, entity.getInt(EntityDataTypes.STRENGTH, 1))));
            }
        }
        if (type == EntityTypes.PARROT && hasVariant) {
            out.set(DataFields.PARROT_VARIANT, Math.max(0, Math.min(4, variant)));
        }
        // Each of these variants is clamped to its range, for example a rabbit variant of 9
        // becomes 5 and a fox variant of 3 becomes 1.
        if (type == EntityTypes.RABBIT && hasVariant) out.set(DataFields.RABBIT_TYPE, Math.max(0, Math.min(5, variant)));
        if (type == EntityTypes.FOX && hasVariant) out.set(DataFields.FOX_TYPE, Math.max(0, Math.min(1, variant)));
        if (type == EntityTypes.MOOSHROOM && hasVariant) {
            out.set(DataFields.MOOSHROOM_TYPE, Math.max(0, Math.min(1, variant)));
        }
        if (type == EntityTypes.AXOLOTL && hasVariant) out.set(DataFields.AXOLOTL_VARIANT, EntityVariants.axolotl(variant));
        if (type == EntityTypes.PANDA && hasVariant) {
            // The gene is clamped to 0 through 6, so 8 is sent as 6.
            byte gene = (byte) Math.max(0, Math.min(6, variant));
            out.set(DataFields.PANDA_MAIN_GENE, gene);
            // Bedrock has a single variant, so it is used for both genes.
            out.set(DataFields.PANDA_HIDDEN_GENE, gene);
        }
        if (type == EntityTypes.PANDA && entity.data.containsKey(EntityDataTypes.EATING_COUNTER)) {
            out.set(DataFields.PANDA_EAT_COUNTER, entity.getInt(EntityDataTypes.EATING_COUNTER, 0));
        }
        if (type == EntityTypes.TROPICAL_FISH && hasVariant) {
            // Packs four bytes into one int: the variant capped at 1, the mark capped at 5 shifted
            // by 8, the base colour shifted by 16 and the pattern colour shifted by 24. Variant 1,
            // mark 3, COLOR 4 and COLOR_2 9 give 0x09040301.
            int base = hasColor ? (color & 0x0F) : 0;
            int pattern = entity.getInt(EntityDataTypes.COLOR_2, 0) & 0x0F;
            out.set(DataFields.TROPICAL_FISH_VARIANT,
                    Math.min(1, variant & 0xFF)
                            | (Math.min(5, mark & 0xFF) << 8)
                            | (base << 16)
                            | (pattern << 24));
        }
        if (type == EntityTypes.PUFFERFISH && entity.data.containsKey(EntityDataTypes.PUFFED_STATE)) {
            // The puff state is clamped to 0 through 2.
            out.set(DataFields.PUFFERFISH_PUFF, Math.max(0, Math.min(2, entity.getInt(EntityDataTypes.PUFFED_STATE, 0))));
        }
        if (type == EntityTypes.SALMON) {
            float scale = entity.scale;
            // Size comes from scale: 0.5 gives 0, 1.0 gives 1 and 1.5 gives 2. A NaN scale fails
            // both comparisons and gives 1.
            out.set(DataFields.SALMON_TYPE, scale < 0.75f ? 0 : scale > 1.25f ? 2 : 1);
        }
        if (type == EntityTypes.GOAT && entity.data.containsKey(EntityDataTypes.GOAT_HORN_COUNT)) {
            // A count of 0 removes both horns, 1 keeps only the left and 2 keeps both; any other
            // nonzero count such as 3 keeps only the left.
            int horns = entity.getInt(EntityDataTypes.GOAT_HORN_COUNT, 2);
            out.set(DataFields.GOAT_LEFT_HORN, horns != 0);
            out.set(DataFields.GOAT_RIGHT_HORN, horns == 2);
        }
        if (type == EntityTypes.HAPPY_GHAST) {
            Boolean canMove = props.boolValue(entity, "minecraft:can_move");
            if (canMove != null) out.set(DataFields.HAPPY_GHAST_STAYS_STILL, !canMove);
            // The leash-holder slot is true whenever the tracker counts at least one leashed
            // entity.
            out.set(DataFields.HAPPY_GHAST_LEASH_HOLDER, entity.leashedCount > 0);
        }
        if (type == EntityTypes.CREAKING) {
            String state = props.enumValue(entity, "minecraft:creaking_state");
            if (state != null) {
                // Any state starting with hostile is active; only hostile_observed stops movement,
                // and tearing down covers crumbling and twitching.
                boolean hostile = state.startsWith("hostile");
                out.set(DataFields.CREAKING_ACTIVE, hostile);
                out.set(DataFields.CREAKING_CAN_MOVE, !state.equals("hostile_observed"));
                out.set(DataFields.CREAKING_TEARING_DOWN,
                        state.equals("crumbling") || state.equals("twitching"));
            }
        }
        if (type == EntityTypes.ARMADILLO) {
            Armadillo.ArmadilloState state =
                    EntityVariants.armadillo(props.enumValue(entity, "minecraft:armadillo_state"));
            // A null result from EntityVariants.armadillo leaves the slot unwritten.
            if (state != null) out.set(DataFields.ARMADILLO_STATE, state);
        }
        if (type == EntityTypes.COPPER_GOLEM) {
            String chest = props.enumValue(entity, "minecraft:chest_interaction");
            if (chest != null) {
                net.minecraft.world.entity.animal.golem.CopperGolemState state = switch (chest) {
                    case "take" -> net.minecraft.world.entity.animal.golem.CopperGolemState.GETTING_ITEM;
                    case "take_fail" -> net.minecraft.world.entity.animal.golem.CopperGolemState.GETTING_NO_ITEM;
                    case "put" -> net.minecraft.world.entity.animal.golem.CopperGolemState.DROPPING_ITEM;
                    case "put_fail" -> net.minecraft.world.entity.animal.golem.CopperGolemState.DROPPING_NO_ITEM;
                    // Any chest-interaction value not listed maps to IDLE.
                    default -> net.minecraft.world.entity.animal.golem.CopperGolemState.IDLE;
                };
                out.set(DataFields.COPPER_GOLEM_STATE, state);
            }
            String oxidation = props.enumValue(entity, "minecraft:oxidation_level");
            if (oxidation != null) {
                net.minecraft.world.level.block.WeatheringCopper.WeatherState state = switch (oxidation) {
                    case "exposed" -> net.minecraft.world.level.block.WeatheringCopper.WeatherState.EXPOSED;
                    case "weathered" -> net.minecraft.world.level.block.WeatheringCopper.WeatherState.WEATHERED;
                    case "oxidized" -> net.minecraft.world.level.block.WeatheringCopper.WeatherState.OXIDIZED;
                    // Any oxidation value not listed maps to UNAFFECTED.
                    default -> net.minecraft.world.level.block.WeatheringCopper.WeatherState.UNAFFECTED;
                };
                out.set(DataFields.COPPER_GOLEM_WEATHER, state);
            }
        }
        if (type == EntityTypes.CUSHION && hasVariant) {
            // The variant is reversed into a dye id as 15 minus variant and clamped, so variant 0
            // gives 15, variant 15 gives 0 and variant 20 gives 0.
            int javaDye = Math.max(0, Math.min(15, 15 - variant));
            out.set(DataFields.CUSHION_COLOR,
                    net.minecraft.world.item.DyeColor.byId(javaDye));
        }
    }

    /**
     * Flags are checked in a fixed order and the first match wins, so a digging sniffer that also
     * sniffs reports DIGGING; with none of them set it is IDLING.
     */
    private static net.minecraft.world.entity.animal.sniffer.Sniffer.State snifferState(TrackedEntity entity) {
        if (entity.flag(EntityFlag.DIGGING)) return net.minecraft.world.entity.animal.sniffer.Sniffer.State.DIGGING;
        if (entity.flag(EntityFlag.SEARCHING)) return net.minecraft.world.entity.animal.sniffer.Sniffer.State.SEARCHING;
        if (entity.flag(EntityFlag.SNIFFING)) return net.minecraft.world.entity.animal.sniffer.Sniffer.State.SNIFFING;
        if (entity.flag(EntityFlag.RISING)) return net.minecraft.world.entity.animal.sniffer.Sniffer.State.RISING;
        if (entity.flag(EntityFlag.SCENTING)) return net.minecraft.world.entity.animal.sniffer.Sniffer.State.SCENTING;
        if (entity.flag(EntityFlag.FEELING_HAPPY)) return net.minecraft.world.entity.animal.sniffer.Sniffer.State.FEELING_HAPPY;
        return net.minecraft.world.entity.animal.sniffer.Sniffer.State.IDLING;
    }

    private static <T> void climateVariant(TalrorixSession session, TrackedEntity entity, PropertyRegistry props,
                                           DataBatch out, ResourceKey<? extends Registry<T>> registry,
                                           DataFields.DataField<Holder<T>> field) {
        // The climate property string is used directly as the registry entry name; a missing
        // property or entry writes nothing.
        String climate = props.enumValue(entity, "minecraft:climate_variant");
        if (climate != null) EntityVariants.holder(session, registry, climate).ifPresent(holder -> out.set(field, holder));
    }

    private static <T> void soundVariant(TalrorixSession session, TrackedEntity entity, PropertyRegistry props,
                                         DataBatch out, ResourceKey<? extends Registry<T>> registry,
                                         DataFields.DataField<Holder<T>> field) {
        String sound = props.enumValue(entity, "minecraft:sound_variant");
        // Unlike climate, the sound property string is first converted with
        // EntityVariants.soundVariant before the registry lookup.
        if (sound != null) EntityVariants.holder(session, registry, EntityVariants.soundVariant(sound))
                .ifPresent(holder -> out.set(field, holder));
    }

    // ---------- armor stand ----------

    private static void armorStand(TrackedEntity entity, DataBatch out) {
        if (entity.javaType != EntityTypes.ARMOR_STAND) return;
        // 0x04 shows the arms; 0x01 marks a small stand.
        byte flags = 0x04;
        if (entity.flag(EntityFlag.BABY)) flags |= 0x01;
        out.set(DataFields.ARMOR_STAND_FLAGS, flags);
        // The pose array is read at indexes 0 through 5, in head, body, left arm, right arm, left
        // leg and right leg order, so armorStandPose must return at least six entries.
        if (entity.data.containsKey(EntityDataTypes.ARMOR_STAND_POSE_INDEX)) {
            Rotations[] pose = EntityVariants.armorStandPose(
                    entity.getInt(EntityDataTypes.ARMOR_STAND_POSE_INDEX, 0));
            out.set(DataFields.ARMOR_STAND_HEAD, pose[0]);
            out.set(DataFields.ARMOR_STAND_BODY, pose[1]);
            out.set(DataFields.ARMOR_STAND_LEFT_ARM, pose[2]);
            out.set(DataFields.ARMOR_STAND_RIGHT_ARM, pose[3]);
            out.set(DataFields.ARMOR_STAND_LEFT_LEG, pose[4]);
            out.set(DataFields.ARMOR_STAND_RIGHT_LEG, pose[5]);
        }
    }

    /** Returns a tracked entity's custom name component, or null. */
    public static Component name(TalrorixSession session, TrackedEntity entity) {
        // Unlike common, this also formats player names; an empty name is still formatted, and
        // only an absent NAME key returns null.
        String name = entity.getString(EntityDataTypes.NAME);
        return name == null ? null : BedrockText.format(session, name);
    }
}
