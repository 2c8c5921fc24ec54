/*
 * Turns a form JSON body into a typed Form: object() parses and checks the root, and every public
 * parse or parseSettings overload narrows down to a four-argument version that reads "type" and
 * hands the object to the simple, modal or custom builder. Each text field passes through a Texts
 * pair, where strings are prefix- and marker-stripped, tab-expanded and recolored by the plain
 * function, and JSON object fields are deep-copied, tab-expanded and given to the rawtext
 * function. Custom-form elements are checked strictly and throw on a non-object entry or unknown
 * type, while simple-form entries of unknown kind are skipped. Numeric fields are read leniently
 * through number and decimal with fallbacks.
 */
package dev.talrorix.translate.form;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import dev.talrorix.translate.chat.RawText;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Parses a Bedrock form JSON body into a typed {@link Form}.
 *
 * <p>Plain string text fields are recolored via a {@link Function}; a text field
 * given as a JSON object ({@code {"rawtext":...}}) is recolored through the rawtext
 * function instead. A missing or non-string field degrades to {@code ""} rather
 * than throwing.
 */
public final class FormParser {

  /** Thrown for unparseable JSON or a structurally invalid form. */
  public static final class FormParseException extends Exception {
    public FormParseException(String message) {
      super(message);
    }
  }

  /**
   * Only static helpers; never instantiated.
   */
  private FormParser() {
  }

  /** Parse {@code json} into a typed form, recoloring text via {@code text}. */
  public static Form parse(String json, Function<String, Component> text)
      throws FormParseException {
    // An empty marker set means the title is recolored exactly as given.
    return parse(json, text, Set.of());
  }

  /**
   * Parse {@code json} into a typed form, recoloring text via {@code text} and
   * stripping any configured title marker from the form title.
   */
  public static Form parse(String json, Function<String, Component> text, Collection<String> titleMarkers)
      throws FormParseException {
    // Only the title family gets markers; the three-argument Markers constructor leaves content,
    // button and every prefix family empty.
    return parse(json, text, new Markers(titleMarkers, Set.of(), Set.of()));
  }

  /** Parse {@code json}, stripping markers from each form string family. */
  public static Form parse(String json, Function<String, Component> text, Markers markers)
      throws FormParseException {
    // Rawtext objects are flattened to a legacy string and then sent through the same text
    // function as plain strings.
    return parse(json, text, plainRawText(text), markers);
  }

  /** Parse with plain strings recolored by {@code text} and rawtext objects by {@code rawText}. */
  public static Form parse(
      String json, Function<String, Component> text, Function<String, Component> rawText, Markers markers)
      throws FormParseException {
    // A null body, malformed JSON or a non-object root stops here with FormParseException before
    // any field is read.
    JsonObject root = object(json);
    Texts texts = new Texts(text, rawText);
    // Case is folded, so "Form" and "FORM" both select the simple form; a missing or non-string
    // type reads as "" and falls to the unknown-type branch.
    String type = string(root, "type").toLowerCase(Locale.ROOT);
    // The title is read once and shared by every form kind.
    Component title = texts.get(root, "title", markers::title);
    return switch (type) {
      case "form" -> simple(root, title, texts, markers);
      case "modal" -> modal(root, title, texts, markers);
      // No markers reach the custom builder; only the title it receives was stripped.
      case "custom_form" -> custom(root, title, texts);
      default -> throw new FormParseException("unknown form type '" + type + "'");
    };
  }

  /**
   * Exact markers are removed wherever they occur, while prefixes are removed only at the start of
   * the text, after any leading §r resets; each family pairs one marker set with one prefix set.
   */
  public record Markers(
      Collection<String> title,
      Collection<String> content,
      Collection<String> button,
      Collection<String> titlePrefixes,
      Collection<String> contentPrefixes,
      Collection<String> buttonPrefixes) {
    /**
     * Every collection is empty, so all three strip methods return their input.
     */
    public static final Markers NONE = new Markers(Set.of(), Set.of(), Set.of());

    public Markers(Collection<String> title, Collection<String> content, Collection<String> button) {
      this(title, content, button, Set.of(), Set.of(), Set.of());
    }

    /**
     * Prefix stripping runs before marker removal: with prefixes {"[T]"} and markers {"*"},
     * "[T]*Hi" becomes "*Hi" and then "Hi".
     */
    String title(String raw) {
      return stripMarkers(stripPrefix(raw, this.titlePrefixes), this.title);
    }

    String content(String raw) {
      return stripMarkers(stripPrefix(raw, this.contentPrefixes), this.content);
    }

    String button(String raw) {
      return stripMarkers(stripPrefix(raw, this.buttonPrefixes), this.button);
    }
  }

  /** Parse a server-settings {@code custom_form}; rejects any non-custom_form type. */
  public static Form.Custom parseSettings(String json, Function<String, Component> text)
      throws FormParseException {
    return parseSettings(json, text, Set.of());
  }

  /** Parse a server-settings {@code custom_form}, stripping configured title markers. */
  public static Form.Custom parseSettings(
      String json, Function<String, Component> text, Collection<String> titleMarkers)
      throws FormParseException {
    return parseSettings(json, text, new Markers(titleMarkers, Set.of(), Set.of()));
  }

  /** Parse a server-settings {@code custom_form}, stripping configured markers. */
  public static Form.Custom parseSettings(
      String json, Function<String, Component> text, Markers markers) throws FormParseException {
    return parseSettings(json, text, plainRawText(text), markers);
  }

  /** Parse a server-settings form with separate plain and rawtext recoloring. */
  public static Form.Custom parseSettings(
      String json, Function<String, Component> text, Function<String, Component> rawText, Markers markers)
      throws FormParseException {
    JsonObject root = object(json);
    Texts texts = new Texts(text, rawText);
    String type = string(root, "type").toLowerCase(Locale.ROOT);
    // Unlike parse, simple and modal bodies are rejected here; a missing type is reported as ''.
    if (!type.equals("custom_form")) {
      throw new FormParseException("server settings must be a custom_form, got '" + type + "'");
    }
    return custom(root, texts.get(root, "title", markers::title), texts);
  }

  /**
   * Flattens a rawtext object to its legacy-text equivalent and recolors it like
   * a plain string.
   */
  private static Function<String, Component> plainRawText(Function<String, Component> text) {
    return json -> text.apply(RawText.toLegacy(json, key -> key));
  }

  /**
   * The two recolorers a form is built with: {@link #plain} for ordinary string
   * fields and {@link #raw} for an embedded {@code rawtext} object.
   */
  private record Texts(Function<String, Component> plain, Function<String, Component> raw) {
    /**
     * A missing key gives null from JsonObject.get, which of() turns into recolored empty text.
     */
    Component get(JsonObject object, String key, UnaryOperator<String> strip) {
      return of(object.get(key), strip);
    }

    Component get(JsonObject object, String key) {
      return of(object.get(key), UnaryOperator.identity());
    }

    /**
     * Object values are deep-copied because untab rewrites object and array children in place, so
     * the caller's tree is left alone; strip is not applied to them.
     */
    Component of(@Nullable JsonElement value, UnaryOperator<String> strip) {
      if (value != null && value.isJsonObject()) {
        try {
          return this.raw.apply(untab(value.deepCopy()).toString());
        } catch (RuntimeException e) {
          // An unusable rawtext object renders as empty text.
          return Component.empty();
        }
      }
      // Arrays, JSON null and missing values become "", and numbers or booleans become their text,
      // e.g. 5 becomes "5"; strip runs before untab.
      String text = value == null || value.isJsonNull() || !value.isJsonPrimitive() ? "" : value.getAsString();
      return this.plain.apply(untab(strip.apply(text)));
    }

    /**
     * Present means an object or a non-empty primitive; "", JSON null, arrays and missing keys
     * count as absent.
     */
    static boolean present(JsonObject object, String key) {
      JsonElement value = object.get(key);
      return value != null
          && (value.isJsonObject() || (value.isJsonPrimitive() && !value.getAsString().isEmpty()));
    }
  }

  /**
   * Each non-empty marker is removed everywhere, in the collection's iteration order, which can
   * matter: with "a" then "bc", "bac" becomes "bc" and then "", but the reverse order leaves "bc".
   */
  public static String stripMarkers(String text, Collection<String> markers) {
    if (markers.isEmpty() || text.isEmpty()) {
      return text;
    }
    String out = text;
    for (String marker : markers) {
      if (!marker.isEmpty()) {
        out = out.replace(marker, "");
      }
    }
    return out;
  }

  public static String stripPrefix(String text, Collection<String> prefixes) {
    // A reset may precede the family prefix. Strip the longest prefix at each
    // position and move past every `§r` reset until a prefix is reached.
    if (prefixes.isEmpty() || text.isEmpty()) {
      return text;
    }
    // Example with prefixes {"[A]"}: "§r§r[A]Hi" skips two resets, matches at position four and
    // returns "Hi", dropping the resets as well; "§rHi" finds no prefix after the reset and comes
    // back whole.
    int start = 0;
    while (true) {
      String longest = null;
      for (String prefix : prefixes) {
        // The longest match wins, so with {"[", "[A]"} the text "[A]x" loses all three characters,
        // not one.
        if (!prefix.isEmpty()
            && text.startsWith(prefix, start)
            && (longest == null || prefix.length() > longest.length())) {
          longest = prefix;
        }
      }
      if (longest != null) {
        return text.substring(start + longest.length());
      }
      // With no prefix found, the original text is returned, including any resets that were
      // skipped.
      if (!text.startsWith("§r", start)) {
        return text;
      }
      start += 2;
    }
  }

  /**
   * Replaces every {@code TAB} with four spaces. Returns the input unchanged (same
   * reference) when it has no {@code \t}.
   */
  static String untab(String text) {
    return text.indexOf('\t') < 0 ? text : text.replace("\t", "    ");
  }

  /** In-place {@link #untab} over every string of a {@code rawtext} component tree. */
  private static JsonElement untab(JsonElement value) {
    // Object entries and array slots are replaced in place; only string primitives that contain a
    // tab become new primitives, and numbers, booleans and null pass through.
    if (value.isJsonObject()) {
      for (Map.Entry<String, JsonElement> entry : value.getAsJsonObject().entrySet()) {
        entry.setValue(untab(entry.getValue()));
      }
    } else if (value.isJsonArray()) {
      JsonArray array = value.getAsJsonArray();
      for (int i = 0; i < array.size(); i++) {
        array.set(i, untab(array.get(i)));
      }
    } else if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
      String text = value.getAsString();
      if (text.indexOf('\t') >= 0) {
        return new JsonPrimitive(untab(text));
      }
    }
    return value;
  }

  private static JsonObject object(String json) throws FormParseException {
    if (json == null) {
      throw new FormParseException("no form data");
    }
    JsonElement root;
    try {
      // Leading and trailing whitespace is removed first, and Gson parse errors are wrapped so
      // callers only ever see FormParseException.
      root = JsonParser.parseString(json.strip());
    } catch (JsonParseException | IllegalStateException e) {
      throw new FormParseException("invalid JSON: " + e.getMessage());
    }
    if (!root.isJsonObject()) {
      throw new FormParseException("form JSON is not an object");
    }
    return root.getAsJsonObject();
  }

  /**
   * Only one source is read: a non-empty "elements" array wins, and "buttons" is read only when
   * elements is missing, not an array, or empty; non-object entries are skipped in both.
   */
  private static Form.Simple simple(JsonObject root, Component title, Texts texts, Markers markers) {
    List<Form.SimpleElement> elements = new ArrayList<>();
    JsonArray modern = array(root, "elements");
    JsonArray legacy = array(root, "buttons");
    if (modern != null && !modern.isEmpty()) {
      for (JsonElement entry : modern) {
        if (!entry.isJsonObject()) {
          continue;
        }
        JsonObject element = entry.getAsJsonObject();
        // An entry without a type is taken as a button; a non-string type reads as "" and the
        // entry is skipped.
        String kind = element.has("type") ? string(element, "type").toLowerCase(Locale.ROOT) : "button";
        switch (kind) {
          case "button" -> elements.add(button(element, texts, markers));
          // Header and label text use the button marker family.
          case "header" -> elements.add(new Form.Header(texts.get(element, "text", markers::button)));
          case "label" -> elements.add(new Form.Label(texts.get(element, "text", markers::button)));
          case "divider" -> elements.add(new Form.Divider());
          default -> {
            // Unsupported entries are skipped.
          }
        }
      }
    } else if (legacy != null) {
      for (JsonElement entry : legacy) {
        if (entry.isJsonObject()) {
          elements.add(button(entry.getAsJsonObject(), texts, markers));
        }
      }
    }
    return new Form.Simple(title, texts.get(root, "content", markers::content), elements);
  }

  private static Form.Button button(JsonObject element, Texts texts, Markers markers) {
    // The image is read only from a JSON object value; anything else gives no image.
    return new Form.Button(texts.get(element, "text", markers::button), image(element.get("image")));
  }

  /**
   * Both modal buttons use the button marker family; a missing button becomes recolored empty
   * text.
   */
  private static Form.Modal modal(JsonObject root, Component title, Texts texts, Markers markers) {
    return new Form.Modal(
        title,
        texts.get(root, "content", markers::content),
        texts.get(root, "button1", markers::button),
        texts.get(root, "button2", markers::button));
  }

  /**
   * One non-object entry aborts the whole parse, naming its index; a missing or non-array content
   * gives an empty element list.
   */
  private static Form.Custom custom(
      JsonObject root, Component title, Texts texts) throws FormParseException {
    List<Form.Element> elements = new ArrayList<>();
    JsonArray content = array(root, "content");
    if (content != null) {
      for (int i = 0; i < content.size(); i++) {
        JsonElement entry = content.get(i);
        if (!entry.isJsonObject()) {
          throw new FormParseException("custom form element " + i + " is not an object");
        }
        elements.add(element(entry.getAsJsonObject(), i, texts));
      }
    }
    Component submit = null;
    // Keys are tried in this order and the first present one wins; submit stays null when none has
    // text, including when each is "".
    for (String key : new String[] {"submit", "submit_button", "submitButton"}) {
      if (Texts.present(root, key)) {
        submit = texts.get(root, key);
        break;
      }
    }
    return new Form.Custom(title, elements, image(root.get("icon")), submit);
  }

  private static Form.Element element(
      JsonObject e, int index, Texts texts) throws FormParseException {
    // A missing type reads as "" and ends in the unknown-type exception with this element's index.
    String kind = string(e, "type").toLowerCase(Locale.ROOT);
    Component label = texts.get(e, "text");
    Component tooltip = Texts.present(e, "tooltip") ? texts.get(e, "tooltip") : null;
    // Enabled unless enabled reads false or disabled reads true, with JSON null counting as
    // absent; {"enabled":true,"disabled":1} gives false, because bool treats a nonzero number as
    // true.
    boolean enabled = flag(e, "enabled", true) && !flag(e, "disabled", false);
    return switch (kind) {
      case "label" -> new Form.Label(label);
      case "header" -> new Form.Header(label);
      case "divider" -> new Form.Divider();
      case "input" ->
          new Form.Input(label, texts.get(e, "placeholder"), string(e, "default"), tooltip, enabled);
      case "toggle" -> new Form.Toggle(label, bool(e, "default"), tooltip, enabled);
      case "dropdown" -> {
        List<Component> options = strings(e, "options", texts);
        // An out-of-range default falls back to the first option, e.g. default 5 with three
        // options selects 0.
        yield new Form.Dropdown(label, options, index(e, "default", options.size()), tooltip);
      }
      case "step_slider" -> {
        List<Component> steps = strings(e, "steps", texts);
        yield new Form.StepSlider(label, steps, index(e, "default", steps.size()), tooltip, enabled);
      }
      case "slider" -> {
        // A non-positive step means a continuous slider.
        BigDecimal min = decimal(e, "min", BigDecimal.ZERO);
        // A max below min is raised to min, e.g. min 10 and max 3 give an empty span at 10.
        BigDecimal max = decimal(e, "max", min).max(min);
        BigDecimal step = decimal(e, "step", null);
        // With no step, a span of one or more gets step 1, and a smaller span is split, e.g. min 0
        // and max 0.5 give 0.005.
        if (step == null) {
          step = max.subtract(min).compareTo(BigDecimal.ONE) >= 0
              ? BigDecimal.ONE
              : continuousStep(min, max);
        } else if (step.signum() <= 0) {
          step = continuousStep(min, max);
        }
        // The default is clamped into the range, e.g. 12 with a range of 0 to 10 becomes 10, and a
        // missing default becomes min.
        BigDecimal def = decimal(e, "default", min).max(min).min(max);
        yield new Form.Slider(label, min, max, step, def, tooltip, enabled);
      }
      case "multiselect", "multi_select" -> multiSelect(e, label, tooltip, texts);
      default -> throw new FormParseException(
          "unknown custom form element type '" + kind + "' at " + index);
    };
  }

  static final int CONTINUOUS_POSITIONS = 100;

  // An empty span gets a step of one; any other span is split into CONTINUOUS_POSITIONS steps.
  static BigDecimal continuousStep(BigDecimal min, BigDecimal max) {
    if (max.compareTo(min) <= 0) {
      return BigDecimal.ONE;
    }
    // Dividing by 100 only moves the decimal point, so the exact divide always terminates, e.g. a
    // span of 3 gives 0.03.
    return max.subtract(min).divide(BigDecimal.valueOf(CONTINUOUS_POSITIONS));
  }

  /**
   * Options beyond the first thousand are dropped, and defaults are checked against the kept
   * count.
   */
  private static final int MAX_OPTIONS = 1000;

  private static Form.MultiSelect multiSelect(
      JsonObject e, Component label, @Nullable Component tooltip, Texts texts) {
    // Defaults may be given as per-option flags, option indices or option strings.
    List<String> raw = new ArrayList<>();
    List<Component> shown = new ArrayList<>();
    JsonArray options = array(e, "options");
    if (options != null) {
      for (JsonElement option : options) {
        if (raw.size() >= MAX_OPTIONS) {
          break;
        }
        // Strings, rawtext objects and other non-object values take this path: raw keeps a
        // primitive's own text, or "" for anything else, for matching string defaults, while shown
        // gets the recolored text.
        if (option == null || !option.isJsonObject() || option.getAsJsonObject().has("rawtext")) {
          raw.add(option == null || option.isJsonNull() || !option.isJsonPrimitive()
              ? ""
              : option.getAsString());
          shown.add(texts.of(option, UnaryOperator.identity()));
          continue;
        }
        JsonObject object = option.getAsJsonObject();
        // An option object uses text, or name when text is absent.
        String key = object.has("text") ? "text" : "name";
        raw.add(string(object, key));
        shown.add(texts.get(object, key));
      }
    }
    // When the defaults key exists it wins even if it is neither an array nor a number, and
    // default is then not read.
    JsonElement ticked = e.has("defaults") ? e.get("defaults") : e.get("default");
    // The TreeSet drops duplicates and sorts, so [2, 0, 2] becomes [0, 2].
    TreeSet<Integer> defaults = new TreeSet<>();
    if (ticked != null && ticked.isJsonArray()) {
      JsonArray values = ticked.getAsJsonArray();
      for (int i = 0; i < values.size(); i++) {
        JsonElement value = values.get(i);
        if (value == null || !value.isJsonPrimitive()) {
          continue;
        }
        JsonPrimitive primitive = value.getAsJsonPrimitive();
        // A boolean ticks by its own position: [false, true] ticks option 1.
        if (primitive.isBoolean()) {
          if (primitive.getAsBoolean() && i < raw.size()) {
            defaults.add(i);
          }
        } else if (primitive.isNumber()) {
          double n = primitive.getAsDouble();
          // Only whole in-range numbers count: 1.0 ticks option 1, while 1.5 and -1 are ignored.
          if (n >= 0.0D && n < raw.size() && n == Math.rint(n)) {
            defaults.add((int) n);
          }
        } else {
          // A string ticks the first option with the same raw text, so with duplicate names only
          // the first is ticked.
          int found = raw.indexOf(primitive.getAsString());
          if (found >= 0) {
            defaults.add(found);
          }
        }
      }
    } else if (ticked != null
        && ticked.isJsonPrimitive()
        && ticked.getAsJsonPrimitive().isNumber()) {
      double n = ticked.getAsDouble();
      if (n >= 0.0D && n < raw.size() && n == Math.rint(n)) {
        defaults.add((int) n);
      }
    }
    return new Form.MultiSelect(label, shown, List.copyOf(defaults), tooltip);
  }

  // Element/button `image` object; anything that is not an object yields no image.
  private static @Nullable FormImage image(@Nullable JsonElement value) {
    if (value == null || !value.isJsonObject()) {
      return null;
    }
    JsonObject image = value.getAsJsonObject();
    // A missing image type is passed as null, and a missing data field as "".
    return FormImage.of(image.has("type") ? string(image, "type") : null, string(image, "data"));
  }

  private static @Nullable JsonArray array(JsonObject object, String key) {
    JsonElement value = object.get(key);
    return value != null && value.isJsonArray() ? value.getAsJsonArray() : null;
  }

  /** A string field collapsed to {@code ""} when it is missing, null, or not a primitive. */
  static String string(JsonObject object, String key) {
    JsonElement value = object.get(key);
    if (value == null || value.isJsonNull()) {
      return "";
    }
    // Numbers and booleans are returned as their text.
    if (value.isJsonPrimitive()) {
      return value.getAsString();
    }
    return "";
  }

  /**
   * Each entry gives exactly one component, so list positions match the array's indexes.
   */
  private static List<Component> strings(JsonObject object, String key, Texts texts) {
    List<Component> out = new ArrayList<>();
    JsonArray values = array(object, key);
    if (values == null) {
      return out;
    }
    for (JsonElement value : values) {
      out.add(texts.of(value, UnaryOperator.identity()));
    }
    return out;
  }

  /**
   * A boolean is used as is, a number is true when nonzero, and a string is true only for a
   * case-insensitive "true", so "1" reads false; anything else is false.
   */
  private static boolean bool(JsonObject object, String key) {
    JsonElement value = object.get(key);
    if (value == null || !value.isJsonPrimitive()) {
      return false;
    }
    JsonPrimitive primitive = value.getAsJsonPrimitive();
    if (primitive.isBoolean()) {
      return primitive.getAsBoolean();
    }
    if (primitive.isNumber()) {
      return primitive.getAsDouble() != 0.0D;
    }
    return primitive.getAsString().equalsIgnoreCase("true");
  }

  /**
   * Magnitude limit applied by decimal, e.g. 1e20 becomes 1e15.
   */
  private static final double NUMBER_LIMIT = 1.0E15D;

  private static boolean flag(JsonObject object, String key, boolean fallback) {
    JsonElement value = object.get(key);
    // Only a missing key or JSON null falls back; any other value goes through bool, so "yes"
    // reads false.
    return value == null || value.isJsonNull() ? fallback : bool(object, key);
  }

  /**
   * Numbers and numeric strings, with surrounding spaces allowed, are accepted; booleans, objects,
   * arrays, unparseable text, NaN and infinities give the fallback.
   */
  private static double number(JsonObject object, String key, double fallback) {
    JsonElement value = object.get(key);
    if (value == null || !value.isJsonPrimitive()) {
      return fallback;
    }
    JsonPrimitive primitive = value.getAsJsonPrimitive();
    if (primitive.isBoolean()) {
      return fallback;
    }
    try {
      double parsed = Double.parseDouble(primitive.getAsString().strip());
      return Double.isFinite(parsed) ? parsed : fallback;
    } catch (NumberFormatException e) {
      return fallback;
    }
  }

  // Values close to a float are returned in the float's short decimal form, so
  // float binary noise does not leak into the result.
  static @Nullable BigDecimal decimal(
      JsonObject object, String key, @Nullable BigDecimal fallback) {
    // number never yields NaN from real input, so a NaN result marks the field as absent or
    // unusable.
    double parsed = number(object, key, Double.NaN);
    if (Double.isNaN(parsed)) {
      return fallback;
    }
    // Clamp to +/-NUMBER_LIMIT.
    double bounded = Math.max(-NUMBER_LIMIT, Math.min(NUMBER_LIMIT, parsed));
    // Negative zero also compares equal and becomes BigDecimal.ZERO.
    if (bounded == 0.0D) {
      return BigDecimal.ZERO;
    }
    float single = (float) bounded;
    // The input 0.10000000149011612, which is 0.1f widened to double, equals its float and returns
    // 0.1; 0.123456789 lies far more than eight ulps from its float and goes through
    // BigDecimal.valueOf; the integer 3 snaps to "3.0".
    if (Float.isFinite(single)
        && single != 0.0F
        && Math.abs(single - bounded) <= FLOAT_SNAP_ULPS * Math.ulp(bounded)) {
      return new BigDecimal(Float.toString(single));
    }
    return BigDecimal.valueOf(bounded);
  }

  /**
   * Tolerance, in ulps of the parsed double, for snapping to the nearest float.
   */
  private static final double FLOAT_SNAP_ULPS = 8.0D;

  private static int index(JsonObject object, String key, int size) {
    // The value is truncated toward zero, so 1.9 selects 1; negative, out-of-range or missing
    // values select 0.
    double raw = number(object, key, 0.0D);
    int index = (int) raw;
    return index >= 0 && index < size ? index : 0;
  }
}
