package dev.talrorix.translate.entity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.talrorix.Talrorix;
import dev.talrorix.data.DataLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;

/**
 * The entity and effect lookup tables, parsed once from the entity mapping
 * data and read thereafter from {@link #TABLES}.
 */
public final class EntityMappings {
    private EntityMappings() {
    }

    /**
     * Everything parsed once from the entity mapping data. The maps and list are
     * immutable copies.
     */
    private record Tables(Map<String, EntityType<?>> entities,
                         Map<String, Boolean> knownBedrock,
                         Map<String, String> paintings,
                         List<String> damageTypes,
                         Map<Integer, Holder<MobEffect>> effects,
                         Map<Holder<MobEffect>, Integer> effectIds) {
    }

    /**
     * Lazily initialized; load() is the single write and publishes the tables
     * in final state through the volatile write.
     */
    private static volatile Tables TABLES;

    /**
     * Idempotent and synchronized: callers racing in from tables() wait here, and every call after
     * the first returns at once. A missing or malformed resource throws before TABLES is set, so a
     * later call tries again.
     */
    public static synchronized void load() throws IOException {
        if (TABLES != null) {
            return;
        }
        Map<String, EntityType<?>> entities = new HashMap<>();
        Map<String, Boolean> known = new HashMap<>();
        for (var e : json("entity/entity_mappings.json").entrySet()) {
            // Every key is marked known, even one with a null value or an unresolved Java name, so
            // isVanilla can be true while javaType is null.
            known.put(e.getKey(), Boolean.TRUE);
            if (e.getValue().isJsonNull()) {
                continue;//Known vanilla, no generic Java carrier
            }
            var type = BuiltInRegistries.ENTITY_TYPE.get(
                    Identifier.parse(e.getValue().getAsString()));
            if (type.isPresent()) {
                entities.put(e.getKey(), type.get().value());
            } else {
                Talrorix.LOG.warn("Entity mapping {} -> {} names no Java entity type",
                        e.getKey(), e.getValue());
            }
        }

        Map<String, String> paintings = new HashMap<>();
        for (var e : json("entity/painting_mappings.json").entrySet()) {
            paintings.put(e.getKey(), e.getValue().getAsString());
        }

        // Only the values are kept. A cause index is the entry's position, so the third entry
        // answers damageType(2).
        List<String> damage = new ArrayList<>();
        for (var e : json("entity/damage_cause_mappings.json").entrySet()) {
            damage.add(e.getValue().getAsString());//Indexed by entry order
        }

        JsonObject effectMap = json("entity/effect_mappings.json");
        Map<Integer, Holder<MobEffect>> effects = new HashMap<>();
        Map<Holder<MobEffect>, Integer> effectIds = new HashMap<>();
        try (InputStream in = DataLoader.resource("entity/bedrock_effects.json")) {
            // Ids start at 1 and count every array entry, mapped or not, so the third entry is id
            // 3 even when the second has no Java effect.
            int id = 1;
            for (JsonElement e : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonArray()) {
                JsonElement javaEffect = effectMap.get(e.getAsString());
                if (javaEffect != null && !javaEffect.isJsonNull()) {
                    var holder = BuiltInRegistries.MOB_EFFECT.get(
                            Identifier.parse(javaEffect.getAsString()));
                    if (holder.isPresent()) {
                        effects.put(id, holder.get());
                        // When several Bedrock ids map to one Java effect, the reverse map keeps
                        // the first, lowest id.
                        effectIds.putIfAbsent(holder.get(), id);
                    }
                }
                id++;
            }
        }
        //Final state published by this volatile write (JMM happens-before)
        TABLES = new Tables(Map.copyOf(entities), Map.copyOf(known), Map.copyOf(paintings),
                List.copyOf(damage), Map.copyOf(effects), Map.copyOf(effectIds));
    }

    private static JsonObject json(String path) throws IOException {
        try (InputStream in = DataLoader.resource(path)) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /**
     * The fast path reads the volatile once. A miss falls into the synchronized load, and a load
     * failure reaches the lookup as an unchecked IllegalStateException.
     */
    private static Tables tables() {
        Tables t = TABLES;
        if (t == null) {
            try {
                load();
            } catch (IOException e) {
                throw new IllegalStateException("entity mapping data missing", e);
            }
            t = TABLES;
        }
        return t;
    }

    /** The generic Java carrier type for a Bedrock identifier, null when none is mapped. */
    public static EntityType<?> javaType(String bedrockIdentifier) {
        return tables().entities.get(bedrockIdentifier);
    }

    /** True when the identifier is known vanilla, whether or not it has a generic carrier. */
    public static boolean isVanilla(String bedrockIdentifier) {
        return tables().knownBedrock.containsKey(bedrockIdentifier);
    }

    /** The Java painting variant for a Bedrock motive, or null when unknown. */
    public static String painting(String motive) {
        return tables().paintings.get(motive);
    }

    /** The Java damage type key for a Bedrock damage-cause index. */
    public static String damageType(int cause) {
        List<String> list = tables().damageTypes;
        // Out-of-range causes, negatives included, fall back to minecraft:generic, e.g. -1 or
        // list.size().
        return cause >= 0 && cause < list.size() ? list.get(cause) : "minecraft:generic";
    }

    /** The effect holder for a Bedrock effect id, null when unmapped. */
    public static Holder<MobEffect> effect(int bedrockId) {
        return tables().effects.get(bedrockId);
    }

    /** The Bedrock protocol id for an effect, -1 when it has none. */
    public static int bedrockEffectId(Holder<MobEffect> effect) {
        Integer id = tables().effectIds.get(effect);
        return id == null ? -1 : id;
    }
}
