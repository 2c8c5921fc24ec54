package dev.talrorix.translate.interaction.client;

import dev.talrorix.Talrorix;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.translate.interaction.BedrockBreakTime;
import dev.talrorix.translate.interaction.InteractionPayloads;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Gathers the inputs of the Bedrock mining formula from the player's state and computes the per-tick break progress.
 * Hardness 0.0 (instant) and negative hardness (unbreakable) pass through unchanged.
 *
 * Slowdowns the server applies are learned afterwards from the server's break-time hint.
 */
public final class BreakTimeCalculator {

	/**
	 * Hardness factors learned from the server's break-time hints.
	 */
	private static final BreakTimeLearner LEARNER = new BreakTimeLearner();

	/**
	 * Static-only; never instantiated.
	 */
	private BreakTimeCalculator() {
	}

	/**
	 * The quantities the calculation consumes, taken from the player. All three effect levels are counts, 0 when absent.
	 */
	public static BedrockBreakTime.Inputs inputs(final Player player, final BlockState state, final BlockGetter level,
												 final BlockPos pos) {
		return inputs(
				player.getMainHandItem(),
				player.getItemBySlot(EquipmentSlot.HEAD),
				state,
				state.getDestroySpeed(level, pos),
				level(player.getEffect(MobEffects.HASTE)),
				level(player.getEffect(MobEffects.CONDUIT_POWER)),
				level(player.getEffect(MobEffects.MINING_FATIGUE)),
				player.isEyeInFluid(FluidTags.WATER),
				player.onGround(),
				player.getAbilities().flying
		);
	}

	/**
	 * The same quantities, decoupled from the player: the raw block hardness is supplied, and a positive hardness is
	 * multiplied by the learned factor for this block, tool and effects.
	 */
	public static BedrockBreakTime.Inputs inputs(
			final ItemStack tool,
			final ItemStack helmet,
			final BlockState state,
			final double hardness,
			final int haste,
			final int conduitPower,
			final int miningFatigue,
			final boolean eyeInWater,
			final boolean onGround,
			final boolean flying
	) {
		// Only positive hardness is scaled, so instant (0) and unbreakable (negative) blocks keep
		// their meaning. With nothing learned the factor is 1.0 and the hardness is unchanged.
		return rawInputs(
				tool,
				helmet,
				state,
				hardness > 0 ? hardness * LEARNER.factor(key(tool, state, haste, conduitPower, miningFatigue)) : hardness,
				haste,
				conduitPower,
				miningFatigue,
				eyeInWater,
				onGround,
				flying
		);
	}

	/**
	 * Builds the inputs without the learned factor. started() needs this unscaled form because the
	 * factor is measured against it.
	 */
	private static BedrockBreakTime.Inputs rawInputs(
			final ItemStack tool,
			final ItemStack helmet,
			final BlockState state,
			final double hardness,
			final int haste,
			final int conduitPower,
			final int miningFatigue,
			final boolean eyeInWater,
			final boolean onGround,
			final boolean flying
	) {
		// a block the tool can't harvest mines at the much slower no-tool speed (and drops nothing).
		final boolean canHarvest = !state.requiresCorrectToolForDrops() || tool.isCorrectToolForDrops(state);
		// The formula takes "airborne", hence the negated onGround. For Aqua Affinity only its
		// presence counts, not its level.
		return new BedrockBreakTime.Inputs(
				hardness,
				tool.getDestroySpeed(state),
				canHarvest,
				enchantment(tool, Enchantments.EFFICIENCY),
				haste,
				conduitPower,
				miningFatigue,
				eyeInWater,
				enchantment(helmet, Enchantments.AQUA_AFFINITY) > 0,
				!onGround,
				flying
		);
	}

	/**
	 * The per-tick mining progress for the player's current state, learned factor included.
	 */
	public static double damage(final Player player, final BlockState state, final BlockGetter level, final BlockPos pos) {
		// Uses the factor-scaled hardness, so a learned slowdown shows up in the progress.
		return BedrockBreakTime.damagePerTick(inputs(player, state, level, pos));
	}

	/**
	 * Called when a block break begins: records the prediction so a later hint for the same sequence and position can
	 * be compared against it. Only breaks on the ground, out of water and not flying are marked clean for learning.
	 */
	public static void started(
			final Player player,
			final BlockState state,
			final BlockGetter level,
			final BlockPos pos,
			final int sequence
	) {
		// The tool and effect levels are read once, so the prediction and the learner key see the
		// same values.
		final ItemStack tool = player.getMainHandItem();
		final int haste = level(player.getEffect(MobEffects.HASTE));
		final int conduit = level(player.getEffect(MobEffects.CONDUIT_POWER));
		final int fatigue = level(player.getEffect(MobEffects.MINING_FATIGUE));
		final boolean eyeInWater = player.isEyeInFluid(FluidTags.WATER);
		final boolean onGround = player.onGround();
		final boolean flying = player.getAbilities().flying;
		// Feed the learner the raw prediction (no factor applied): the factor is derived from this very quantity.
		final double raw = BedrockBreakTime.damagePerTick(rawInputs(
				tool, player.getItemBySlot(EquipmentSlot.HEAD), state, state.getDestroySpeed(level, pos),
				haste, conduit, fatigue, eyeInWater, onGround, flying
		));
		// The key has no water, ground or flying field. A hint taken under those slowdowns would
		// be folded into the factor for every later break with this key, so only clean breaks
		// teach.
		LEARNER.started(sequence, pos, key(tool, state, haste, conduit, fatigue), raw, onGround && !eyeInWater && !flying);
	}

	/**
	 * A break-time hint from the server for a break we started; passed to the learner and counted by outcome.
	 */
	public static void hint(final InteractionPayloads.BreakHint hint) {
		final BreakTimeLearner.Outcome outcome = LEARNER.hint(hint.pos(), hint.sequence(), hint.data());
		switch (outcome) {
			case LEARNED -> {
				DebugStats.inc("interaction.hardnessLearned");
				Talrorix.LOG.debug(
					"Bedrock breaks the block at {} in {} ticks; slowing that block and tool down",
                    hint.pos(), hint.serverTicks()
				);
			}
			case CLEARED -> DebugStats.inc("interaction.hardnessCleared");
			// Counted, but not logged per instance.
			case IGNORED -> DebugStats.inc("interaction.hardnessHintIgnored");
			// AGREED and any other outcome are not counted.
			default -> { }
		}
	}

	/**
	 * Forgets all learned factors and the pending break.
	 */
	public static void reset() {
		LEARNER.reset();
	}

	/**
	 * A different efficiency or effect level is a separate key and learns its own factor. The
	 * helmet, water and ground state are not part of it.
	 */
	static BreakTimeLearner.Key key(
			final ItemStack tool,
			final BlockState state,
			final int haste,
			final int conduitPower,
			final int miningFatigue
	) {
		return new BreakTimeLearner.Key(
				state,
				tool.getItem(),
				enchantment(tool, Enchantments.EFFICIENCY),
				haste,
				conduitPower,
				miningFatigue
		);
	}

	// Effect amplifier (0 = level I): the formula wants the displayed level, haste II = 2.
	static int level(final MobEffectInstance effect) {
		// For example, an amplifier of 1 gives 2. No effect gives 0.
		return effect == null ? 0 : effect.getAmplifier() + 1;
	}

	static int enchantment(final ItemStack stack, final ResourceKey<Enchantment> enchantment) {
		// A null or empty stack counts as unenchanted.
		if (stack == null || stack.isEmpty()) return 0;
		final ItemEnchantments enchantments = stack.getEnchantments();
		for (final Object2IntMap.Entry<Holder<Enchantment>> entry : enchantments.entrySet()) {
			final Holder<Enchantment> holder = entry.getKey();
			// Returns the level of the first matching entry.
			if (holder.is(enchantment)) return entry.getIntValue();
		}
		return 0;
	}
}
