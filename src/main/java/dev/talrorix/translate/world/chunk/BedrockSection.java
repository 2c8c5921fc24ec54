package dev.talrorix.translate.world.chunk;

import java.util.Arrays;

/**
 * One 16x16x16 sub-chunk in the Bedrock network layout: {@link IdStorage}
 * block layers of runtime ids, {@code xzy} index scheme.
 */
public final class BedrockSection {

	/** Biome ids, or {@code null}. */
	public int[] biomes;

	/** Layer 0 is the terrain, layer 1 the waterlogging storage. */
	private IdStorage[] layers;

	public BedrockSection(IdStorage[] layers) {
		this.layers = layers;
	}

	/** An all-air section with a single terrain layer. */
	public static BedrockSection air(int airRuntimeId) {
		return new BedrockSection(new IdStorage[] {IdStorage.single(airRuntimeId)});
	}

	public int layerCount() {
		return layers.length;
	}

	public IdStorage layer(int layer) {
		return layer < layers.length ? layers[layer] : null;
	}

	public int get(int layer, int index, int airRuntimeId) {
		return layer < layers.length && layers[layer] != null ? layers[layer].get(index) : airRuntimeId;
	}

	/**
	 * Writing air into a layer that does not exist changes nothing. Any other id first grows the
	 * layer array and fills each new layer with a single-air storage.
	 */
	public int set(int layer, int index, int runtimeId, int airRuntimeId) {
		if (layer >= layers.length) {
			if (runtimeId == airRuntimeId) {
				return airRuntimeId;
			}
			int old = layers.length;
			var grown = Arrays.copyOf(layers, layer + 1);
			for (int i = old; i <= layer; i++) {
				grown[i] = IdStorage.single(airRuntimeId);
			}
			layers = grown;
		}
		if (layers[layer] == null) {
			layers[layer] = IdStorage.single(airRuntimeId);
		}
		return layers[layer].set(index, runtimeId);
	}

	/** A non-air waterlogging layer exists. */
	public boolean hasExtraLayer(int airRuntimeId) {
		return layers.length > 1 && layers[1] != null
				&& (!layers[1].isSingle() || layers[1].paletteEntry(0) != airRuntimeId);
	}

	/** Index of a block in its section; the coordinates are masked to {@code 0 - 15}. */
	public static int index(int x, int y, int z) {
		// The y coordinate varies fastest. For example, x=1, y=2, z=3 gives 256 + 48 + 2 = 306.
		return ((x & 15) << 8) | ((z & 15) << 4) | (y & 15);
	}
}
