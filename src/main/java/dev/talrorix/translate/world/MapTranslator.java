/*
 * Converts Bedrock map update packets into Java map packets. Map ids are resolved through the
 * session's MapIds. Decorations are looked up by image id in a JSON table that is loaded once.
 * Pixel colors are reduced to Java packed map color bytes. For colors, a 256-entry palette is
 * built lazily from MapColor, then an exact-RGB table is built from it, and anything else falls
 * back to a 32,768-entry nearest-color cache indexed by 15-bit RGB.
 */
package dev.talrorix.translate.world;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.talrorix.data.DataLoader;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.chat.BedrockText;
import dev.talrorix.translate.item.MapIds;

import it.unimi.dsi.fastutil.ints.Int2ByteOpenHashMap;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.saveddata.maps.MapDecoration;
import net.minecraft.world.level.saveddata.maps.MapDecorationType;
import net.minecraft.world.level.saveddata.maps.MapDecorationTypes;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.cloudburstmc.protocol.bedrock.packet.ClientboundMapItemDataPacket;

/**
 * Translates Bedrock map data to Java, matching Bedrock's RGBA colors against Java's live map palette with an
 * exact-color table and a nearest-color cache.
 */
public final class MapTranslator {
	/**
	 * type is a Java decoration registry id; color is the Bedrock decoration color this target is
	 * chosen for, or 0 when the JSON gives none.
	 */
	private record DecorationTarget(Identifier type, int color) { }

	private static volatile Map<Integer, List<DecorationTarget>> decorationsByImage;
	/**
	 * The index is a 5-5-5 bit RGB bucket. Packed ids 0 to 3 are never searched, so a 0 entry
	 * means the bucket has not been computed yet.
	 */
	private static final byte[] NEAREST = new byte[32_768];
	private static volatile int[] packedArgb;
	private static volatile Int2ByteOpenHashMap exact;

	private MapTranslator() { }

	public static synchronized void load() throws IOException {
		// The table loads only once. decorationType also calls this on first use if nothing loaded
		// the table earlier.
		if (decorationsByImage != null) return;
		final Map<Integer, List<DecorationTarget>> byImage = new HashMap<>();
		try (Reader reader = new InputStreamReader(DataLoader.resource("world/map_decorations.json"),
				StandardCharsets.UTF_8)) {
			final JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
			for (final Map.Entry<String, JsonElement> entry : root.entrySet()) {
				final JsonObject value = entry.getValue().getAsJsonObject();
				// Several Java types can share one bedrock_id; they are kept in file order, which
				// decorationType relies on.
				final int image = value.get("bedrock_id").getAsInt();
				final int color = value.has("color") ? value.get("color").getAsInt() : 0;
				// Keys that do not parse as identifiers are skipped.
				final Identifier id = Identifier.tryParse(entry.getKey());
				if (id != null) byImage.computeIfAbsent(image, k -> new ArrayList<>())
						.add(new DecorationTarget(id, color));
			}
		}
		decorationsByImage = Map.copyOf(byImage);
	}

	static void handle(final TalrorixSession session, final ClientboundMapItemDataPacket packet) {
		final long bedrockId = packet.getUniqueMapId();
		final MapIds ids = session.state(MapIds.class);
		int id = ids.knownJavaId(bedrockId);
		// A known id is reused; otherwise javaId assigns one for this Bedrock map.
		if (id < 0) id = ids.javaId(session, bedrockId);
		// Scale is clamped to 0..4, so 7 becomes 4 and -2 becomes 0; an absent scale means 0.
		final byte scale = packet.getScale() == null ? 0 : (byte) Math.max(0, Math.min(4, packet.getScale()));

		// Stays null when the Bedrock packet has no decoration list, and is passed on as null.
		List<MapDecoration> decorations = null;
		if (packet.getDecorations() != null) {
			decorations = new ArrayList<>();
			for (final org.cloudburstmc.protocol.bedrock.data.MapDecoration decoration : packet.getDecorations()) {
				final Holder<MapDecorationType> type = decorationType(decoration.getImage(), decoration.getColor());
				final Optional<Component> name = decoration.getLabel() == null || decoration.getLabel().isEmpty()
						? Optional.empty() : Optional.of(BedrockText.format(session, decoration.getLabel()));
				// Offsets are truncated to a byte, and rotation keeps only its low four bits, so
				// 18 becomes 2.
				decorations.add(new MapDecoration(type, (byte) decoration.getXOffset(),
						(byte) decoration.getYOffset(), (byte) (decoration.getRotation() & 0x0f), name));
			}
		}

		MapItemSavedData.MapPatch patch = null;
		final int[] colors = packet.getColors();
		if (colors != null && colors.length > 0) {
			final int width = packet.getWidth() == null ? 128 : packet.getWidth();
			// Without a height, it is inferred from the color count: 16,384 colors at the default
			// width of 128 give 128 rows.
			final int height = packet.getHeight() == null ? Math.max(1, colors.length / Math.max(1, width))
					: packet.getHeight();
			final int startX = packet.getXOffset() == null ? 0 : packet.getXOffset();
			final int startY = packet.getYOffset() == null ? 0 : packet.getYOffset();
			// If the area exceeds the colors sent, the patch is dropped and the Java packet
			// carries no pixel data.
			if (width > 0 && height > 0 && width * height <= colors.length) {
				final byte[] packed = new byte[width * height];
				// Any colors beyond width * height are ignored.
				for (int i = 0; i < packed.length; i++) packed[i] = javaColor(colors[i]);
				patch = new MapItemSavedData.MapPatch(startX, startY, width, height, packed);
			}
		}
		session.sendJava(new net.minecraft.network.protocol.game.ClientboundMapItemDataPacket(
				new MapId(id), scale, packet.isLocked(), decorations, patch));
		DebugStats.inc("world.mapUpdates");
	}

	private static Holder<MapDecorationType> decorationType(final int image, final int color) {
		if (decorationsByImage == null) {
			try { load(); } catch (final IOException e) { throw new UncheckedIOException(e); }
		}
		final List<DecorationTarget> targets = decorationsByImage.get(image);
		Identifier best = null;
		if (targets != null) {
			// The first target wins unless a later one matches the color.
			for (final DecorationTarget target : targets) {
				// For example, with targets A (color 0), B (color 5) and C (color 5), color 5
				// picks C because every later match overwrites. Color 9 keeps A.
				if (best == null || target.color() == color) best = target.type();
			}
		}
		if (best != null) {
			final Optional<Holder.Reference<MapDecorationType>> holder =
					BuiltInRegistries.MAP_DECORATION_TYPE.get(best);
			if (holder.isPresent()) return holder.get();
		}
		// Unknown images, unregistered ids and targets that never resolve all end at TARGET_POINT.
		return MapDecorationTypes.TARGET_POINT;
	}

	static byte javaColor(final int abgr) {
		// Alpha below 128 maps to packed id 0, Java's transparent map color.
		if ((abgr >>> 24 & 0xff) < 128) return 0;
		// The input is ABGR, so red and blue swap: 0xFF336699 becomes RGB 0x996633.
		final int rgb = (abgr & 0xff) << 16 | (abgr & 0xff00) | (abgr >> 16 & 0xff);
		final byte hit = exactColors().get(rgb);
		// Int2ByteOpenHashMap returns 0 for a missing key, which works because palette ids start
		// at 4.
		if (hit != 0) return hit;
		// 5 bits per channel; the cached color is the nearest match to the bucket's center.
		final int bucket = (rgb >> 9 & 0x7c00) | (rgb >> 6 & 0x03e0) | (rgb >> 3 & 0x001f);
		if (NEAREST[bucket] != 0) return NEAREST[bucket];
		// Each channel's bucket value is scaled back to 8 bits and then 4 is added, half a step:
		// bucket (19, 12, 6) gives center RGB (156, 100, 52).
		final int center = ((bucket >> 10 & 31) << 19) | 0x40000
				| (((bucket >> 5 & 31) << 11) | 0x400)
				| (((bucket & 31) << 3) | 4);
		return NEAREST[bucket] = nearest(center);
	}

	private static byte nearest(final int rgb) {
		final int[] table = palette();
		int best = 0;
		long bestDistance = Long.MAX_VALUE;
		// The search starts at 4 because packed ids 0 to 3 belong to MapColor.NONE. It uses
		// squared RGB distance, the first best wins ties, and it stops early on an exact match.
		for (int packed = 4; packed < table.length; packed++) {
			final int argb = table[packed];
			if (argb == 0) continue;
			final int dr = (argb >> 16 & 0xff) - (rgb >> 16 & 0xff);
			final int dg = (argb >> 8 & 0xff) - (rgb >> 8 & 0xff);
			final int db = (argb & 0xff) - (rgb & 0xff);
			final long distance = (long) dr * dr + (long) dg * dg + (long) db * db;
			if (distance < bestDistance) {
				best = packed;
				bestDistance = distance;
				if (distance == 0) break;
			}
		}
		return (byte) best;
	}

	private static Int2ByteOpenHashMap exactColors() {
		Int2ByteOpenHashMap map = exact;
		if (map != null) return map;
		final int[] table = palette();
		map = new Int2ByteOpenHashMap();
		for (int packed = 4; packed < table.length; packed++) {
			// putIfAbsent keeps the lowest packed id when two ids share an RGB value.
			if (table[packed] != 0) map.putIfAbsent(table[packed] & 0x00ff_ffff, (byte) packed);
		}
		return exact = map;
	}

	private static int[] palette() {
		int[] table = packedArgb;
		if (table != null) return table;
		table = new int[256];
		for (int packed = 4; packed < 256; packed++) {
			// Each base MapColor covers four packed ids, one per brightness, so packed >> 2
			// selects the color. NONE entries stay 0 and both lookups skip them.
			final MapColor color = MapColor.byId(packed >> 2);
			table[packed] = color == MapColor.NONE ? 0 : MapColor.getColorFromPackedId(packed);
		}
		return packedArgb = table;
	}
}
