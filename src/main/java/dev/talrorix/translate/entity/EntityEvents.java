/*
 * Turns one-shot Bedrock entity effects into Java packets for one session. The packet handlers,
 * except onAnimateEntity, look up Bedrock runtime ids in the session's EntityTracker and drop
 * packets for untracked or unspawned entities. They then send Java entity-event, damage, hurt,
 * swing, pickup or animate packets. Most effects go through the private event helper, which sends
 * only for spawned entities. onEntityEvent starts a fishing bobber's bite state and tick counts it
 * down, and both push the change through EntityUpdater.sync. flagEdges compares earlier flag
 * values with current ones and fires an effect on each transition.
 */
package dev.talrorix.translate.entity;

import dev.talrorix.Talrorix;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.player.DeathAndRespawn;
import dev.talrorix.translate.player.HurtDirection;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundDamageEventPacket;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundHurtAnimationPacket;
import net.minecraft.network.protocol.game.ClientboundSwingAnimationPacket;
import net.minecraft.network.protocol.game.ClientboundTakeItemEntityPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.item.component.SwingAnimation;

import org.cloudburstmc.protocol.bedrock.data.entity.EntityEventType;
import org.cloudburstmc.protocol.bedrock.data.entity.EntityFlag;
import org.cloudburstmc.protocol.bedrock.data.inventory.HandSlot;
import org.cloudburstmc.protocol.bedrock.packet.AnimateEntityPacket;
import org.cloudburstmc.protocol.bedrock.packet.AnimatePacket;
import org.cloudburstmc.protocol.bedrock.packet.EmotePacket;
import org.cloudburstmc.protocol.bedrock.packet.EntityEventPacket;
import org.cloudburstmc.protocol.bedrock.packet.TakeItemEntityPacket;

/** Bedrock -> Java one-shot effects: entity events, swings, item pickup, animate/emote packets. */
public final class EntityEvents
{
    /** Ticks a fishing bobber stays visibly "biting" before settling back. */
    private static final int FISH_BITE_TICKS = 40;

    /**
     * Per-session record of names already logged. It keeps each unmapped entity event type, and
     * each AnimateEntity animation (stored with an "animate:" prefix so the two kinds stay apart),
     * from being logged more than once.
     */
    public static final class Logged
    {
        /**
         * Set.add returns true only for a new name, so callers log only on that first add.
         */
        final Set<String> names = new HashSet<>();
    }

    private EntityEvents()
    {
    }

    // ---- EntityEvent (actor + effect animations) ----

    public static void onEntityEvent(TalrorixSession session, EntityEventPacket packet)
    {
        // The lookup runs before the type check, so e may be null here. The curse case below does
        // not need it.
        TrackedEntity e = session.state(EntityTracker.class).byRuntimeId(packet.getRuntimeEntityId());
        EntityEventType type = packet.getType();
        if (type == null)
        {
            // A packet without an event type carries nothing to translate.
            return;
        }

        // The elder guardian curse is a game event on Java, not tied to a tracked entity.
        if (type == EntityEventType.ELDER_GUARDIAN_CURSE)
        {
            // Sent even when the runtime id is untracked, because the curse is handled before the
            // null-entity check below.
            session.sendJava(new ClientboundGameEventPacket(
                    ClientboundGameEventPacket.GUARDIAN_ELDER_EFFECT, 1.0f));
            return;
        }
        if (e == null)
        {
            // Every remaining case needs a tracked entity.
            return;
        }
        // Counts only events that reached a tracked entity, including ones that end up in the
        // default branch.
        DebugStats.inc("entity.event");

        switch (type)
        {
            // For HURT, the packet's data field holds the Bedrock damage cause that hurt maps to a
            // Java damage type.
            case HURT -> hurt(session, e, packet.getData());
            case HURT_WITHOUT_RECEIVING_DAMAGE ->
            {
                // Unlike the other cases, this one sends its packet directly, so it repeats the
                // spawned and living checks that hurt uses.
                if (e.spawned && e.living)
                {
                    session.sendJava(new ClientboundHurtAnimationPacket(e.javaId, 0));
                }
            }
            case DEATH -> death(session, e);
            case ENDER_DRAGON_DEATH ->
            {
                // The type checks in this switch send a Java event only when the tracked entity's
                // Java type or class matches. Other entities get nothing.
                if (e.javaType == EntityTypes.ENDER_DRAGON)
                {
                    event(session, e, (byte) 3);
                }
            }
            case JUMP ->
            {
                if (e.javaType == EntityTypes.RABBIT)
                {
                    event(session, e, (byte) 1);
                }
            }

            case ATTACK_START -> event(session, e, (byte) 4);
            case ATTACK_STOP -> event(session, e, (byte) 5);
            case TAME_FAILED -> event(session, e, (byte) 6);
            case TAME_SUCCEEDED -> event(session, e, (byte) 7);
            case SHAKE_WETNESS -> event(session, e, (byte) 8);
            case SHAKE_WETNESS_STOP -> event(session, e, (byte) 56);
            case EAT_GRASS -> event(session, e, (byte) 10);
            case FISH_HOOK_TIME ->
            {
                // Only a bobber starts the countdown. A value of 40 means tick clears
                // fishingBiting on its 40th call after this.
                if (e.javaType == EntityTypes.FISHING_BOBBER)
                {
                    e.fishingBiting = true;
                    e.fishingBiteTicks = FISH_BITE_TICKS;
                    // Pushes the changed bite flag to the Java client at once instead of waiting
                    // for the next update.
                    EntityUpdater.sync(session, e);
                }
            }
            case ZOMBIE_VILLAGER_CURE -> event(session, e, (byte) 16);
            case GOLEM_FLOWER_OFFER ->
            {
                if (IronGolem.class.isAssignableFrom(e.javaClass))
                {
                    event(session, e, (byte) 11);
                }
            }
            case GOLEM_FLOWER_WITHDRAW ->
            {
                if (IronGolem.class.isAssignableFrom(e.javaClass))
                {
                    event(session, e, (byte) 34);
                }
            }
            case LOVE_PARTICLES ->
            {
                // Villagers are checked first and get 12. Other Animal subclasses get 18, and
                // entities matching neither are ignored.
                if (AbstractVillager.class.isAssignableFrom(e.javaClass))
                {
                    event(session, e, (byte) 12);
                }
                else if (Animal.class.isAssignableFrom(e.javaClass))
                {
                    event(session, e, (byte) 18);
                }
            }
            case IN_LOVE_HEARTS ->
            {
                if (Animal.class.isAssignableFrom(e.javaClass))
                {
                    event(session, e, (byte) 18);
                }
            }
            case VILLAGER_ANGRY -> event(session, e, (byte) 13);
            case VILLAGER_HAPPY -> event(session, e, (byte) 14);
            case WITCH_HAT_MAGIC -> event(session, e, (byte) 15);
            case FIREWORK_EXPLODE ->
            {
                if (e.javaType == EntityTypes.FIREWORK_ROCKET)
                {
                    event(session, e, (byte) 17);
                }
            }
            case SILVERFISH_MERGE_WITH_STONE -> event(session, e, (byte) 20);
            case GUARDIAN_ATTACK_ANIMATION -> event(session, e, (byte) 21);
            case PRIME_TNT_MINECART ->
            {
                if (e.javaType == EntityTypes.TNT_MINECART)
                {
                    event(session, e, (byte) 70);
                }
            }
            case DEATH_SMOKE_CLOUD -> event(session, e, (byte) 60);
            // Clears the entity's leash holder and updates the Java lead through EntityLinks.
            case REMOVE_LEASH -> EntityLinks.detachLeash(session, e);
            case CONSUME_TOTEM -> event(session, e, (byte) 35);
            case UPDATE_ITEM_STACK_SIZE ->
            {
                // Bedrock announces the item entity's new stack size here; update the
                // tracked stack and resend the item so a later pickup transfers the
                // right amount.
                if (e.javaType == EntityTypes.ITEM && !e.item.isEmpty() && packet.getData() > 0)
                {
                    // Both fields change together. onTakeItem reads itemCount when it reports the
                    // pickup amount.
                    e.item = e.item.copyWithCount(packet.getData());
                    e.itemCount = packet.getData();
                    DataBatch batch = new DataBatch(e);
                    // Passes a copy so the batch does not hold the tracked stack itself. Without
                    // the resend, the Java item entity would keep its old stack.
                    batch.force(DataFields.ITEM_ENTITY_ITEM, e.item.copy());
                    batch.sendTo(session);
                }
            }
            case TREASURE_HUNT ->
            {
                if (e.javaType == EntityTypes.DOLPHIN)
                {
                    event(session, e, (byte) 38);
                }
            }
            case VIBRATION_DETECTED ->
            {
                if (e.javaType == EntityTypes.WARDEN)
                {
                    event(session, e, (byte) 61);
                }
            }
            case KINETIC_DAMAGE_DEALT -> event(session, e, (byte) 2);

            default ->
            {
                // Unmapped types are logged once, the first time each one is seen in this session.
                if (session.state(Logged.class).names.add(type.name()))
                {
                    Talrorix.LOG.debug("Bedrock entity event {} has no Java effect", type);
                }
            }
        }
    }

    /**
     * Silently does nothing for entities not yet spawned on Java. This is why the switch cases
     * that call it need no spawned check of their own.
     */
    private static void event(TalrorixSession session, TrackedEntity e, byte javaEvent)
    {
        if (e.spawned)
        {
            session.sendJava(JavaPackets.entityEvent(e.javaId, javaEvent));
        }
    }

    /**
     * cause is the raw event data from the Bedrock packet. Entities that are unspawned or not
     * living get no hurt effect.
     */
    private static void hurt(TalrorixSession session, TrackedEntity e, int cause)
    {
        if (!e.spawned || !e.living)
        {
            return;
        }
        // The event data is the Bedrock damage cause; send the matching Java damage
        // type. Fall back to generic, then to the red hurt flash, if the registry
        // lacks it.
        Optional<Holder<DamageType>> damage =
                EntityVariants.holder(session, Registries.DAMAGE_TYPE, EntityMappings.damageType(cause));
        // An unknown cause first falls back to the generic damage type. If that is also missing
        // from the session's registry, the else branch sends a plain hurt animation.
        if (damage.isEmpty())
        {
            damage = EntityVariants.holder(session, Registries.DAMAGE_TYPE, "minecraft:generic");
        }
        if (damage.isPresent())
        {
            session.sendJava(new ClientboundDamageEventPacket(
                    e.javaId, damage.get(), -1, -1, Optional.empty()));
        }
        else
        {
            session.sendJava(new ClientboundHurtAnimationPacket(e.javaId, 0));
        }
        // The local player also feeds HurtDirection, whatever damage packet was chosen.
        if (e.local)
        {
            HurtDirection.onLocalHurt(session);
        }
        DebugStats.inc("entity.hurt");
    }

    private static void death(TalrorixSession session, TrackedEntity e)
    {
        // The local player's death goes to DeathAndRespawn and skips the living check and the
        // entity event below.
        if (e.local)
        {
            DeathAndRespawn.onLocalDeath(session);
            return;
        }
        if (!e.living)
        {
            return;
        }
        // Health is set before the event and the sync, so the sync that follows sends the zero
        // health along with the death event.
        e.health = 0;
        event(session, e, (byte) 3);
        EntityUpdater.sync(session, e);
    }

    // ---- AnimatePacket ----

    public static void onAnimate(TalrorixSession session, AnimatePacket packet)
    {
        TrackedEntity e = session.state(EntityTracker.class).byRuntimeId(packet.getRuntimeEntityId());
        // A null action would fail in the switch, so it is rejected together with untracked and
        // unspawned entities.
        if (e == null || !e.spawned || packet.getAction() == null)
        {
            return;
        }
        switch (packet.getAction())
        {
            case SWING_ARM ->
            {
                // The local player's own swing is not mirrored back.
                if (!e.local && e.living)
                {
                    // Only OFFHAND maps to the off hand. Any other slot, including a missing one,
                    // becomes the main hand.
                    InteractionHand hand = packet.getHand() == HandSlot.OFFHAND
                            ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
                    session.sendJava(new ClientboundSwingAnimationPacket(
                            e.javaId, hand, SwingAnimation.DEFAULT));
                }
            }
            case WAKE_UP -> session.sendJava(JavaPackets.animate(e.javaId, 0));
            case CRITICAL_HIT -> session.sendJava(JavaPackets.animate(e.javaId, 1));
            case MAGIC_CRITICAL_HIT -> session.sendJava(JavaPackets.animate(e.javaId, 2));
            // Other Bedrock animate actions have no Java packet here and are dropped.
            default ->
            {
            }
        }
    }

    // ---- TakeItemEntityPacket ----

    public static void onTakeItem(TalrorixSession session, TakeItemEntityPacket packet)
    {
        EntityTracker tracker = session.state(EntityTracker.class);
        TrackedEntity item = tracker.byRuntimeId(packet.getItemRuntimeEntityId());
        TrackedEntity collector = tracker.byRuntimeId(packet.getRuntimeEntityId());
        // The item must be spawned, and the collector must be spawned and living, or Java is sent
        // no pickup.
        if (item == null || collector == null || !item.spawned || !collector.spawned
                || !collector.living)
        {
            return;
        }
        // Item entities report their tracked count, at least 1. For example, itemCount 0 gives 1
        // and itemCount 5 gives 5. Any other entity type, such as an arrow, always reports 1.
        int amount = item.javaType == EntityTypes.ITEM ? Math.max(1, item.itemCount) : 1;
        session.sendJava(new ClientboundTakeItemEntityPacket(item.javaId, collector.javaId, amount));
        DebugStats.inc("entity.pickup");
    }

    // ---- AnimateEntityPacket - custom Bedrock animation controllers; no generic Java equivalent ----

    public static void onAnimateEntity(TalrorixSession session, AnimateEntityPacket packet)
    {
        // Every packet is counted, even though only the first time a given animation name is seen
        // is logged.
        DebugStats.inc("entity.animate_entity");
        if (session.state(Logged.class).names.add("animate:" + packet.getAnimation()))
        {
            Talrorix.LOG.debug("AnimateEntity {} not shown (no Bedrock animation renderer)", packet.getAnimation());
        }
    }

    // ---- EmotePacket ----

    public static void onEmote(TalrorixSession session, EmotePacket packet)
    {
        TrackedEntity e = session.state(EntityTracker.class).byRuntimeId(packet.getRuntimeEntityId());
        // Only remote players that are spawned show an emote. The local player and non-player
        // entities are skipped.
        if (e == null || e.local || !e.spawned || !e.isPlayer())
        {
            return;
        }
        // Java has no emote packet here, so the emote is shown as a main-hand swing.
        session.sendJava(new ClientboundSwingAnimationPacket(
                e.javaId, InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT));
        DebugStats.inc("player.emote");
    }

    // ---- flag-transition effects (Ravager roar/stun, Warden sonic boom, goat ram, fox eating) ----

    /** Edge-detect prior flags; fires one-shot Java animations on the transition. */
    public static void flagEdges(TalrorixSession session, TrackedEntity e,
                                 boolean stunned, boolean roaring, boolean sonicBoom,
                                 boolean ramming, boolean eating)
    {
        // Each boolean parameter is the flag's value before the current update, and e.flag reads
        // the new value. The caller must capture the old values before applying the new flags. For
        // example, passing stunned=false while STUNNED is now set fires 39 once. A later call with
        // stunned=true fires nothing.
        if (e.javaType == EntityTypes.RAVAGER)
        {
            if (!stunned && e.flag(EntityFlag.STUNNED))
            {
                event(session, e, (byte) 39);
            }
            if (!roaring && e.flag(EntityFlag.ROARING))
            {
                event(session, e, (byte) 69);
            }
        }
        if (e.javaType == EntityTypes.WARDEN && !sonicBoom && e.flag(EntityFlag.SONIC_BOOM))
        {
            event(session, e, (byte) 62);
        }
        if (e.javaType == EntityTypes.GOAT)
        {
            if (!ramming && e.flag(EntityFlag.RAM_ATTACK))
            {
                event(session, e, (byte) 58);
            }
            // The goat is the only case that also fires on the falling edge, when RAM_ATTACK goes
            // from set to clear.
            if (ramming && !e.flag(EntityFlag.RAM_ATTACK))
            {
                event(session, e, (byte) 59);
            }
        }
        if (e.javaType == EntityTypes.FOX && !eating && e.flag(EntityFlag.EATING))
        {
            event(session, e, (byte) 45);
        }
    }


    /** Per-tick: expire fishing bobber "biting" animation state. */
    public static void tick(TalrorixSession session)
    {
        // Runs over every tracked entity, but only those with a running countdown are affected.
        for (TrackedEntity e : session.state(EntityTracker.class).all())
        {
            // The greater-than-zero check comes first, so entities at zero are never decremented
            // below it. Only the step that reaches zero clears the flag and syncs, which happens
            // once per bite.
            if (e.fishingBiteTicks > 0 && --e.fishingBiteTicks == 0)
            {
                e.fishingBiting = false;
                EntityUpdater.sync(session, e);
            }
        }
    }
}
