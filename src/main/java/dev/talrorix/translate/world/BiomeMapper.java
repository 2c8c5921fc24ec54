package dev.talrorix.translate.world;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.talrorix.Talrorix;
import dev.talrorix.data.DataLoader;
import dev.talrorix.debug.DebugStats;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.IntFunction;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;

import org.cloudburstmc.protocol.bedrock.data.biome.BiomeDefinitionData;

/**
 * Translates Bedrock biome ids/names to Java biome holders, mapping both paletted biome ids and
 * the biome definitions dictionary onto the Java biome registry.
 *
 * <p>Names resolve through the Java key mapped for the Bedrock name, then the same-named Java
 * biome, then by a similarity heuristic from temperature/rain, else {@code plains}.
 */
public final class BiomeMapper {
  /**
   * Null until load() runs. It is set last, so a non-null value means both maps are ready.
   */
  private static volatile Map<Integer, String> bedrockNames;
  /** Bedrock biome name to a Java biome key, derived from {@code java_biomes.json}. */
  private static volatile Map<String, String> javaByBedrockName = Map.of();

  private final Registry<Biome> registry;
  private final Holder<Biome> fallback;
  /** Bedrock paletted id to Java holder, pre-resolved for vanilla biomes. */
  private final Holder<Biome>[] vanilla;
  private final Int2ObjectMap<Holder<Biome>> custom = new Int2ObjectOpenHashMap<>();
  private final Map<String, Holder<Biome>> byName = new HashMap<>();
  private final IntFunction<Optional<ResourceKey<Biome>>> customKeys;

  @SuppressWarnings("unchecked")
  public BiomeMapper(RegistryAccess registries,
      IntFunction<Optional<ResourceKey<Biome>>> customKeys) {
    this.customKeys = customKeys;
    this.registry = registries.lookupOrThrow(Registries.BIOME);
    this.fallback = registry.getOrThrow(Biomes.PLAINS);
    // Paletted ids 0 to 255 are resolved ahead of time. Other ids go through the custom map.
    this.vanilla = new Holder[256];
    if (bedrockNames == null) {
      try {
        load();
      } catch (IOException exception) {
        throw new UncheckedIOException(exception);
      }
    }
    for (Map.Entry<Integer, String> e : bedrockNames.entrySet()) {
      if (e.getKey() < 0 || e.getKey() >= vanilla.length) {
        continue;
      }
      // With no definition data there is no climate guess, so unmatched names fall back to plains.
      vanilla[e.getKey()] = resolveName(e.getValue(), null);
    }
  }

  public static synchronized void load() throws IOException {
    if (bedrockNames != null) {
      return;
    }
    Map<Integer, String> names = new HashMap<>();
    for (Map.Entry<String, JsonElement> e : json("world/bedrock_biomes.json").entrySet()) {
      // The file maps names to ids. When two names share an id, the one read last wins.
      names.put(e.getValue().getAsInt(), e.getKey());
    }
    Map<String, String> javaKeys = new HashMap<>();
    for (Map.Entry<String, JsonElement> e : json("world/java_biomes.json").entrySet()) {
      int bedrockId = e.getValue().getAsJsonObject().get("bedrock_id").getAsInt();
      String bedrockName = names.get(bedrockId);
      if (bedrockName == null) {
        continue;
      }
      // A Java key with the Bedrock name wins; otherwise the first Java key seen for the id is kept.
      if (e.getKey().equals("minecraft:" + bedrockName)) {
        javaKeys.put(bedrockName, e.getKey());
      } else {
        javaKeys.putIfAbsent(bedrockName, e.getKey());
      }
    }
    // Published before bedrockNames so a thread that sees names loaded also sees these keys.
    javaByBedrockName = Map.copyOf(javaKeys);
    bedrockNames = Map.copyOf(names);
  }

  private static JsonObject json(String path) throws IOException {
    try (Reader reader = new InputStreamReader(DataLoader.resource(path),
        StandardCharsets.UTF_8)) {
      return JsonParser.parseReader(reader).getAsJsonObject();
    }
  }

  /** Resolves a Bedrock paletted biome id to a Java holder, caching unknowns for custom keys. */
  public Holder<Biome> get(int bedrockId) {
    // Lock-free fast path. The array is written only in the constructor.
    if (bedrockId >= 0 && bedrockId < vanilla.length && vanilla[bedrockId] != null) {
      return vanilla[bedrockId];
    }
    Holder<Biome> holder;
    // Guarded because addDefinitions writes this map too. Fallbacks are cached as well, so
    // customKeys runs once per id and the unknown count rises once per id.
    synchronized (custom) {
      holder = custom.get(bedrockId);
      if (holder != null) {
        return holder;
      }
      Optional<ResourceKey<Biome>> key = customKeys.apply(bedrockId);
      holder = key.flatMap(k -> registry.get(k).map(h -> (Holder<Biome>) h)).orElse(fallback);
      custom.put(bedrockId, holder);
    }
    if (holder == fallback) {
      DebugStats.inc("world.unknownBiomes");
    }
    return holder;
  }

  public Holder<Biome> defaultBiome() {
    return fallback;
  }

  /** Registers a name to id map from the biome definitions dictionary, resolving on name. */
  public void addDefinitions(Map<String, BiomeDefinitionData> definitions) {
    for (Map.Entry<String, BiomeDefinitionData> e : definitions.entrySet()) {
      BiomeDefinitionData data = e.getValue();
      Holder<Biome> holder = resolveName(e.getKey(), data);
      byName.put(e.getKey(), holder);
      if (data.getId() != null) {
        // Prefer a registered key for the custom id over the name-resolved holder.
        Optional<ResourceKey<Biome>> key = customKeys.apply(data.getId());
        Holder<Biome> exact =
            key.flatMap(k -> registry.get(k).map(h -> (Holder<Biome>) h)).orElse(holder);
        synchronized (custom) {
          // Replaces any fallback cached earlier for this id by get.
          custom.put(data.getId(), exact);
        }
      }
    }
  }

  /** Resolves a named Bedrock biome to a Java holder. */
  public Holder<Biome> byName(String name) {
    Holder<Biome> holder = byName.get(name);
    return holder != null ? holder : resolveName(name, null);
  }

  private Holder<Biome> resolveName(String name, BiomeDefinitionData data) {
    // javaFor uses the name without its namespace, while the same-named lookup keeps it.
    // "minecraft:ice_plains" gives "ice_plains".
    String base = name.contains(":") ? name.substring(name.indexOf(':') + 1) : name;
    Optional<Holder<Biome>> vanillaHolder = lookup(Identifier.tryParse(
        name.contains(":") ? name : "minecraft:" + name));

    // The Java key mapped for the Bedrock name wins over a same-named Java biome.
    String mapped = javaFor(base);
    if (mapped != null) {
      Optional<Holder<Biome>> javaHolder = lookup(Identifier.tryParse(mapped));
      if (javaHolder.isPresent()) {
        return javaHolder.get();
      }
    }
    if (vanillaHolder.isPresent()) {
      return vanillaHolder.get();
    }
    if (data != null) {
      float t = data.getTemperature();
      boolean lush = data.isRain();
      // Below 0.15 gives snowy_plains. Above 1.0 gives jungle with rain or desert without.
      // Otherwise plains. For example, t = 2.0 with no rain gives desert.
      String like = t < 0.15f ? "snowy_plains" : t > 1.0f ? (lush ? "jungle" : "desert") : "plains";
      Optional<Holder<Biome>> similar = lookup(Identifier.withDefaultNamespace(like));
      if (similar.isPresent()) {
        return similar.get();
      }
    }
    Talrorix.LOG.debug("No Java biome for Bedrock biome {}", name);
    return fallback;
  }

  /**
   * The Java biome key for a Bedrock biome name, or null when there is none. A few names map
   * explicitly; otherwise the suffixes (mutated, hills, edge, plateau, shore) are stripped in turn
   * until a name matches.
   */
  static String javaFor(String bedrockName) {
    String direct = javaByBedrockName.get(bedrockName);
    if (direct != null) {
      return direct;
    }
    return switch (bedrockName) {
      case "deep_warm_ocean" -> "minecraft:warm_ocean";
      case "legacy_frozen_ocean" -> "minecraft:frozen_ocean";
      case "ice_mountains" -> "minecraft:snowy_plains";
      case "mushroom_island_shore" -> "minecraft:mushroom_fields";
      case "redwood_taiga_hills_mutated" -> "minecraft:old_growth_spruce_taiga";
      default -> {
        String name = bedrockName;
        // Suffixes strip in this order only, from the end inward. "x_hills_mutated" tries
        // "x_hills" and then "x", but "x_mutated_hills" only tries "x_mutated".
        for (String suffix : new String[] {"_mutated", "_hills", "_edge", "_plateau", "_shore"}) {
          if (name.endsWith(suffix)) {
            name = name.substring(0, name.length() - suffix.length());
            String stripped = javaByBedrockName.get(name);
            if (stripped != null) {
              yield stripped;
            }
          }
        }
        yield null;
      }
    };
  }

  private Optional<Holder<Biome>> lookup(Identifier id) {
    if (id == null) {
      return Optional.empty();
    }
    return registry.get(ResourceKey.create(Registries.BIOME, id))
        .map(h -> h);
  }
}
