/*
 * Builds the Java configuration registry data for a session and tracks the custom biomes a Bedrock
 * server defines. collectCustomBiomes fills state.customBiomes from a biome definition list. build
 * sends one registry data packet per registry in JavaRegistries.order(), resizing the overworld
 * dimension type and appending custom biomes not yet sent, then one tags packet. lateBiomes sends
 * biomes collected after that. state.customBiomesSent counts the entries already emitted, and both
 * callers of unsentBiomes advance it.
 */
package dev.talrorix.translate.join;

import dev.talrorix.Talrorix;
import dev.talrorix.debug.DebugStats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistrySynchronization;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundUpdateTagsPacket;
import net.minecraft.network.protocol.configuration.ClientboundRegistryDataPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagNetworkSerialization;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;

import org.cloudburstmc.protocol.bedrock.data.biome.BiomeDefinitionData;
import org.cloudburstmc.protocol.bedrock.packet.BiomeDefinitionListPacket;

public final class SessionRegistries {
	private SessionRegistries() {
	}

	// Registers each custom Bedrock biome id once, under a Java biome key that
	// is not yet in use.
	static void collectCustomBiomes(JavaRegistries registries, JoinState state, BiomeDefinitionListPacket packet) {
		// Without the id-keyed list nothing is recorded.
		if (packet.getBiomes() == null) {
			if (packet.getDefinitions() != null) {
				// legacy NBT definitions carry no integer id
				Talrorix.LOG.debug("Legacy NBT biome definitions carry no custom biome ids; ignored");
			}
			return;
		}

		// keys already in use, so a new custom biome never collides with them
		Set<Identifier> taken = new HashSet<>();
		registries.dynamic().lookupOrThrow(Registries.BIOME).keySet().forEach(taken::add);
		state.customBiomes.values().forEach(entry -> taken.add(entry.key().identifier()));

		for (Map.Entry<String, BiomeDefinitionData> definition : packet.getBiomes().getDefinitions().entrySet()) {
			Integer id = definition.getValue().getId();
			// Definitions without an integer id are skipped, and so are ids already recorded, so a
			// repeated list never registers an id twice.
			if (id == null || state.customBiomes.containsKey(id)) {
				continue;
			}
			try {
				ResourceKey<Biome> key = CustomBiomes.key(definition.getKey(), taken);
				Tag data = CustomBiomes.encode(registries.ops(), definition.getValue());
				// Taking the key at once keeps two definitions in the same packet from getting the
				// same key.
				taken.add(key.identifier());
				state.customBiomes.put(id, new CustomBiomes.Entry(definition.getKey(), id, key, data));
				DebugStats.inc("bridge.customBiomes");
			} catch (RuntimeException e) {
				// a malformed definition must not abort the join
				Talrorix.LOG.warn("Custom Bedrock biome {} could not be translated", definition.getKey(), e);
			}
		}
	}

	/**
	 * Entries are copied into a mutable list because the dimension type and biome registries may
	 * be changed before sending; negotiated is passed through to registries.entries.
	 */
	static List<Packet<?>> build(JavaRegistries registries, JoinState state, boolean negotiated) {
		List<Packet<?>> packets = new ArrayList<>();

		for (ResourceKey<? extends Registry<?>> key : JavaRegistries.order()) {
			List<RegistrySynchronization.PackedRegistryEntry> entries = new ArrayList<>(registries.entries(key, negotiated));
			if (key.equals(Registries.DIMENSION_TYPE) && state.overworldResized()) {
				resizeOverworld(registries, state, entries);
			}
			if (key.equals(Registries.BIOME)) {
				// custom biomes not sent yet ride along with the biome registry
				entries.addAll(unsentBiomes(state));
			}
			// The double cast only satisfies the constructor's generic bound; the key itself is
			// unchanged.
			@SuppressWarnings("unchecked")
			ClientboundRegistryDataPacket packet = new ClientboundRegistryDataPacket(
				(ResourceKey<? extends Registry<Object>>) (ResourceKey<?>) key,
				entries
			);
			packets.add(packet);
		}

		Map<ResourceKey<? extends Registry<?>>, TagNetworkSerialization.NetworkPayload> tags = new HashMap<>(registries.tags());
		// The tags packet follows every registry data packet.
		packets.add(new ClientboundUpdateTagsPacket(tags));
		return packets;
	}

	// a custom biome definition can arrive after the configuration finished;
	// the biomes not sent yet go out as a separate registry batch, or null
	// when there are none
	static ClientboundRegistryDataPacket lateBiomes(JoinState state) {
		List<RegistrySynchronization.PackedRegistryEntry> entries = unsentBiomes(state);
		return entries.isEmpty() ? null : new ClientboundRegistryDataPacket(Registries.BIOME, entries);
	}

	/**
	 * Skips the first customBiomesSent entries by iteration position, so new entries must iterate
	 * after the ones already counted. With three biomes and two sent, only the third is returned
	 * and the counter becomes 3. The counter is set even when the list is empty, and each tag is
	 * copied so the stored data is not shared with a packet.
	 */
	private static List<RegistrySynchronization.PackedRegistryEntry> unsentBiomes(JoinState state) {
		List<RegistrySynchronization.PackedRegistryEntry> entries = new ArrayList<>();
		int index = 0;
		for (CustomBiomes.Entry biome : state.customBiomes.values()) {
			if (index++ < state.customBiomesSent) {
				continue;
			}
			entries.add(new RegistrySynchronization.PackedRegistryEntry(biome.key().identifier(), Optional.of(biome.data().copy())));
		}
		state.customBiomesSent = state.customBiomes.size();
		return entries;
	}

	/**
	 * overworldJavaRange holds the min y at 0 and the height at 1; the height is also used as the
	 * logical height, so a range of -64 and 384 gives min_y -64, height 384 and logical_height
	 * 384. When no entry has the overworld id, the list is left unchanged.
	 */
	private static void resizeOverworld(JavaRegistries registries, JoinState state, List<RegistrySynchronization.PackedRegistryEntry> entries) {
		Identifier overworld = BuiltinDimensionTypes.OVERWORLD.identifier();
		Optional<Tag> template = registries.encoded(Registries.DIMENSION_TYPE, overworld);
		if (template.isEmpty() || !(template.get() instanceof CompoundTag data)) {
			Talrorix.LOG.warn("No overworld dimension type to resize; the Bedrock world height {} is not applied", Arrays.toString(state.overworldJavaRange));
			return;
		}
		data.putInt("min_y", state.overworldJavaRange[0]);
		data.putInt("height", state.overworldJavaRange[1]);
		data.putInt("logical_height", state.overworldJavaRange[1]);
		for (int i = 0; i < entries.size(); i++) {
			if (entries.get(i).id().equals(overworld)) {
				entries.set(i, new RegistrySynchronization.PackedRegistryEntry(overworld, Optional.of(data)));
				return;
			}
		}
	}
}
