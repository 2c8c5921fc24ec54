package dev.talrorix.ui.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import dev.talrorix.Talrorix;
import dev.talrorix.bridge.BedrockAddress;
import dev.talrorix.bridge.ServerDataExt;
import dev.talrorix.data.DataLoader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.Component;

/**
 * The curated Bedrock servers the Servers tab opens on, read off the bundled
 * {@value #RESOURCE}.
 *
 * <p>A file that cannot be read is an empty section, and one bad entry is one entry skipped.
 */
public final class FeaturedServers {
    /** The bundled file. */
    public static final String RESOURCE = "social/featured_servers.json";

    /**
     * The translation prefix of the file's per-entry subtitles: an entry's translation key is
     * this plus its {@code id}, and the file's own line is the fallback.
     */
    public static final String SUBTITLE_KEY = "talrorix.ui.featured.server.";

    /** The longest subtitle an entry may have. */
    public static final int MAX_SUBTITLE = 44;

    /** A system property naming a file to read instead of the bundled one. */
    public static final String DEV_FILE_PROPERTY = "talrorix.dev.featured";

    /**
     * An id becomes a translation key suffix: "hub" reads "talrorix.ui.featured.server.hub".
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9_]+");
    // Letters, digits, dots and hyphens only: no ports, brackets or IPv6 literals.
    private static final Pattern HOST = Pattern.compile("[A-Za-z0-9.-]+");

    /** The file, read once. */
    private static volatile List<FeaturedServer> bundled;

    private FeaturedServers() {}

    /** One entry as the file wrote it. */
    public record FeaturedServer(String id, String name, String host, int port, String subtitle) {
        /** {@code host:port}, the address the entry connects to. */
        public String address() {
            return host + ":" + port;
        }

        /**
         * The entry's line, from the translation under its {@link #id} when the active language
         * has one.
         */
        public Component subtitleText() {
            return Component.translatableWithFallback(SUBTITLE_KEY + id, subtitle);
        }

        /** A {@code ServerData} for this entry, marked as Bedrock and as chosen by hand. */
        public ServerData entry() {
            final ServerData data = new ServerData(name, address(), ServerData.Type.OTHER);
            ServerDataExt.setBedrock(data, true);
            ServerEdition.setChosenByHand(data, true);
            return data;
        }
    }

    /** The usable entries of the bundled file, read once. */
    public static List<FeaturedServer> list() {
        // Double-checked: the volatile field makes the list visible to other threads, and the lock
        // makes readBundled run once. A failed read caches the empty list too, so it is never
        // retried.
        List<FeaturedServer> list = bundled;
        if (list == null) {
            synchronized (FeaturedServers.class) {
                list = bundled;
                if (list == null) {
                    bundled = list = readBundled();
                }
            }
        }
        return list;
    }

    /**
     * Read the bundled file, or the file {@value #DEV_FILE_PROPERTY} names when it is set.
     */
    private static List<FeaturedServer> readBundled() {
        // An unset or blank property means the bundled resource.
        final String devFile = System.getProperty(DEV_FILE_PROPERTY, "");
        final boolean dev = !devFile.isBlank();
        try (final Reader reader = dev
                ? Files.newBufferedReader(Path.of(devFile), StandardCharsets.UTF_8)
                : new InputStreamReader(DataLoader.resource(RESOURCE), StandardCharsets.UTF_8)) {
            if (dev) {
                Talrorix.LOG.info("Featured servers read from {} ({})", devFile, DEV_FILE_PROPERTY);
            }
            return parse(reader);
        } catch (final IOException | RuntimeException exception) {
            // The tab must open whatever this file says: a failure is an empty section.
            Talrorix.LOG.warn(
                    "Could not read the featured servers ({}); the Servers tab shows none",
                    dev ? devFile : RESOURCE,
                    exception);
            return List.of();
        }
    }

    /**
     * The usable entries of {@code reader}, in file order. Entries repeating an id or an address
     * are skipped from the repeat on, as are entries {@link #problem(FeaturedServer)} rejects.
     *
     * @throws IOException when the text is not JSON, or not an object with a {@code servers} array.
     */
    public static List<FeaturedServer> parse(final Reader reader) throws IOException {
        final JsonElement root;
        try {
            root = JsonParser.parseReader(reader);
        } catch (final JsonParseException exception) {
            // Wrapped so that any text that is not JSON reaches callers of parse as one checked
            // exception.
            throw new IOException("Malformed featured servers file", exception);
        }

        // Anything but an object holding a servers array rejects the whole file. A bad entry, by
        // contrast, is only skipped.
        if (!(root.isJsonObject()
                && root.getAsJsonObject().has("servers")
                && root.getAsJsonObject().get("servers").isJsonArray())) {
            throw new IOException("A featured servers file is an object with a \"servers\" array");
        }

        final List<FeaturedServer> servers = new ArrayList<>();
        final Set<String> ids = new HashSet<>();
        final Set<String> addresses = new HashSet<>();
        for (final JsonElement element : root.getAsJsonObject().getAsJsonArray("servers")) {
            final FeaturedServer server = read(element);
            // The rules run before the duplicate checks. A rejected entry never claims its id or
            // address, so a later valid entry with the same ones is kept.
            String problem = server == null ? "not an object with id, name, host, port and subtitle" : problem(server);
            if (problem == null && !ids.add(server.id())) {
                problem = "a second entry with id " + server.id();
            }
            // Addresses compare case-insensitively, so "A.b:19132" repeats "a.b:19132". Ids need
            // no such step, since ID allows lowercase only.
            if (problem == null && !addresses.add(server.address().toLowerCase(Locale.ROOT))) {
                problem = "a second entry for " + server.address();
            }
            if (problem != null) {
                Talrorix.LOG.warn("Skipping featured server {}: {}", element, problem);
                continue;
            }

            servers.add(server);
        }

        // The result cannot be modified, and list() hands this same list to every caller.
        return List.copyOf(servers);
    }

    /** The entry as the file wrote it, or {@code null} when a field is missing or of the wrong type. */
    private static FeaturedServer read(final JsonElement element) {
        if (!element.isJsonObject()) {
            return null;
        }

        final JsonObject object = element.getAsJsonObject();
        try {
            final String id = string(object, "id");
            final String name = string(object, "name");
            final String host = string(object, "host");
            final String subtitle = string(object, "subtitle");
            final JsonElement port = object.get("port");
            if (id == null
                    || name == null
                    || host == null
                    || subtitle == null
                    || port == null
                    || !port.isJsonPrimitive()
                    || !port.getAsJsonPrimitive().isNumber()) {
                return null;
            }

            // Name, host and subtitle are stripped before problem checks them. The id is not, so
            // an id with spaces fails the ID pattern.
            return new FeaturedServer(
                    id, name.strip(), host.strip(), port.getAsInt(), subtitle.strip());
        } catch (final RuntimeException exception) {
            // A getter that throws means the entry is unusable, not the section.
            return null;
        }
    }

    private static String string(final JsonObject object, final String field) {
        final JsonElement value = object.get(field);
        return value != null
                        && value.isJsonPrimitive()
                        && value.getAsJsonPrimitive().isString()
                ? value.getAsString()
                : null;
    }

    /**
     * What would stop the entry from drawing - {@code null} when nothing.
     */
    public static String problem(final FeaturedServer server) {
        // Checks run in this order, and the first failure is the one reported.
        if (!ID.matcher(server.id()).matches()) {
            return "id must be lowercase letters, digits and underscores";
        }
        if (server.name().isBlank()) {
            return "no name";
        }
        if (!HOST.matcher(server.host()).matches()
                || server.host().startsWith(".")
                || server.host().endsWith(".")) {
            return "host must be a plain host name";
        }
        // Ports 1 to 65535 pass; 0 and anything above fail.
        if (server.port() < 1 || server.port() > 65535) {
            return "port out of range";
        }
        if (server.subtitle().isBlank()) {
            return "no subtitle";
        }
        // Measured in UTF-16 units, after read has stripped the text.
        if (server.subtitle().length() > MAX_SUBTITLE) {
            return "subtitle longer than " + MAX_SUBTITLE + " characters";
        }
        // The last check. By here, host and port already pass the rules above.
        if (BedrockAddress.parse(server.name(), server.address()) == null) {
            return "address does not parse";
        }
        return null;
    }
}
