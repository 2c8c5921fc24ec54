package dev.talrorix.translate.pack;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.talrorix.Talrorix;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.session.SessionManager;
import dev.talrorix.translate.pack.client.BlockGeometry;
import dev.talrorix.translate.pack.content.LenientJson;
import dev.talrorix.translate.pack.content.PackImage;
import dev.talrorix.translate.pack.model.Geometry;
import dev.talrorix.translate.pack.model.Molang;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.block.state.properties.Property;

import org.cloudburstmc.nbt.NbtList;
import org.cloudburstmc.nbt.NbtMap;
import org.cloudburstmc.nbt.NbtType;
import org.cloudburstmc.protocol.bedrock.data.BlockPropertyData;
import org.jspecify.annotations.Nullable;

import team.unnamed.mocha.runtime.Scope;
import team.unnamed.mocha.runtime.value.Function;
import team.unnamed.mocha.runtime.value.MutableObjectBinding;
import team.unnamed.mocha.runtime.value.Value;

/**
 * Maps custom Bedrock blocks onto spare vanilla Java blockstates - powered note block states for
 * full cubes, leaves states for custom geometry - and writes the blockstate, model and texture
 * files that make those carriers look like the custom block. Each permutation with a visual
 * component gets its own carrier; the permutation {@code condition} is evaluated against the
 * block's states to pick one.
 */
public final class PackBlocks {

  /** Width cap for block textures; wider ones are scaled down. */
  static final int MAX_TEXTURE = 128;

  /** Frame cap for flipbook-animated block textures. */
  static final int MAX_FRAMES = 32;

  public static final long CARRIER_BUDGET = 20000000L;

  private PackBlocks() {}

  /**
   * @param blocks  keyed by namespaced (lower-case) custom name
   * @param carriers number of vanilla blockstates claimed as carriers
   */
  public record Assignment(Map<String, Block> blocks, int carriers) {
    /** Empty assignment for sessions without custom blocks. */
    public static final Assignment NONE = new Assignment(Map.of(), 0);
  }

  /**
   * One custom block: its permutation conditions in order, which of them are visual, and the
   * carriers by permutation index, entry {@code -1} for the base components.
   */
  record Block(String name, List<String> conditions, List<Boolean> visual,
               Map<Integer, BlockState> carriers) {}

  /**
   * The carrier for the custom block {@code name} in the given block states.
   *
   * @return the carrier blockstate, or {@code null} for an unknown name or no matching carrier
   */
  public static BlockState carrier(TalrorixSession session, String name, NbtMap states) {
    if (session == null || name == null) return null;
    Block b = PackState.of(session).built().blocks().blocks()
        .get(name.toLowerCase(Locale.ROOT));
    if (b == null) return null;
    // The chosen index may have no carrier, for example when its components could not be converted
    // or the spare states ran out. The lookup then yields null.
    return b.carriers.get(variant(b, states == null ? NbtMap.EMPTY : states));
  }

  /**
   * Like {@link #carrier(TalrorixSession, String, NbtMap)}, but runs the conditions within the
   * Molang budget left in {@code budget[0]}. Once the budget is spent this returns {@code null},
   * and later calls return {@code null} at once.
   */
  public static BlockState carrier(TalrorixSession session, String name, NbtMap states, long[] budget) {
    // A spent budget stays at 0, so every later call sharing this array returns null without
    // evaluating anything.
    if (budget[0] <= 0) return null;
    BlockState[] out = new BlockState[1];
    // The lambda writes into an array because it cannot assign a local. The returned remainder is
    // negative when the run went over the budget.
    long left = Molang.runWithin(budget[0], () -> out[0] = carrier(session, name, states));
    if (left < 0) {
      budget[0] = 0;
      DebugStats.inc("pack.carrierBudgetSpent");
      // Logged once per process.
      if (CARRIER_BUDGET_REPORTED.compareAndSet(false, true)) {
        Talrorix.LOG.debug("Custom block permutation conditions spent their Molang budget;"
            + " later states keep their stand-ins");
      }
      return null;
    }
    // The remainder is written back so that the next call with the same array continues from it.
    budget[0] = left;
    return out[0];
  }

  /** Whether a spent budget has been logged already. */
  private static final AtomicBoolean CARRIER_BUDGET_REPORTED = new AtomicBoolean();

  /**
   * The last visual permutation whose condition holds; a blank condition always holds.
   *
   * @return that permutation's index, or {@code -1} for the base components
   */
  static int variant(Block b, NbtMap states) {
    Scope scope = conditionScope(states);
    // Starts at the base components and is overwritten on every match, so the last visual
    // permutation that holds wins, not the first.
    int chosen = -1;
    for (int i = 0; i < b.conditions.size(); i++) {
      // Non-visual permutations have no carrier, so they are never chosen.
      if (!b.visual.get(i)) continue;
      String condition = b.conditions.get(i);
      // A blank condition always matches, so a visual permutation without one overrides every
      // earlier permutation.
      if (condition.isBlank() || Molang.compile(condition).bool(scope)) chosen = i;
    }
    return chosen;
  }

  /**
   * A scope answering {@code query.block_state('k')} (and the spelled-out
   * {@code query.block_property} twin) from the block states.
   */
  private static Scope conditionScope(NbtMap states) {
    Scope scope = Molang.scope();
    MutableObjectBinding query = new MutableObjectBinding();
    Function<Object> state = (ctx, args) -> {
      // No argument or an unknown state reads as 0. Other value types are turned into their
      // string.
      if (args.length() == 0) return Value.of(0.0);
      Object v = states.get(args.next().eval().getAsString());
      return switch (v) {
        case null -> Value.of(0.0);
        case String s -> Value.of(s);
        case Number n -> Value.of(n.doubleValue());
        case Boolean b -> Value.of(b);
        default -> Value.of(v.toString());
      };
    };
    query.set("block_state", state);
    // Both names share one function.
    query.set("block_property", state);
    Molang.bind(scope, "query", "q", query);
    return scope;
  }

  /**
   * Assigns carriers to every custom block with {@code vanilla_block_data} and writes the
   * blockstate, model and texture files into {@code delta}.
   */
  static Assignment write(PackContent content,
                               List<BlockPropertyData> definitions, Map<String, byte[]> delta) {
    // Long.MAX_VALUE turns the time check off, and the skipped map is discarded.
    return write(content, definitions, delta, Long.MAX_VALUE, new java.util.HashMap<>());
  }

  static Assignment write(PackContent content,
                               List<BlockPropertyData> definitions, Map<String, byte[]> delta,
                               long deadline, Map<String, String> skipped) {
    if (definitions == null || definitions.isEmpty()) return Assignment.NONE;
    // Full-cube carriers: every powered note block state.
    List<BlockState> spare = new ArrayList<>();
    // Every instrument with notes 0 to 24, powered only. Carriers are handed out in this order as
    // definitions arrive, so the same definition list gives the same mapping.
    for (NoteBlockInstrument instrument : NoteBlockInstrument.values())
      for (int note = 0; note <= 24; note++)
        spare.add(Blocks.NOTE_BLOCK.defaultBlockState()
            .setValue(NoteBlock.INSTRUMENT, instrument)
            .setValue(NoteBlock.NOTE, note)
            .setValue(NoteBlock.POWERED, true));
    // Carriers for custom geometry: leaves states.
    List<BlockState> shapedSpare = shapedCarriers();
    Map<String, Block> blocks = new HashMap<>();
    // Carrier -> variant JSON, in insertion order so the files are written deterministically.
    Map<BlockState, JsonObject> variants = new LinkedHashMap<>();
    // Texture cache shared by all blocks. It maps the lower-cased source path, plus #opaque for
    // opaque copies, to the written texture path.
    Map<String, String> samples = new HashMap<>();
    int index = 0;
    int shapedIndex = 0;
    int shapedCount = 0;
    int started = 0;
    for (BlockPropertyData definition : definitions) {
      // The time limit is checked only between definitions. A block that has started gets all its
      // permutations.
      if (deadline != Long.MAX_VALUE && SessionPackBuilder.overTime(deadline)) {
        skipped.put("blocks", "time limit after " + started + " of " + definitions.size() + " custom blocks");
        break;
      }
      started++;
      NbtMap props = definition.getProperties();
      String name = namespaced(definition.getName());
      // Only custom blocks with vanilla_block_data get carriers.
      if (!(props.get("vanilla_block_data") instanceof NbtMap)
          || name.startsWith("minecraft:")) continue;
      NbtMap base = props.getCompound("components", NbtMap.EMPTY);
      List<NbtMap> permutations = props.getList("permutations", NbtType.COMPOUND, List.of());
      List<String> conditions = new ArrayList<>();
      List<Boolean> visual = new ArrayList<>();
      Map<Integer, BlockState> carriers = new HashMap<>();
      // Index -1 stands for the base components; 0 and up are the permutations.
      for (int i = -1; i < permutations.size(); i++) {
        NbtMap components = base;
        if (i >= 0) {
          NbtMap permutation = permutations.get(i);
          NbtMap own = permutation.getCompound("components", NbtMap.EMPTY);
          boolean isVisual = own.containsKey("minecraft:material_instances")
              || own.containsKey("minecraft:geometry")
              || own.containsKey("minecraft:transformation")
              || own.containsKey("minecraft:collision_box")
              || own.containsKey("minecraft:light_emission")
              || own.containsKey("minecraft:unit_cube");
          // Conditions and visual flags are recorded for every permutation, non-visual ones too.
          // Their indexes then stay equal to the permutation indexes that variant() returns and
          // that key the carriers map.
          conditions.add(permutation.getString("condition", ""));
          visual.add(isVisual);
          if (!isVisual) continue; // non-visual permutations get no carrier
          // This is a shallow merge: a permutation's component replaces the base component of the
          // same key as a whole, for example the entire material_instances.
          Map<String, Object> merged = new HashMap<>(base);
          merged.putAll(own);
          components = NbtMap.fromMap(merged);
        }
        BlockState carrier = null;
        // The full-cube model is tried only while note block states remain, and index advances
        // only when one is used. shapedModel() refuses full-block geometry, so a full cube that
        // arrives after the note states run out gets no carrier.
        JsonObject variant = index < spare.size()
            ? model(content, name, components, delta, samples) : null;
        if (variant != null) {
          carrier = spare.get(index++);
        } else if (shapedIndex < shapedSpare.size()) {
          // Not a full cube, or no note block state left: try a generated model on a leaves carrier.
          variant = shapedModel(content, name, components, delta, samples);
          if (variant != null) {
            carrier = shapedSpare.get(shapedIndex++);
            shapedCount++;
          }
        }
        // A permutation without a carrier is left out of the map, so carrier() returns null when
        // it is chosen.
        if (carrier != null) {
          variants.put(carrier, variant);
          carriers.put(i, carrier);
        }
      }
      // Blocks with no carrier at all are not recorded, so carrier() returns null for their name.
      if (!carriers.isEmpty())
        blocks.put(name, new Block(name, List.copyOf(conditions), List.copyOf(visual), Map.copyOf(carriers)));
    }
    // With no carrier claimed, no blockstate file is written.
    if (variants.isEmpty()) return Assignment.NONE;
    // One blockstate file per carrier block.
    Map<net.minecraft.world.level.block.Block, JsonObject> blockstates = new LinkedHashMap<>();
    for (BlockState carrier : variants.keySet())
      blockstates.computeIfAbsent(carrier.getBlock(), b -> new JsonObject());
    // Every state of the block gets a variant; states without a carrier keep the block's own model.
    for (Map.Entry<net.minecraft.world.level.block.Block, JsonObject> entry : blockstates.entrySet()) {
      net.minecraft.world.level.block.Block anchor = entry.getKey();
      Identifier anchorId = BuiltInRegistries.BLOCK.getKey(anchor);
      JsonObject all = new JsonObject();
      // The written blockstate file takes the place of the vanilla one, so every state of the
      // block needs a variant, whether claimed or not.
      for (BlockState state : anchor.getStateDefinition().getPossibleStates()) {
        JsonObject variant = variants.get(state);
        if (variant == null) {
          variant = new JsonObject();
          // Unclaimed states use the model at <namespace>:block/<path> of the block's registry id.
          variant.addProperty("model", anchorId.getNamespace() + ":block/" + anchorId.getPath());
        }
        all.add(variantKey(state), variant);
      }
      entry.getValue().add("variants", all);
      delta.put("assets/" + anchorId.getNamespace() + "/blockstates/" + anchorId.getPath() + ".json",
          entry.getValue().toString().getBytes(StandardCharsets.UTF_8));
    }
    DebugStats.add("pack.blocks.carriers", variants.size());
    if (shapedCount > 0) DebugStats.add("pack.blocks.shapedCarriers", shapedCount);
    if (index >= spare.size())
      DebugStats.inc("pack.blocks.carriersExhausted");
    if (shapedIndex >= shapedSpare.size() && !shapedSpare.isEmpty())
      DebugStats.inc("pack.blocks.shapedCarriersExhausted");
    // Each carrier state is handed out once, so this is also the number of claimed states.
    return new Assignment(Map.copyOf(blocks), variants.size());
  }

  /**
   * The shaped carriers: every leaves block, sorted by id, at distance 1 to 6, persistent or
   * not, never waterlogged.
   */
  static List<BlockState> shapedCarriers() {
    List<BlockState> out = new ArrayList<>();
    List<net.minecraft.world.level.block.Block> leaves = new ArrayList<>();
    for (net.minecraft.world.level.block.Block block : BuiltInRegistries.BLOCK)
      if (block instanceof LeavesBlock) leaves.add(block);
    // Sorted by id so that the carrier order, and with it which leaves state each custom block
    // gets, depends only on the leaves ids.
    leaves.sort(Comparator.comparing(b -> BuiltInRegistries.BLOCK.getKey(b).toString()));
    // DISTANCE outer, PERSISTENT inner.
    for (net.minecraft.world.level.block.Block leaf : leaves)
      for (int distance = 1; distance <= 6; distance++)
        for (boolean persistent : new boolean[]{false, true})
          out.add(leaf.defaultBlockState()
              .setValue(LeavesBlock.DISTANCE, distance)
              .setValue(LeavesBlock.PERSISTENT, persistent)
              .setValue(LeavesBlock.WATERLOGGED, false));
    return out;
  }

  /** True for a leaves state below distance 7 that is not waterlogged. */
  public static boolean isShapedCarrier(BlockState state) {
    // Must accept exactly the states shapedCarriers() produces: distance 1 to 6, either
    // persistence, not waterlogged.
    return state.getBlock() instanceof LeavesBlock
        && state.getValue(LeavesBlock.DISTANCE) < 7
        && !state.getValue(LeavesBlock.WATERLOGGED);
  }

  /** The shaped carriers in use and the session that owns them. */
  private record ShapedCarriers(@Nullable TalrorixSession owner,
                                Set<BlockState> states) {
    static final ShapedCarriers NONE = new ShapedCarriers(null, Set.of());
  }

  /**
   * Readers in quietsLeaves() take no lock, hence volatile. Writers lock so that forgetShaped()'s
   * check and clear cannot interleave with a publish.
   */
  private static volatile ShapedCarriers SHAPED = ShapedCarriers.NONE;

  /** True when this state is a shaped carrier of the current, open session. */
  public static boolean quietsLeaves(BlockState state) {
    // Read once so that the state set and the owner come from the same snapshot.
    ShapedCarriers cached = SHAPED;
    if (!cached.states.isEmpty() && cached.states.contains(state)) {
      TalrorixSession session = SessionManager.current();
      // Only the current session, compared by identity and still open, counts as owning the
      // states.
      return session != null && session == cached.owner && !session.isClosed();
    }
    return false;
  }

  /** Publishes the session's shaped carriers. */
  static void publishShaped(TalrorixSession session, Assignment assignment) {
    // Only leaves carriers are kept; note block carriers are left out.
    Set<BlockState> shaped = new java.util.HashSet<>();
    for (Block block : assignment.blocks().values())
      for (BlockState carrier : block.carriers().values())
        if (isShapedCarrier(carrier)) shaped.add(carrier);
    ShapedCarriers next = new ShapedCarriers(session, Set.copyOf(shaped));
    synchronized (PackBlocks.class) {
      SHAPED = next;
    }
  }

  /** Clears the shaped carriers if this session owns them. */
  static void forgetShaped(TalrorixSession session) {
    synchronized (PackBlocks.class) {
      // Identity check: a session clears only its own carriers, never those a later session
      // published.
      if (SHAPED.owner == session) SHAPED = ShapedCarriers.NONE;
    }
  }

  /** True when a bone_visibility value hides the bone: false, 0, or a constant expression of either. */
  static boolean hides(Object value) {
    // Examples: false, 0, "0", " FALSE; " and {expression: "0.0"} hide the bone; true, 1, "1" and
    // null keep it.
    if (value instanceof Boolean b) return !b;
    if (value instanceof Number n) return n.doubleValue() == 0;
    String expression = value instanceof String s ? s
        : value instanceof NbtMap m ? m.getString("expression", null) : null;
    if (expression == null) return false;
    // Only constant expressions are understood; anything else keeps the bone visible.
    String constant = expression.strip().toLowerCase(Locale.ROOT);
    if (constant.endsWith(";")) constant = constant.substring(0, constant.length() - 1).strip();
    if (constant.equals("false")) return true;
    if (constant.equals("true")) return false;
    // Any non-constant text, such as a query, is counted and keeps the bone visible.
    try {
      return Double.parseDouble(constant) == 0;
    } catch (NumberFormatException e) {
      DebugStats.inc("pack.blocks.boneVisibilityExpression");
      return false;
    }
  }

  /**
   * A generated model for custom geometry, textured from the material instances, or null when
   * the block emits light, has no custom geometry, or nothing of it could be converted.
   */
  private static JsonObject shapedModel(PackContent content, String name, NbtMap components,
                                        Map<String, byte[]> delta, Map<String, String> samples) {
    // Light-emitting components are refused here and in model(), so they never get a carrier.
    if (emits(components)) return null;
    Object geometryComponent = components.get("minecraft:geometry");
    String id = geometryComponent instanceof NbtMap map
        ? map.getString("identifier", "") : geometryComponent instanceof String s ? s : "";
    // An empty or full-block geometry is left to model().
    if (id.isEmpty() || id.equalsIgnoreCase("minecraft:geometry.full_block")) return null;
    Geometry geometry = content.geometries.getComplete(id);
    if (geometry == null) return null;
    Set<String> hidden = new HashSet<>();
    if (geometryComponent instanceof NbtMap map
        && map.get("bone_visibility") instanceof NbtMap visibility) {
      for (Map.Entry<String, Object> bone : visibility.entrySet())
        if (hides(bone.getValue())) hidden.add(bone.getKey().toLowerCase(Locale.ROOT));
    }
    NbtMap instances = components.get("minecraft:material_instances") instanceof NbtMap m
        ? m : NbtMap.EMPTY;
    // material_instances is either the material map itself or an object with materials and
    // mappings.
    NbtMap materials = instances.get("materials") instanceof NbtMap mm ? mm : instances;
    NbtMap mappings = instances.getCompound("mappings", NbtMap.EMPTY);
    Map<String, String> keys = new LinkedHashMap<>();
    JsonObject textures = new JsonObject();
    BlockGeometry.Converted converted = BlockGeometry.convert(geometry, hidden,
        (face, instance) -> {
          // The cube's own material instance first, then the face's.
          NbtMap material = instance != null ? named(materials, mappings, instance) : null;
          if (material == null) material = material(materials, mappings, face);
          if (material == null) return null;
          String shortname = material.getString("texture", null);
          if (shortname == null) return null;
          String method = material.getString("render_method", "opaque").toLowerCase(Locale.ROOT);
          boolean opaque = method.equals("opaque") || method.equals("double_sided")
              || method.isEmpty();
          List<String> candidates = PackContent.texturePaths(
              content.terrainTextures.get(shortname));
          String path = candidates.isEmpty() ? shortname : candidates.getFirst();
          if (!content.stack.hasImage(path)) return null;
          // Opaque textures are cached and written apart from the others.
          String cacheKey = path.toLowerCase(Locale.ROOT) + (opaque ? "#opaque" : "");
          String texture = samples.get(cacheKey);
          if (texture == null) {
            texture = texture(content, path, delta, opaque);
            if (texture == null) return null;
            samples.put(cacheKey, texture);
          }
          String key = keys.get(texture);
          if (key == null) {
            // Keys are t0, t1, and so on in first-use order, so t0 always exists once keys is
            // non-empty.
            key = "t" + keys.size();
            keys.put(texture, key);
            textures.addProperty(key, "talrorix:" + texture);
          }
          // These render methods draw both sides of a face.
          boolean doubleSided = method.equals("double_sided") || method.equals("alpha_test")
              || method.equals("blend") || method.equals("alpha_test_to_opaque")
              || method.equals("blend_to_opaque");
          return new BlockGeometry.Texture("#" + key, doubleSided);
        });
    if (converted.skipped() > 0)
      DebugStats.add("pack.blocks.shapedCubesSkipped", converted.skipped());
    if (converted.elements().isEmpty() || keys.isEmpty()) return null;
    textures.addProperty("particle", textures.get("t0").getAsString());
    JsonObject model = new JsonObject();
    model.add("textures", textures);
    model.add("elements", converted.elements());
    // One model per block, geometry, texture set and hidden bones.
    String modelPath = "block/cbg/" + ItemIcons.sanitize(
        name + "#" + id + "#" + keys.keySet() + "#" + hidden);
    delta.put("assets/talrorix/models/" + modelPath + ".json",
        model.toString().getBytes(StandardCharsets.UTF_8));
    JsonObject variant = new JsonObject();
    variant.addProperty("model", "talrorix:" + modelPath);
    rotate(variant, components);
    return variant;
  }

  /** Material lookup for an instance name: its mapped alias first, then the name itself. */
  private static NbtMap named(NbtMap materials, NbtMap mappings, String instance) {
    Object mapped = mappings.get(instance);
    if (mapped instanceof String alias && materials.get(alias) instanceof NbtMap m) return m;
    return materials.get(instance) instanceof NbtMap m ? m : null;
  }

  /** Turns the transformation's X and Y rotation into blockstate x/y steps of 90 degrees. */
  private static void rotate(JsonObject variant, NbtMap components) {
    if (components.get("minecraft:transformation") instanceof NbtMap transformation) {
      int rx = Math.floorMod(transformation.getInt("RX", 0), 4) * 90;
      // RX and RY count quarter turns. RY is negated: RY 1 gives y 270, and RX 5 gives x 90. A
      // zero rotation writes no key.
      int ry = Math.floorMod(-transformation.getInt("RY", 0), 4) * 90;
      if (rx != 0) variant.addProperty("x", rx);
      if (ry != 0) variant.addProperty("y", ry);
    }
  }

  /** The Java variant key for {@code state}: its properties in definition order, comma-joined. */
  private static String variantKey(BlockState state) {
    StringBuilder key = new StringBuilder();
    for (Property<?> property : state.getProperties()) {
      if (!key.isEmpty()) key.append(',');
      // getName gives the serialized value, such as true or harp.
      key.append(property.getName()).append('=').append(value(state, property));
    }
    return key.toString();
  }

  private static <T extends Comparable<T>> String value(BlockState state, Property<T> property) {
    return property.getName(state.getValue(property));
  }

  /**
   * A per-block cube model referencing the shared textures, or null when the block is not a
   * representable full cube.
   */
  private static JsonObject model(PackContent content, String name, NbtMap base,
                                  Map<String, byte[]> delta, Map<String, String> samples) {
    // Full cubes that emit no light only.
    if (!fullCube(base) || emits(base)) return null;
    // Only opaque materials give face textures; any other render method gives null.
    Map<String, String> faces = faceTextures(content, name, base);
    if (faces == null) return null;
    // Each texture is written once and shared through samples.
    Map<String, String> referenced = new LinkedHashMap<>();
    for (String face : FACES) {
      String path = faces.get(face);
      String texture = samples.get(path.toLowerCase(Locale.ROOT));
      if (texture == null) {
        texture = texture(content, path, delta, false);
        if (texture == null) return null; // unresolvable texture
        samples.put(path.toLowerCase(Locale.ROOT), texture);
      }
      referenced.put(face, texture);
    }
    StringBuilder key = new StringBuilder();
    referenced.values().forEach(p -> key.append(p).append('|'));
    // The key lists the textures in FACES order, so the same block with the same textures always
    // maps to the same file.
    String modelPath = "block/cb/" + ItemIcons.sanitize(name + "#" + key);
    JsonObject model = new JsonObject();
    model.addProperty("parent", "minecraft:block/cube");
    JsonObject textures = new JsonObject();
    // The particle texture is the north face.
    textures.addProperty("particle", "talrorix:" + referenced.get("north"));
    referenced.forEach((face, texture) -> textures.addProperty(face, "talrorix:" + texture));
    model.add("textures", textures);
    delta.put("assets/talrorix/models/" + modelPath + ".json",
        model.toString().getBytes(StandardCharsets.UTF_8));
    JsonObject variant = new JsonObject();
    variant.addProperty("model", "talrorix:" + modelPath);
    rotate(variant, base);
    return variant;
  }

  /** Writes the image at {@code shortname} as a block texture; null if there is no such image. */
  private static String texture(PackContent content, String shortname,
                                Map<String, byte[]> delta, boolean opaque) {
    PackImage source = content.stack.image(shortname);
    if (source == null) return null;
    PackImage image = source;
    if (opaque) {
      // Opaque materials ignore alpha: make every pixel solid.
      image = image.copy();
      for (int py = 0; py < image.height; py++)
        for (int px = 0; px < image.width; px++)
          image.setArgb(px, py, image.argb(px, py) | 0xFF000000);
    }
    // Flipbook data ({frame time, interpolate}) for animated textures.
    float[] flipbook = content.flipbooks.get(shortname.toLowerCase(Locale.ROOT));
    // A strip without flipbook keeps only its first frame.
    boolean strip = image.height > image.width && image.height % image.width == 0;
    if (strip && flipbook == null) image = image.crop(0, 0, image.width, image.width);
    // Animated textures keep at most MAX_FRAMES frames.
    if (flipbook != null && image.height > image.width * MAX_FRAMES)
      image = image.crop(0, 0, image.width, image.width * MAX_FRAMES);
    // Scale wide textures down to MAX_TEXTURE, keeping the frame count.
    if (image.width > MAX_TEXTURE) {
      // Integer division: a 256x1024 strip has 4 frames and becomes 128x512. A 256x128 image gives
      // 0, taken as 1, and becomes 128x128.
      int frames = image.height / image.width;
      image = image.scaled(MAX_TEXTURE, MAX_TEXTURE * Math.max(1, frames));
    }
    if (image.height != image.width) {
      // For example, a flipbook image of 16x40 is not a whole number of frames and is cut to
      // 16x16.
      if (flipbook != null && image.height % image.width == 0) {
        // An animated strip keeps all its frames.
      } else {
        int size = Math.min(image.width, image.height);
        image = image.crop(0, 0, size, size); // otherwise keep the leading square
      }
    }
    // The _opaque suffix keeps the alpha-filled copy apart from the plain one of the same source.
    String path = "block/cb/" + ItemIcons.sanitize(shortname) + (opaque ? "_opaque" : "");
    delta.put("assets/talrorix/textures/" + path + ".png", image.toPng());
    // Animation metadata from the flipbook's frame time and interpolation.
    if (flipbook != null && image.height > image.width) delta.put("assets/talrorix/textures/" + path + ".png.mcmeta",
        (("{\"animation\":{\"frametime\":%d,\"interpolate\":%s}}")
            .formatted(Math.max(1, Math.round(flipbook[0])), flipbook[1] != 0)
        ).getBytes(StandardCharsets.UTF_8));
    return path;
  }

  /** The six Minecraft faces, in writing order. */
  private static final String[] FACES = {"down", "up", "north", "south", "east", "west"};

  /**
   * Per-face texture paths from {@code minecraft:material_instances}, completed from the
   * {@code blocks.json} textures (one name for all faces, or per face with {@code "side"} for
   * the sides); null unless all six faces resolve to an image.
   */
  private static Map<String, String> faceTextures(PackContent content, String name, NbtMap base) {
    Map<String, String> out = new HashMap<>();
    if (base.get("minecraft:material_instances") instanceof NbtMap instances) {
      NbtMap materials = instances.get("materials") instanceof NbtMap m ? m : instances;
      NbtMap mappings = instances.getCompound("mappings", NbtMap.EMPTY);
      for (String face : FACES) {
        NbtMap material = material(materials, mappings, face);
        if (material == null) continue;
        // Only opaque materials make a plain cube.
        String method = material.getString("render_method", "opaque").toLowerCase(Locale.ROOT);
        // One face with a non-opaque render method rejects the whole cube. shapedModel() also
        // refuses full-block geometry, so such a block ends up without a carrier.
        if (!method.equals("opaque") && !method.isEmpty()) return null;
        String texture = material.getString("texture", null);
        if (texture != null) out.put(face, texture);
      }
    }
    if (out.size() < FACES.length) {
      // Look up the full name first, then the name without its namespace.
      JsonElement block = content.blocks.get(name);
      if (block == null) block = content.blocks.get(name.substring(name.indexOf(':') + 1));
      JsonElement legacy = block != null && block.isJsonObject()
          ? LenientJson.get(block.getAsJsonObject(), "textures") : null;
      for (String face : FACES) {
        if (out.containsKey(face)) continue;
        if (legacy == null) continue;
        // A single string textures every missing face. An object gives per-face names, with side
        // covering the four side faces.
        if (legacy.isJsonPrimitive()) {
          out.put(face, legacy.getAsString());
        } else if (legacy.isJsonObject()) {
          String texture = LenientJson.string(legacy, face, null);
          if (texture == null && !face.equals("up") && !face.equals("down"))
            texture = LenientJson.string(legacy, "side", null);
          if (texture != null) out.put(face, texture);
        }
      }
    }
    if (out.size() < FACES.length) return null;
    Map<String, String> resolved = new HashMap<>();
    for (Map.Entry<String, String> entry : out.entrySet()) {
      JsonElement paths = content.terrainTextures.get(entry.getValue());
      List<String> candidates = PackContent.texturePaths(paths);
      // The first terrain path is used, or the texture name itself when there is none.
      String path = candidates.isEmpty() ? entry.getValue() : candidates.getFirst();
      if (!content.stack.hasImage(path)) return null; // referenced but unresolvable
      resolved.put(entry.getKey(), path);
    }
    return resolved;
  }

  /** Resolves one face's material: face key, {@code "side"}, then {@code "*"}, through mappings. */
  private static NbtMap material(NbtMap materials, NbtMap mappings, String face) {
    // Up and down skip side. For each key, a mapped alias is tried before the key itself, so north
    // tries north, then side, then *.
    for (String key : new String[]{face, face.equals("up") || face.equals("down") ? null : "side", "*"}) {
      if (key == null) continue;
      Object alias = mappings.get(key);
      if (alias instanceof String s && materials.get(s) instanceof NbtMap m) return m;
      if (materials.get(key) instanceof NbtMap m) return m;
    }
    return null;
  }

  /** True unless the geometry or the collision box make the block less than a full cube. */
  private static boolean fullCube(NbtMap base) {
    Object geometry = base.get("minecraft:geometry");
    if (geometry instanceof NbtMap g) {
      String id = g.getString("identifier", "");
      // An empty identifier counts as a full block.
      if (!id.isEmpty() && !id.equalsIgnoreCase("minecraft:geometry.full_block")) return false;
    } else if (geometry instanceof String s && !s.equalsIgnoreCase("minecraft:geometry.full_block")) {
      return false;
    }
    Object collision = base.get("minecraft:collision_box");
    if (collision == null) return true; // absent means the default full-size box
    if (collision instanceof Number n) return n.intValue() != 0;
    if (collision instanceof Boolean b) return b;
    if (collision instanceof NbtMap c) {
      // Collision as {enabled, boxes: [{minX..maxZ}]} or as {size: [x, y, z]}.
      Object enabled = c.get("enabled");
      // Disabled collision, given as 0 or false, means the block is not a full cube.
      if (enabled instanceof Number n && n.intValue() == 0
          || enabled instanceof Boolean b && !b) return false;
      if (c.get("boxes") instanceof NbtList<?> boxes) {
        for (Object element : boxes) {
          // The 15.9 threshold lets float boxes a hair under 16 still count as full size.
          if (element instanceof NbtMap box
              && box.getFloat("maxX") - box.getFloat("minX") >= 15.9F
              && box.getFloat("maxY") - box.getFloat("minY") >= 15.9F
              && box.getFloat("maxZ") - box.getFloat("minZ") >= 15.9F) return true;
        }
        return boxes.isEmpty(); // no full-size box: a full cube only when there are no boxes
      }
      if (c.containsKey("size")) {
        List<Float> size = c.getList("size", NbtType.FLOAT, List.of());
        // Needs exactly three sizes, each at least 15.9.
        return size.size() == 3 && size.get(0) >= 15.9F && size.get(1) >= 15.9F && size.get(2) >= 15.9F;
      }
      return true;
    }
    return true;
  }

  /** True when the components carry a non-zero light_emission. */
  private static boolean emits(NbtMap base) {
    if (base.get("minecraft:light_emission") instanceof NbtMap light) {
      // emission takes precedence over value, and a non-number counts as no light. A bare number
      // for light_emission is not read.
      Object level = light.containsKey("emission") ? light.get("emission") : light.get("value");
      return level instanceof Number n && n.intValue() > 0;
    }
    return false;
  }

  /** Lower-cases a custom-block name and adds the minecraft namespace when it has none. */
  static String namespaced(String name) {
    String n = name.toLowerCase(Locale.ROOT);
    // Foo:Bar becomes foo:bar, and bar becomes minecraft:bar.
    return n.indexOf(':') < 0 ? "minecraft:" + n : n;
  }
}
